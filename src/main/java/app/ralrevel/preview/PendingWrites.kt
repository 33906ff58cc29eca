/*
 * Exception whose message embeds the pending write count as pending_writes:count.
 */
package app.ralrevel.preview

class PendingWrites(val count: Long) : Exception("pending_writes:$count")
