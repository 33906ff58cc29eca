package app.ralrevel.preview

import java.io.File

/**
 * One timeline entry. [text] holds a note body; [apps] holds `app name -> duration` pairs
 * in render order. [comments]/[photos] hang off it. [core] present means the entry is
 * Core-backed, and [userHidden] overlays the local hidden-by-me view on top of the Core status.
 */
data class DayEntry(
    val id: ByteArray,
    val kind: String,
    val title: String,
    val subtitle: String,                // secondary line
    val text: String?,                   // note body
    val apps: List<Pair<String, String>> = emptyList(),
    val comments: List<String> = emptyList(),
    val photos: List<File> = emptyList(), // local attachment files
    val generation: Long = 0,            // attachment generation
    val status: String = "synced",       // entry status
    val baseRev: Long = 0,               // base revision of the entry
    val core: CoreDetail? = null,        // present → Core-backed
    val userHidden: Boolean = false,     // local hidden-by-me overlay
    val visibleApps: List<Pair<String, String>>? = null,
    val styleKey: String = "kind:NOTE",  // style hint for rendering
    val timing: EntryTiming? = null,     // null = no timing
    val layout: TimelineKind? = null,    // null = derive from [kind]
    val amount: EntryAmount? = null,
    val appTotals: List<SessionApp> = emptyList(),
    // The full text, on demand. null = short enough to sit inline in [text].
    val longText: LongText? = null,
    val textPending: Boolean = false,       // a full text is being fetched
    val textFromFile: Boolean = false,
    val titleDefault: Boolean = false,       // the title was not given by the user
    val commentItems: List<EntryComment> = emptyList(),
    val visibilityStatus: String? = null,
    // Previous originals of this entry.
    val originals: List<GroupOriginal> = emptyList(),
    // The entry this one is a previous original of.
    val originalOf: ByteArray? = null,
)
