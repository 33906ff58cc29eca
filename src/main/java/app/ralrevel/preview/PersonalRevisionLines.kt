/*
 * Builds one text entry for each stored revision of the editor's record, newest first. Each entry
 * is a version heading followed by that revision's description, and all of them are read inside
 * one store snapshot.
 */
package app.ralrevel.preview

fun personalRevisionLines(graph: PreviewGraph, editor: PersonalEditor): List<String> =
    graph.store.readSnapshot {
        val table = "personal_${editor.kind}"
        graph.store.query("SELECT rev FROM $table WHERE id=? ORDER BY rev DESC", arrayOf(uuid(editor.id)))
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
            .map { rev ->
                "Версия $rev\n" + personalDescription(
                    graph.personal.native.read(uuid(editor.id), rev, editor.kind)
                )
            }
    }
