package app.ralrevel.preview

import android.app.Application
import android.content.Context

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
            ComputerIcons.shared = opened.computerIcons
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

internal fun openProcessGraph(
    context: Context,
    linkName: String = "preview-device-link",
    linkSeams: LinkSeams? = null,
    calendarSource: CalendarSourcePort? = null,
    healthBackground: (suspend () -> Boolean)? = null,
    seams: ReturnRuntimeSeams = ReturnRuntimeSeams(),
): PreviewGraph {
    // Picks the active replica from the no-backup marker file, the link's
    // barrier and activation state, and the databases present on disk.
    val link = linkSeams.let {
        // The link is built first because the barrier reader below queries its barrier and
        // activation state.
        DeviceLink(context, name = linkName, keys = it?.keys, storage = it?.storage, net = it?.net)
    }
    // The database probe only checks that the named file exists on disk; it never opens the file.
    val choice = ReplicaPointers.chooseActive(
        ReplicaPointers.file(context.noBackupFilesDir),
        state = { link.anyBarrier() to link.activationStrict() },
        exists = { context.getDatabasePath(it).exists() },
    )
    return PreviewGraph(
        context,
        choice.db,
        choice.files,
        calendarSource = calendarSource,
        replica = { ReplicaPointers.problem(context, choice, it) },
        linkName = linkName,
        healthBackground = healthBackground,
        linkSeams = linkSeams,
        seams = seams,
    )
}
