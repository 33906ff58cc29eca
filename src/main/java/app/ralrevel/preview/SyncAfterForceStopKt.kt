/*
 * Finds the start record for the current process and returns it if that start was a force-stopped
 * job. Otherwise it returns an earlier force-stopped job start that was launched after the last
 * open and has not been acknowledged. It returns null when nothing matches or when the match is
 * ambiguous.
 */
@file:JvmName("SyncAfterForceStopKt")

package app.ralrevel.preview

fun forceStoppedJob(
    starts: List<SyncProcessStart>, pid: Int, startRequestedMs: Long,
    appBindMs: Long, lastOpenNs: Long?, acknowledgedJobs: Set<String>,
): SyncProcessStart? {
    if (startRequestedMs <= 0 || appBindMs < startRequestedMs) return null
    // Milliseconds become nanoseconds, for example 100 and 105 give 100_000_000 until 106_000_000.
    // Exactly one record must fall in this range, or the result is null.
    val requestedRange = startRequestedMs * 1_000_000 until (appBindMs + 1) * 1_000_000
    // Fork time, or bind time when no fork time was recorded.
    val launch = starts.mapNotNull { start ->
        val fork = start.forkNs ?: start.bindNs ?: return@mapNotNull null
        start.takeIf { (start.pid == 0 || start.pid == pid) && fork in requestedRange &&
            start.launchNs in 1..fork }
    }.singleOrNull() ?: return null
    if (launch.forceStoppedJob) return launch
    return lastOpenNs?.let { openedAt ->
        starts.firstOrNull {
            it.forceStoppedJob && it.launchNs > openedAt &&
                it.launchNs < launch.launchNs &&
                it.launchNs.toString() !in acknowledgedJobs
        }
    }
}
