package app.ralrevel.preview

/**
 * Dismisses the dialog, then passes the entry to the long-press callback.
 */
internal class DismissThenLongPress(
    private val onDismiss: () -> Unit,
    private val onLongPress: (DayEntry) -> Unit,
    private val entry: DayEntry,
) : () -> Unit {
    override fun invoke() = dismissAndLongPress()

    /**
     * Dismiss always runs first. If onDismiss throws, onLongPress never runs.
     */
    fun dismissAndLongPress() { onDismiss(); onLongPress(entry) }
}
