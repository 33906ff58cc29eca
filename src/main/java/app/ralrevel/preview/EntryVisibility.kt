/*
 * Builds SQL text that resolves an entry's hidden state and pending status, plus the id and JSON
 * body of a visibility override; callers pass SQL expressions that are spliced in as-is.
 */
package app.ralrevel.preview

import java.util.UUID
import org.json.JSONObject

object EntryVisibility {

    /**
     * Precedence: a pending authored value matching its current generation, then the newest live
     * non-historical override, then entityHidden, then 0.
     */
    fun hidden(id: String, entityHidden: String): String =
        "coalesce((SELECT d.visibility FROM author_pending vp JOIN desired_author d ON d.id=vp.id AND d.rev=vp.generation WHERE vp.target=$id AND vp.kind='$KIND'),\n" +
            "        (SELECT o.visibility_hidden FROM entry_override o JOIN entity oe ON oe.id=o.id AND oe.rev=o.rev WHERE o.target=$id AND o.visibility_hidden IS NOT NULL AND o.historical_only=0 AND oe.deleted=0 AND oe.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1),\n" +
            "        $entityHidden,0)"

    fun status(id: String): String =
        "(SELECT vp.status FROM author_pending vp WHERE vp.target=$id AND vp.kind='$KIND')"

    /**
     * Name-based UUID, so the same target always yields the same override id.
     */
    fun id(target: ByteArray): ByteArray =
        uuid(UUID.nameUUIDFromBytes("ralrevel-entry-visibility:${uuid(target)}".toByteArray()).toString())

    fun body(v: AuthorValue): JSONObject = json(
        "type" to "override",
        "target" to v.target,
        "title" to null,
        "time" to null,
        "historicalOnly" to false,
        "legacyKey" to null,
        "changed" to instant(v.changed),
        "visibilityHidden" to v.hidden
    )

    private const val KIND = "visibility"
}
