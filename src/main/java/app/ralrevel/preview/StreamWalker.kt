/*
 * Checks a JSON token stream against a JSON Schema in one pass and keeps only selected parts of
 * the document. root drives a recursive descent: value resolves each schema and hands it to obj,
 * array, string, scalar, any or small, while union chooses a oneOf or anyOf branch by the next
 * token kind, by a constant "type" tag, or by testing a bounded copy of the value. Tag lookahead
 * stores the tokens it reads in a replay buffer that next and peekKind serve before the live
 * stream, so the chosen branch still reads the object from its start. Each array element is
 * reported through onItem with its wildcard path, and any mismatch throws a BackupFault.
 */
package app.ralrevel.preview

import java.io.InputStream

/**
 * rootScanned with rootType lets the root union use a tag found by rootDiscriminator instead of
 * buffering a lookahead.
 */
internal class StreamWalker(
    private val contract: WireContract,
    private val tokens: JsonTokens,
    private val onItem: (path: String, retained: Any?) -> Unit,
    private val rootScanned: Boolean = false,
    private val rootType: String? = null,
) {
    // Tokens read ahead while looking for a discriminator, served again before the live stream.
    private val replay = ArrayList<Pair<JTok, String>>()
    /**
     * Index of the next replay entry to serve; both the buffer and the index are reset once the
     * last entry has been served.
     */
    private var replayAt = 0
    /**
     * Set only by union at the root path, to the tag that chose the root branch.
     */
    var discriminator: String? = null
        private set

    private fun peekKind(): JTok = if (replayAt < replay.size) replay[replayAt].first else tokens.peekKind()

    /**
     * chars is the string's length even when large is true and text holds only part of it; head
     * comes from the tokenizer and is empty for replayed tokens.
     */
    private data class Tok(val kind: JTok, val text: String, val large: Boolean, val chars: Long, val replayed: Boolean, val head: String = "")

    private fun next(sink: StringSink? = null): Tok {
        if (replayAt < replay.size) {
            val e = replay[replayAt++]
            if (replayAt == replay.size) { replay.clear(); replayAt = 0 }
            // Replayed tokens are never large and never passed through a sink, which is why string
            // checks base64 on their text instead.
            return Tok(e.first, e.second, false, e.second.length.toLong(), true)
        }
        val kind = tokens.next(sink)
        return Tok(kind, tokens.text, tokens.large, tokens.count, false, tokens.head)
    }

    /**
     * Entry point: reads one whole value with retention on, then requires the end of input.
     */
    fun root(schema: LinkedHashMap<String, Any?>): Any? {
        val r = value(schema, "", true)
        if (next().kind != JTok.END) throw BackupFault("json_trailing")
        // A pruned root, such as an array outside RETAINED_ARRAYS, comes back as null.
        return if (r === Pruned) null else r
    }

    private fun value(rawSchema: LinkedHashMap<String, Any?>, path: String, keep: Boolean): Any? {
        val schema = contract.resolve(rawSchema)
        // A presence-only oneOf is skipped here, because obj checks it after all member names are
        // known.
        jArr(schema["oneOf"])?.let { if (!presence(it)) return union(it, true, path, keep) }
        jArr(schema["anyOf"])?.let { return union(it, false, path, keep) }
        // Schemas using allOf, not or if, and untyped schemas that carry const or enum, go to
        // small for a full check on a materialized copy.
        if (!schema.containsKey("allOf") && !schema.containsKey("not") && !schema.containsKey("if")) {
            if (schema["type"] != null || (!schema.containsKey("const") && !schema.containsKey("enum"))) {
                val kind = peekKind()
                when (jStr(schema["type"])) {
                    null -> return any(path, keep)
                    "object" -> { if (kind != JTok.START_OBJECT) fail(path); return obj(schema, path, keep) }
                    "array" -> { if (kind != JTok.START_ARRAY) fail(path); return array(schema, path, keep && RETAINED_ARRAYS.contains(path)) ?: Pruned }
                    "string" -> return string(schema, path, keep)
                    else -> return scalar(schema, path)
                }
            }
        }
        return small(schema, path)
    }

    /**
     * Cheap filter on the next token kind only: it returns true when the branch states nothing
     * that kind could contradict.
     */
    private fun accepts(branch: LinkedHashMap<String, Any?>, kind: JTok): Boolean {
        val b = contract.resolve(branch)
        jStr(b["type"])?.let { return when (it) {
            "object" -> kind == JTok.START_OBJECT; "array" -> kind == JTok.START_ARRAY; "string" -> kind == JTok.STRING
            "integer", "number" -> kind == JTok.NUMBER; "boolean" -> kind == JTok.TRUE || kind == JTok.FALSE
            "null" -> kind == JTok.NULL; else -> false
        } }
        // literalKind maps every Boolean to TRUE, so a false token is also accepted for a Boolean
        // const or enum value.
        if (b.containsKey("const")) { val v = b["const"]; return (kind == literalKind(v)) || (v is Boolean && (kind == JTok.TRUE || kind == JTok.FALSE)) }
        jArr(b["enum"])?.let { return it.any { e -> kind == literalKind(e) || (e is Boolean && (kind == JTok.TRUE || kind == JTok.FALSE)) } }
        jArr(b["oneOf"])?.let { return it.isNotEmpty() && it.any { e -> accepts(jObj(e)!!, kind) } }
        jArr(b["anyOf"])?.let { return it.isNotEmpty() && it.any { e -> accepts(jObj(e)!!, kind) } }
        return true
    }

    private fun literalKind(n: Any?): JTok = when (n) {
        null -> JTok.NULL; is Map<*, *> -> JTok.START_OBJECT; is List<*> -> JTok.START_ARRAY; is String -> JTok.STRING
        is Boolean -> JTok.TRUE; else -> JTok.NUMBER
    }

    /**
     * exactlyOne is true for oneOf and false for anyOf.
     */
    private fun union(branches: List<Any?>, exactlyOne: Boolean, path: String, keep: Boolean): Any? {
        val kind = peekKind()
        val possible = branches.map { contract.resolve(jObj(it)!!) }.filter { accepts(it, kind) }
        if (possible.isEmpty()) fail(path)
        if (possible.size == 1) return value(possible[0], path, keep)
        if (kind == JTok.START_OBJECT) {
            // Objects tagged by a constant "type" property are chosen by that tag.
            val allConst = possible.all { jObj(jObj(it["properties"])?.get("type"))?.get("const") is String }
            if (allConst) {
                // At the root with a pre-scan, a missing rootType fails at once rather than
                // falling back to lookahead.
                val t = if (path.isEmpty() && rootScanned) (rootType ?: fail(path)) else lookaheadType(path)
                val matches = possible.filter { jStr(jObj(jObj(it["properties"])!!["type"])!!["const"]) == t }
                if (matches.size != 1) fail(path)
                if (path.isEmpty()) discriminator = t
                return value(matches[0], path, keep)
            }
        }
        // No tag decides it, so the value is built in memory (at most about 32 KiB of text) and
        // each remaining branch is tested; for oneOf exactly one must match.
        val v = materialize(path)
        val accepting = possible.count { contract.matches(v, it) }
        if (if (exactlyOne) accepting == 1 else accepting >= 1) return v
        fail(path)
    }

    // Reads ahead to the object's "type" member, buffering the skipped tokens for replay.
    private fun lookaheadType(path: String): String {
        // Only one lookahead can be buffered at a time, so a nested tag lookahead during replay
        // fails.
        if (replay.isNotEmpty()) fail(path, "json_lookahead")
        var used = 0
        fun take(expected: JTok) {
            val k = tokens.next(); if (k != expected && expected != JTok.NONE) fail(path)
            if (tokens.large) fail(path, "discriminator_late")
            // Each token costs its text length plus one, so the budget is roughly 32 KiB of member
            // text before the tag.
            used += tokens.text.length + 1; if (used > 32 * 1024) fail(path, "discriminator_late")
            replay.add(k to tokens.text)
        }
        take(JTok.START_OBJECT)
        while (tokens.peekKind() == JTok.NAME) {
            take(JTok.NAME)
            // The tag and everything before it remain in replay, to be read again by the chosen
            // branch.
            if (replay.last().second == "type") { if (tokens.peekKind() != JTok.STRING) fail(path); take(JTok.STRING); return replay.last().second }
            var depth = 0
            // Skips one member value: a scalar leaves depth at 0 and ends after one token, while a
            // container runs until its matching end token.
            do { val k = tokens.peekKind(); take(JTok.NONE); if (k == JTok.START_OBJECT || k == JTok.START_ARRAY) depth++ else if (k == JTok.END_OBJECT || k == JTok.END_ARRAY) depth-- } while (depth > 0)
        }
        // Reached when the object ends without a "type" member.
        fail(path)
    }

    private fun materialize(path: String): Any? {
        var used = 0
        fun tok(): Any? {
            val t = next()
            // The shared budget spans the whole value, so a deep value with many short tokens
            // fails just as one long one would.
            if (t.large) fail(path, "typed_large_union"); used += t.text.length + 1
            if (used > 32 * 1024) fail(path, "typed_large_union")
            return when (t.kind) {
                // Member names are read with next here, so they also count toward the budget and
                // are checked for duplicates.
                JTok.START_OBJECT -> { val m = LinkedHashMap<String, Any?>(); while (peekKind() != JTok.END_OBJECT) { val k = next(); used += k.text.length; if (m.containsKey(k.text)) fail(path, "json_duplicate"); m[k.text] = tok() }; next(); m }
                JTok.START_ARRAY -> { val l = ArrayList<Any?>(); while (peekKind() != JTok.END_ARRAY) l.add(tok()); next(); l }
                JTok.STRING -> t.text; JTok.NUMBER -> JNum(t.text); JTok.TRUE -> true; JTok.FALSE -> false; JTok.NULL -> null
                else -> fail(path)
            }
        }
        return tok()
    }

    /**
     * Used where streaming checks are not enough: the value is built and handed whole to
     * contract.matches.
     */
    private fun small(schema: LinkedHashMap<String, Any?>, path: String): Any? { val v = materialize(path); if (!contract.matches(v, schema)) fail(path); return v }

    /**
     * Consumes the START_OBJECT token; members are walked one at a time, and Pruned values are
     * left out of the kept map.
     */
    private fun obj(schema: LinkedHashMap<String, Any?>, path: String, keep: Boolean): Any? {
        next()
        val props = jObj(schema["properties"])
        val ap = schema["additionalProperties"]
        val out = if (keep) LinkedHashMap<String, Any?>() else null
        val keys = HashSet<String>()
        while (true) {
            val k = next(); if (k.kind == JTok.END_OBJECT) break
            if (!keys.add(k.text)) fail(path, "json_duplicate")
            if (keys.size > MAX_WIDTH) fail(path, "json_width")
            // A property schema wins; otherwise additionalProperties false rejects the name, an
            // object there is used as the schema, and anything else, including absence, means ANY.
            val s = (props?.let { jObj(it[k.text]) }) ?: (if (ap == false) fail(joinP(path, k.text), "typed_property") else (jObj(ap) ?: ANY))
            val p = value(s, joinP(path, k.text), keep)
            if (out != null && p !== Pruned) out[k.text] = p
        }
        // required is checked only after the closing brace, since members may arrive in any order.
        jArr(schema["required"])?.forEach { if (jStr(it) !in keys) fail(joinP(path, jStr(it)!!), "typed_required") }
        // Presence-only oneOf: exactly one branch's required/not-required pattern must hold.
        jArr(schema["oneOf"])?.takeIf { presence(it) }?.let { branches ->
            val madeBy = branches.count { b ->
                val br = jObj(b)!!
                (jArr(br["required"])?.all { jStr(it) in keys } ?: true) && (jObj(br["not"])?.let { n ->
                    !(jArr(n["required"])?.all { jStr(it) in keys } ?: true)
                } ?: true)
            }
            if (madeBy != 1) fail(path, "typed_shape")
        }
        return out
    }

    /**
     * Elements are always walked with keep true so onItem receives their values, even when the
     * array itself is not kept.
     */
    private fun array(schema: LinkedHashMap<String, Any?>, path: String, keep: Boolean = false): ArrayList<Any?>? {
        next()
        val items = jObj(schema["items"]) ?: ANY
        val childPath = "$path/*"
        // Absent bounds mean no limit: 0 to Long.MAX_VALUE.
        val max = schema["maxItems"]?.let { jLong(it) } ?: Long.MAX_VALUE
        val min = schema["minItems"]?.let { jLong(it) } ?: 0L
        val out = if (keep) ArrayList<Any?>() else null
        var count = 0L
        // maxItems is checked as each element arrives, so an over-long array fails before its
        // remaining elements are read.
        while (peekKind() != JTok.END_ARRAY) { if (++count > max) fail(path, "typed_items"); val retained = value(items, childPath, true); onItem(childPath, if (retained === Pruned) null else retained); out?.add(if (retained === Pruned) null else retained) }
        next()
        if (count < min) fail(path, "typed_items")
        return out
    }

    /**
     * The token is read through a sink, so base64 checking and digesting happen while the string
     * streams in.
     */
    private fun string(schema: LinkedHashMap<String, Any?>, path: String, keep: Boolean): Any? {
        val base64 = jStr(schema["contentEncoding"]) == "base64"
        val b64 = if (base64) Base64Sink() else null
        // Only identity paths such as "package", "x/package" or "zone" get a digest, and never
        // when base64 is being checked.
        val digest = if (b64 == null && identityPath(path)) Utf16Digest() else null
        val t = next(b64 ?: digest)
        if (t.kind != JTok.STRING) fail(path)
        // A large string's full text is not held, so any schema that needs pattern, format, enum
        // or const on it fails.
        if (t.large) { if (schema.containsKey("pattern") || schema.containsKey("format") || schema.containsKey("enum") || schema.containsKey("const")) fail(path, "typed_large_string") } else {
            jStr(schema["pattern"])?.let { if (!contract.patternOk(it, t.text)) fail(path) }
            if (!WireContract.formatOk(jStr(schema["format"]), t.text)) fail(path)
            jArr(schema["enum"])?.let { if (it.none { e -> e is String && e == t.text }) fail(path) }
            if (schema["const"] is String && schema["const"] != t.text) fail(path)
            if (b64 != null && t.replayed && !WireContract.base64Ok(t.text)) fail(path)
        }
        // Live tokens were checked by the sink as they streamed, which also covers large ones.
        if (b64 != null && !t.replayed && !b64.ok) fail(path)
        if ((schema["minLength"] != null && t.chars < jLong(schema["minLength"])) || (schema["maxLength"] != null && t.chars > jLong(schema["maxLength"]))) fail(path)
        return if (keep) {
            // A large string is kept as its length, an optional digest and, only for sourceId or
            // sourceKey, its head.
            if (t.large) LargeText(t.chars, digest?.value, if (headPath(path)) t.head else "") else t.text
        } else null
    }

    private fun scalar(schema: LinkedHashMap<String, Any?>, path: String): Any? {
        val t = next()
        val v: Any? = when (jStr(schema["type"])) {
            "null" -> { if (t.kind != JTok.NULL) fail(path); null }
            "boolean" -> { if (t.kind != JTok.TRUE && t.kind != JTok.FALSE) fail(path); t.kind == JTok.TRUE }
            else -> { if (t.kind != JTok.NUMBER) fail(path); JNum(t.text).also {
                // Fails when an integer type gets a non-integral number or dec is null; minimum
                // and maximum apply only when stored as JNum.
                if ((jStr(schema["type"]) == "integer" && !it.integer) || it.dec == null ||
                    ((schema["minimum"] as? JNum)?.dec?.let { m -> it.dec!! < m } == true) ||
                    ((schema["maximum"] as? JNum)?.dec?.let { m -> it.dec!! > m } == true)) fail(path) } }
        }
        // const and enum compare with jsonEquals, so they also apply to null and boolean values.
        if (schema.containsKey("const") && !jsonEquals(v, schema["const"])) fail(path)
        jArr(schema["enum"])?.let { if (it.none { e -> jsonEquals(v, e) }) fail(path) }
        return v
    }

    /**
     * Untyped values: objects recurse with ANY, arrays are walked but never kept, and scalars are
     * returned even when keep is false.
     */
    private fun any(path: String, keep: Boolean): Any? = when (peekKind()) {
        JTok.START_OBJECT -> obj(ANY, path, keep)
        JTok.START_ARRAY -> { array(ANY, path); Pruned }
        JTok.STRING -> { val t = next(); if (keep) (if (t.large) LargeText(t.chars, null, "") else t.text) else null }
        else -> { val t = next(); when (t.kind) { JTok.NUMBER -> JNum(t.text); JTok.TRUE -> true; JTok.FALSE -> false; else -> null } }
    }

    companion object {
        const val MAX_WIDTH = 65_536
        /**
         * Scans a separate stream for the first string "type" member directly inside the top-level
         * object, returning null when the root is not an object, the value is not a string or is
         * large, or no such member exists.
         */
        fun rootDiscriminator(input: InputStream): String? {
            val t = JsonTokens(input)
            if (t.next() != JTok.START_OBJECT) return null
            var depth = 1
            while (true) { val k = t.next(); when (k) {
                JTok.START_OBJECT, JTok.START_ARRAY -> depth++
                JTok.END_OBJECT, JTok.END_ARRAY -> if (--depth == 0) return null
                // depth 1 limits the match to members of the root object itself.
                JTok.NAME -> if (depth == 1 && !t.large && t.text == "type") {
                    return if (t.peekKind() != JTok.STRING || t.next() != JTok.STRING || t.large) null else t.text
                }
                JTok.END -> return null
                else -> {}
            } }
        }
        /**
         * Empty schema that places no limits, used for untyped members and items.
         */
        private val ANY: LinkedHashMap<String, Any?> = LinkedHashMap()
        /**
         * Paths use "/" between names and "*" for array elements, as built by joinP and array.
         */
        val RETAINED_ARRAYS = setOf("sourceContext/window/boundaries", "sourceContext/window/sleeps", "sourceContext/window/sleeps/*/group")
        private fun identityPath(path: String) = path == "package" || path.endsWith("/package") || path == "zone"
        private fun headPath(path: String) = path == "sourceId" || path == "sourceKey"
        /**
         * For example fail("", "typed") throws "typed:$", and fail("a/b", "json_width") throws
         * "json_width:a/b".
         */
        private fun fail(path: String, what: String = "typed"): Nothing = throw BackupFault("$what:${path.ifEmpty { "\$" }}")
        /**
         * joinP("", "a") gives "a"; joinP("a", "b") gives "a/b".
         */
        private fun joinP(path: String, name: String) = if (path.isEmpty()) name else "$path/$name"
        // True when every branch only constrains which properties are present.
        private fun presence(branches: List<Any?>): Boolean = branches.all { b ->
            val br = jObj(b) ?: return false
            // A branch passes only with keys limited to required and not, and a not that holds
            // only required; a branch that is not an object makes the whole list non-presence.
            br.keys.all { it == "required" || it == "not" } && (br["not"] == null || jObj(br["not"])?.keys?.all { it == "required" } == true)
        }
    }
}

/** Marks a value that was walked but not kept, as distinct from a kept JSON null. */
private object Pruned
