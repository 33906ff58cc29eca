/*
 * An exception type carrying only a message.
 */
package app.ralrevel.preview

class ReplicaStop(message: String) : Exception(message)
