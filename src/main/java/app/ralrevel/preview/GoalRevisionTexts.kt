/*
 * Builds one text per stored revision of an editor's personal goal, newest first, inside a single
 * readSnapshot call, each headed by a Revision or Версия label and followed by that revision's
 * description.
 */
package app.ralrevel.preview

import android.database.Cursor

fun goalRevisionTexts(
    graph: PreviewGraph,
    editor: PersonalEditor,
    english: Boolean,
): List<String> = graph.store.readSnapshot {
    graph.store.query(
        "SELECT rev FROM personal_goal WHERE id=? ORDER BY rev DESC",
        *arrayOf(uuid(editor.id)),
    ).use { cursor ->
        buildList {
            // All revision numbers are gathered and the cursor closed before any native read
            // begins; with no matching rows the result is an empty list.
            while (cursor.moveToNext()) add(cursor.getLong(0))
        }
    }.map { revision ->
        "${if (english) "Revision " else "Версия "}$revision\n${
            personalDescription(
                graph.personal.native.read(uuid(editor.id), revision, "goal"),
            )
        }"
    }
}
