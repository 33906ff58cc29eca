/*
 * Carries one mindfulness event's id, revision and optional session type.
 */
package app.ralrevel.preview

data class MindfulnessEvent(val id: ByteArray, val rev: Long, val session_type: Long?)
