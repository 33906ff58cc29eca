/*
 * Names three possible origins for a resting energy value.
 */
package app.ralrevel.preview.calc

enum class RestingEnergySource { HEALTH_CONNECT, PROFILE, REFERENCE }
