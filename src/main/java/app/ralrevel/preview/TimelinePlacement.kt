/*
 * Carries an item's computed vertical span, column, layer and horizontal box, plus overflow,
 * hiding and styling flags. Only item, top, bottom and cardHeight lack defaults. Overlap checks
 * use top plus cardHeight, not bottom.
 */
package app.ralrevel.preview

internal data class TimelinePlacement(
    val item: TimelineItem,
    val top: Float,
    val bottom: Float,
    val cardHeight: Float,
    val column: Int = 0,
    val columns: Int = 1,
    val layer: TimelineLayer = TimelineLayer.EVENT,
    val overflowGroup: String? = null,
    val hidden: Boolean = false,
    val underlay: Boolean = false,
    val contentBottom: Float? = null,
    val pill: Boolean = false,
    val overBackground: Boolean = false,
    val contentLeft: Float = 0f,
    val contentWidth: Float? = null,
    val contentTop: Float? = null,
    val left: Float = 0f,
    val width: Float = 300f,
    val overflowLeft: Float? = null
) {
    /**
     * Sits a fixed 12 right of left, so left 0 gives x 12.
     */
    val x: Float get() = left + 12f

    // Overlap of the card spans, with a small tolerance so touching cards don't count.
    fun intersects(o: TimelinePlacement): Boolean =
        top < o.top + o.cardHeight - 0.01f && o.top < top + cardHeight - 0.01f
}
