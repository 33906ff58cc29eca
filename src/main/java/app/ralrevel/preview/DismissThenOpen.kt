package app.ralrevel.preview

/**
 * Dismisses the dialog, then passes the entry to the open callback.
 */
internal class DismissThenOpen(
    private val onDismiss: () -> Unit,
    private val onOpen: (DayEntry) -> Unit,
    private val entry: DayEntry,
) : () -> Unit {
    override fun invoke() = dismissAndOpen()

    /**
     * onDismiss runs first. An exception there means onOpen never runs.
     */
    fun dismissAndOpen() { onDismiss(); onOpen(entry) }
}
