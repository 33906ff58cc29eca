/*
 * Gathers a message's feedback target, latest local record and whether a context exists, after
 * calling recover.
 */
package app.ralrevel.preview

internal suspend fun loadSnapshot(
    g: PreviewGraph,
    msgId: String,
): Triple<FeedbackTarget?, FeedbackLocal?, Boolean> {
    // Recovery is called before the three reads below, not between them.
    g.feedback.recover()
    // The third element is true only when invoking the context returns non-null.
    return Triple(
        g.feedback.store.target(msgId),
        g.feedback.latest(msgId),
        g.feedback.context.invoke() != null,
    )
}
