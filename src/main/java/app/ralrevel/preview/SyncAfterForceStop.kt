/*
 * On Android 15 and later, decides whether sync should wait because this process was started for a
 * job after a Force Stop. defer checks the platform's start history and, on a match, persists a
 * wait flag; openDiary clears the flag and records when, in which boot and against which
 * force-stopped job starts the app was opened.
 */
package app.ralrevel.preview

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationStartInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log

class SyncAfterForceStop(private val app: Application) {
    private val state by lazy { app.getSharedPreferences("sync-after-force-stop", Context.MODE_PRIVATE) }
    /**
     * Set once per process by openDiary; after that, defer always returns false.
     */
    private var opened = false

    @Synchronized fun defer(): Boolean {
        if (opened || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return false
        // A flag persisted by an earlier call keeps deferring until openDiary removes it.
        if (state.getBoolean("wait_for_open", false)) return true
        val boot = bootCount()
        // The recorded open time counts only if it was taken in the current boot; an unknown boot
        // count (-1) drops it.
        val openedAt = state.getLong("opened_at_ns", 0).takeIf {
            boot >= 0 && state.getInt("opened_boot", -1) == boot
        }
        val sync = forceStoppedJob(
            starts(), Process.myPid(), Process.getStartRequestedUptimeMillis(),
            Process.getStartUptimeMillis(), openedAt, state.getStringSet("opened_jobs", emptySet()).orEmpty()
        ) ?: return false
        // commit writes synchronously, so the flag is stored before true is returned.
        state.edit().putBoolean("wait_for_open", true).commit()
        Log.i("RalreVelSync", "Deferring sync after Force Stop: job launch ${sync.launchNs}, recorded PID ${sync.pid}")
        return true
    }

    @Synchronized fun openDiary() {
        if (opened) return
        opened = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        val at = System.nanoTime()
        // Launch times of the force-stopped job starts seen now, stored as strings so that later
        // defer calls skip them.
        val consumed = starts().filter { it.forceStoppedJob }.map(SyncProcessStart::launchNs)
            .mapTo(mutableSetOf(), Long::toString)
        state.edit().remove("wait_for_open").putLong("opened_at_ns", at)
            .putInt("opened_boot", bootCount()).putStringSet("opened_jobs", consumed).commit()
    }

    private fun bootCount() =
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun starts(): List<SyncProcessStart> {
        val uid = Process.myUid()
        val name = Application.getProcessName()
        return app.getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessStartReasons(0).orEmpty().mapNotNull { info ->
                if (info.realUid != uid || info.packageUid != uid || info.processName != name) return@mapNotNull null
                // Indexes 0, 1 and 3 are the launch, fork and bind-application timestamps; a
                // record without a launch time is dropped.
                val times = info.startupTimestamps
                SyncProcessStart(
                    info.pid, times[0] ?: return@mapNotNull null, times[1], times[3],
                    info.reason == ApplicationStartInfo.START_REASON_JOB &&
                        info.wasForceStopped(),
                )
            }
    }
}
