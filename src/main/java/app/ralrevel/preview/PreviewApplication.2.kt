package app.ralrevel.preview

import android.content.Context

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
        DeviceLink(context, linkName = linkName, keys = it?.keys, storage = it?.storage, net = it?.net)
    }
    // The database probe only checks that the named file exists on disk; it never opens the file.
    val choice = ReplicaPointers.chooseActive(
        ReplicaPointers.file(context.noBackupFilesDir),
        barrierReader = { anyBarrier(link) to activationStrict(link) },
        databaseProbe = { context.getDatabasePath(it).exists() },
    )
    return PreviewGraph(
        context,
        choice.db,
        choice.files,
        calendarSource = calendarSource,
        replicaRelease = { ReplicaPointers.problem(context, choice, it) },
        linkName = linkName,
        healthBackground = healthBackground,
        linkSeams = linkSeams,
        seams = seams,
    )
}
