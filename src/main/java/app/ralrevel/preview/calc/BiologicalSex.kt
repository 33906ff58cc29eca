/*
 * Enumerates the two biological sex values, MALE and FEMALE.
 */
package app.ralrevel.preview.calc

enum class BiologicalSex { MALE, FEMALE }
