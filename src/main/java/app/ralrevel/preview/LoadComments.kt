/*
 * Gathers an editor's comment texts in one store snapshot, placing stored rows before those from
 * graph.authors.
 */
package app.ralrevel.preview

internal suspend fun loadComments(graph: PreviewGraph, editor: MeasurementEditor): List<String> = graph.store.readSnapshot {
    buildList {
        // A row counts only when its rev matches the entity's and the entity is not deleted; null
        // texts are skipped.
        graph.store.query(
            "SELECT c.text FROM comment c JOIN entity e ON e.id=c.id AND e.rev=c.rev WHERE c.parent=? AND e.deleted=0 ORDER BY c.at_s,c.at_n",
            arrayOf(uuid(editor.id))
        ).use { cursor -> while (cursor.moveToNext()) if (!cursor.isNull(0)) add(cursor.getBlob(0).decodeToString()) }
        addAll(graph.authors.comments(uuid(editor.id)))
    }
}
