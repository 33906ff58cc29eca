/*
 * Holds an id, revision and scope as one comparable value.
 */
package app.ralrevel.preview

data class MedicalAddress(val id: String, val rev: Long, val scope: String)
