package app.ralrevel.preview

import android.app.Application

class PreviewApplication : Application() {

    /**
     * Synchronized lazy: concurrent first reads build one instance.
     */
    internal val syncAfterForceStop: SyncAfterForceStop by lazy {
        SyncAfterForceStop(this)
    }

    /**
     * Process graph, opened on first use; opening it also publishes the
     * shared computer icons.
     */
    val graph: PreviewGraph by lazy {
        // Runs once; if opening throws, icons stay unset and the next read retries.
        openProcessGraph(this).also { opened ->
            ComputerIcons.setShared(opened.computerIcons)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // crash journal goes in first
        CrashJournal(this).install()
        PhoneApps.attach(this)
        // performance recording keeps its data under the files directory
        DayPerformance.start(filesDir)
    }
}
