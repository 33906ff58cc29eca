/*
 * Holds one process start record, with the fork and bind times left nullable.
 */
package app.ralrevel.preview

data class SyncProcessStart(
    val pid: Int,
    val launchNs: Long,
    val forkNs: Long?,
    val bindNs: Long?,
    val forceStoppedJob: Boolean,
)
