/*
 * Reads report JSON into org.json objects with a strict hand-written scanner, and keeps every
 * number that cannot be held exactly as an Int or Long as its original token. documents() walks
 * raw text, either the root object or each entry of a named array, and re-parses each "document"
 * member whose sibling "type" is "savedReport", keyed by that entry's array index. attach()
 * follows the same path through an already parsed tree to each savedReport container, checks with
 * same() that its document matches the stored one, and swaps the stored one in. All scanning state
 * is the pos cursor of one Scan, and each nested callback must move it past exactly one value.
 */
package app.ralrevel.preview

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ReportJson {

    /**
     * The root is at depth 0 and an object or array opened at depth 64 fails in value(), so at
     * most 64 containers nest.
     */
    const val MAX_DEPTH = 64

    private const val SAFE = 9007199254740991L

    /**
     * Only an object root is accepted. The cast on value(0) holds because peek() has already seen
     * '{', and end() rejects anything but whitespace after the closing brace.
     */
    fun parse(text: String): JSONObject {
        val scan = Scan(text)
        if (scan.peek() != '{') scan.fail()
        val root = scan.value(0) as JSONObject
        scan.end()
        return root
    }

    // Integers within the JavaScript safe range become Int or Long; everything else keeps its exact token.
    fun number(token: String): Any {
        // A fraction or exponent keeps the token, so "1.0" and "1e2" are not folded to integers.
        if (token.any { it == '.' || it == 'e' || it == 'E' }) return ReportNumber(token)
        // "-0" keeps its sign. More than 18 digits could overflow toLong(), so a 20-digit integer,
        // for example, stays a token before any conversion is tried.
        if (token == "-0" || token.removePrefix("-").length > 18) return ReportNumber(token)
        val value = token.toLong()
        // For example, "9007199254740992" passes the length check and converts to a Long, but it
        // lies outside the range, so it stays a token.
        if (value !in -SAFE..SAFE) return ReportNumber(token)
        // For example, "3000000000" is in the safe range but not in Int range, so it becomes a
        // Long, while "42" becomes an Int.
        return if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
    }

    /**
     * Builds compact text with no whitespace. Object keys are sorted in String order and array
     * elements keep their order. A ReportNumber prints its original token, and every other value
     * goes to the package-level canonical() function.
     */
    fun canonical(value: Any?): String = when (value) {
        is ReportNumber -> value.token
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            // A key with any non-ASCII character throws IllegalArgumentException. For the ASCII
            // keys that pass, the String sort equals code point order.
            require(it.all { c -> c.code < 128 })
            canonicalString(it) + ":" + canonical(value.get(it))
        }
        is JSONArray -> (0..<value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        else -> app.ralrevel.preview.canonical(value)
    }

    /**
     * Returns a valid position for a collection of the given size, or null. Only Int, Long and
     * ReportNumber (through integral()) count. With size 3, for example, 2 gives 2, while 3, -1
     * and any String give null.
     */
    fun index(value: Any?, size: Int): Int? {
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            is ReportNumber -> value.integral()
            else -> null
        }
        // The range check runs on the Long before narrowing, so a value such as 4294967296, which
        // toInt() would turn into 0, is rejected.
        return number?.takeIf { it in 0..<size }?.toInt()
    }

    /**
     * With list null, the root itself is the only candidate, at index 0. Otherwise each element of
     * the root's list array is a candidate at its array position, which is the same index attach()
     * derives.
     */
    fun documents(text: String, list: String?): Map<Int, JSONObject> {
        val scan = Scan(text)
        val out = HashMap<Int, JSONObject>()
        if (list == null) {
            // With top = true, documentsBody may stop partway through the object once the type is
            // known not to be savedReport. The trailing-text check therefore runs only when a
            // document was stored, which means the whole root was read.
            if (scan.peek() != '{') scan.fail()
            documentsBody(scan, out, 0, top = true)
            if (out.isNotEmpty()) scan.end()
            return out
        }
        // The root must be an object. Keys other than list are skipped, a second list key fails,
        // and a list value that is not an array yields nothing.
        var seen = false
        scan.members { key ->
            if (key != list) {
                scan.skip()
                return@members true
            }
            if (seen) scan.fail()
            seen = true
            if (scan.peek() != '[') {
                scan.skip()
                return@members true
            }
            // i counts every element, skipped ones included, so indexes match array positions. For
            // "changes" the holder is each element's "state" member, and a repeated "state" fails.
            // For any other list the element itself is the holder. Non-object elements are
            // skipped.
            scan.elements { i ->
                if (list != "changes") {
                    documentsHolder(scan, out, i)
                } else {
                    if (scan.peek() != '{') {
                        scan.skip()
                        return@elements
                    }
                    var state = false
                    scan.members { member ->
                        if (member != "state") {
                            scan.skip()
                        } else {
                            if (state) scan.fail()
                            state = true
                            documentsHolder(scan, out, i)
                        }
                        true
                    }
                }
            }
            // Returning true keeps the scan going, so a repeated list key is still caught and
            // end() runs after the closing brace.
            true
        }
        scan.end()
        return out
    }

    /**
     * Keeps "type" only when its value is a string, and copies the raw text of "document" without
     * parsing it. A repeated "type" or "document" fails.
     */
    private fun documentsBody(
        scan: Scan,
        out: HashMap<Int, JSONObject>,
        index: Int,
        top: Boolean,
    ) {
        var type: String? = null
        var seen = false
        var slice: String? = null
        scan.members { key ->
            if (key == "type") {
                if (seen) scan.fail()
                seen = true
                if (scan.peek() == '"') type = scan.string() else scan.skip()
            } else if (key == "document") {
                if (slice != null) scan.fail()
                // Whitespace is skipped first so the slice starts at the value itself. skip()
                // stops right after the value ends, so the slice has no whitespace at either end.
                scan.skipWhitespace()
                val start = scan.pos
                scan.skip()
                slice = scan.text.substring(start, scan.pos)
            } else {
                scan.skip()
            }
            // At the root, reading stops as soon as a "type" is seen that is not the string
            // "savedReport", as in {"type":"note",...}. Inside holders, this expression is always
            // true.
            !(top && seen && type != "savedReport")
        }
        // Any other type stores nothing, even when a document member was read.
        if (type !=
            "savedReport"
        ) {
            return
        }
        // The skipped document span must parse as exactly one object.
        val sliced = slice ?: scan.fail()
        // skip() only found where the value ends, so this parse is the first check of its
        // contents. Depth is counted again from the document itself. A savedReport with no
        // document member has already failed above.
        val inner = Scan(sliced)
        if (inner.peek() != '{') inner.fail()
        val document = inner.value(0) as JSONObject
        if (inner.pos != sliced.length) inner.fail()
        out[index] = document
    }

    /**
     * Follows holder, then "body", then "inline", and passes the inline object to documentsBody
     * under the holder's index. A repeated "body" or "inline" fails. Any non-object along the path
     * is skipped and stores nothing.
     */
    private fun documentsHolder(scan: Scan, out: HashMap<Int, JSONObject>, index: Int) {
        if (scan.peek() != '{') {
            scan.skip()
            return
        }
        var body = false
        scan.members { member ->
            if (member != "body") {
                scan.skip()
                return@members true
            }
            if (body) scan.fail()
            body = true
            if (scan.peek() != '{') {
                scan.skip()
                return@members true
            }
            var inline = false
            scan.members { key ->
                if (key != "inline") {
                    scan.skip()
                } else {
                    if (inline) scan.fail()
                    inline = true
                    if (scan.peek() == '{') {
                        documentsBody(scan, out, index, top = false)
                    } else {
                        scan.skip()
                    }
                }
                true
            }
            true
        }
    }

    /**
     * Containers are found the same way documents() finds them: the root at index 0, or for each
     * object in root[list] its "state" (for "changes") or the object itself, then body.inline.
     * Each savedReport container needs a stored document that same() accepts, and the final count
     * check requires every stored document to have been used. For example, stored indexes {0, 2}
     * pass with savedReport containers at 0 and 2, but an extra savedReport at 1 throws.
     */
    @Throws(JSONException::class)
    fun attach(root: JSONObject, list: String?, documents: Map<Int, JSONObject>) {
        var handled = 0
        val containers =
            if (list == null) {
                listOf(0 to root)
            } else {
                // A missing or non-array list gives no containers, which passes only when
                // documents is empty.
                val array = root.optJSONArray(list) ?: JSONArray()
                buildList {
                    for (i in 0..<array.length()) {
                        val holder = array.optJSONObject(i) ?: continue
                        val state = if (list == "changes") holder.optJSONObject("state") else holder
                        val inline =
                            state?.optJSONObject("body")?.optJSONObject("inline") ?: continue
                        add(i to inline)
                    }
                }
            }
        for ((index, container) in containers) {
            if (container.opt("type") != "savedReport") continue
            val native = documents[index] ?: throw IllegalArgumentException("report_document_exact")
            val platform = container.opt("document")
            require(same(platform, native)) { "report_document_exact" }
            // put() changes the caller's tree in place.
            container.put("document", native)
            handled += 1
        }
        require(handled == documents.size) { "report_document_exact" }
    }

    /**
     * Decides by the type of exact. Objects need equal sizes and every key of exact present in
     * platform with a matching value, so key order does not matter. Arrays match position by
     * position.
     */
    internal fun same(platform: Any?, exact: Any?): Boolean = when (exact) {
        // The null marker matches only the identical JSONObject.NULL instance.
        JSONObject.NULL -> platform === JSONObject.NULL
        is JSONObject ->
            if (platform !is JSONObject || platform.length() != exact.length()) {
                false
            } else {
                exact.keys().asSequence().all { name ->
                    platform.has(name) && same(platform.opt(name), exact.opt(name))
                }
            }
        is JSONArray ->
            if (platform !is JSONArray || platform.length() != exact.length()) {
                false
            } else {
                (0..<exact.length()).all { same(platform.opt(it), exact.opt(it)) }
            }
        is String, is Boolean -> platform == exact
        is Int, is Long -> sameNumber(platform, exact.toString())
        is ReportNumber -> sameNumber(platform, exact.token)
        else -> false
    }

    /**
     * A floating platform value is compared after converting the token to double, so rounding can
     * make distinct tokens equal: "9007199254740993" becomes 9007199254740992.0 and matches that
     * Double. A Float is widened first, so 0.1f does not equal "0.1".
     */
    private fun sameNumber(platform: Any?, token: String): Boolean {
        return try {
            when (platform) {
                is Double -> platform.toDouble() == token.toDouble()
                is Float -> platform.toDouble() == token.toDouble()
                is Int, is Long, is Short, is Byte ->
                    BigDecimal(token).compareTo(BigDecimal.valueOf((platform as Number).toLong())) == 0
                is BigInteger -> BigDecimal(token).compareTo(BigDecimal(platform)) == 0
                is BigDecimal -> BigDecimal(token).compareTo(platform) == 0
                else -> false
            }
        } catch (_: NumberFormatException) {
            false
        } catch (_: ArithmeticException) {
            false
        }
    }

    /**
     * Each method reads from pos and leaves it just past what it consumed. Every error throws
     * IllegalArgumentException("report_document_json").
     */
    private class Scan(val text: String, var pos: Int = 0) {

        fun fail(): Nothing = throw IllegalArgumentException("report_document_json")

        /**
         * Only space, tab, line feed and carriage return are skipped, which is JSON's whitespace
         * set.
         */
        fun skipWhitespace() {
            while (pos < text.length &&
                (text[pos] == ' ' || text[pos] == '\t' || text[pos] == '\n' || text[pos] == '\r')
            ) {
                pos += 1
            }
        }

        /**
         * Fails at end of input, so callers can inspect the returned character without their own
         * bounds check.
         */
        fun peek(): Char {
            skipWhitespace()
            if (pos >= text.length) fail()
            return text[pos]
        }

        fun eat(c: Char) {
            if (peek() != c) fail()
            pos += 1
        }

        fun end() {
            skipWhitespace()
            if (pos != text.length) fail()
        }

        /**
         * Calls block with pos at each member's value, and block must consume exactly that value.
         * Returning false stops at once and leaves pos inside the object. After a comma a key must
         * follow, so {"a":1,} fails in string().
         */
        fun members(block: (String) -> Boolean) {
            eat('{')
            if (peek() == '}') {
                pos += 1
                return
            }
            while (true) {
                val key = string()
                eat(':')
                if (!block(key)) return
                when (peek()) {
                    ',' -> {
                        pos += 1
                    }
                    '}' -> {
                        pos += 1
                        return
                    }
                    else -> fail()
                }
            }
        }

        /**
         * Calls block once per element with its position, and block must consume that element. In
         * [1,] the block meets ']' where a value should be.
         */
        fun elements(block: (Int) -> Unit) {
            eat('[')
            if (peek() == ']') {
                pos += 1
                return
            }
            var index = 0
            while (true) {
                block(index)
                when (peek()) {
                    ',' -> {
                        pos += 1
                        index += 1
                    }
                    ']' -> {
                        pos += 1
                        return
                    }
                    else -> fail()
                }
            }
        }

        /**
         * Copies straight from text when there is no escape. After the first backslash, a builder
         * collects the plain spans between escapes.
         */
        fun string(): String {
            eat('"')
            var start = pos
            var escapedOut: StringBuilder? = null
            while (pos < text.length) {
                val c = text[pos]
                if (c == '"') {
                    val value = escapedOut?.append(text, start, pos)?.toString()
                        ?: text.substring(start, pos)
                    pos += 1
                    return value
                }
                // A raw control character below U+0020 fails here.
                if (c < ' ') fail()
                if (c == '\\') {
                    if (escapedOut == null) escapedOut = StringBuilder()
                    escapedOut.append(text, start, pos)
                    pos += 1
                    if (pos >= text.length) fail()
                    when (text[pos]) {
                        '"' -> escapedOut.append('"')
                        '\\' -> escapedOut.append('\\')
                        '/' -> escapedOut.append('/')
                        'b' -> escapedOut.append('\b')
                        'f' -> escapedOut.append('\u000C')
                        'n' -> escapedOut.append('\n')
                        'r' -> escapedOut.append('\r')
                        't' -> escapedOut.append('\t')
                        'u' -> {
                            // pos is on 'u', so the digits are at pos+1 to pos+4. This check also
                            // requires one more character after them, where the closing quote has
                            // to be.
                            if (pos + 4 >= text.length) fail()
                            var code = 0
                            for (k in 1..4) {
                                val d = text[pos + k]
                                val digit =
                                    when (d) {
                                        in '0'..'9' -> d - '0'
                                        in 'a'..'f' -> d - 'a' + 10
                                        in 'A'..'F' -> d - 'A' + 10
                                        else -> fail()
                                    }
                                code = code * 16 + digit
                            }
                            escapedOut.append(code.toChar())
                            // Leaves pos on the last digit, and the shared pos += 1 below moves
                            // past it.
                            pos += 4
                        }
                        else -> fail()
                    }
                    pos += 1
                    start = pos
                    continue
                }
                pos += 1
            }
            fail()
        }

        /**
         * Reads an optional minus, then either a lone 0 or a digit run starting with 1-9, then an
         * optional fraction and exponent that each need at least one digit. What follows is not
         * checked here, so "01" returns "0" and the caller fails on the stray '1'. Both "+1" and
         * "-" fail inside this method.
         */
        fun token(): String {
            val start = pos
            if (pos < text.length && text[pos] == '-') pos += 1
            if (pos >= text.length) fail()
            if (text[pos] == '0') {
                pos += 1
            } else if (text[pos] in '1'..'9') {
                while (pos < text.length && text[pos] in '0'..'9') pos += 1
            } else {
                fail()
            }
            if (pos < text.length && text[pos] == '.') {
                pos += 1
                val fraction = pos
                while (pos < text.length && text[pos] in '0'..'9') pos += 1
                if (pos == fraction) fail()
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                pos += 1
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos += 1
                val exponent = pos
                while (pos < text.length && text[pos] in '0'..'9') pos += 1
                if (pos == exponent) fail()
            }
            return text.substring(start, pos)
        }

        /**
         * Only the exact lowercase word matches. Text stuck to it, as in "truex", fails at the
         * caller's next delimiter check.
         */
        fun literal(word: String) {
            if (!text.startsWith(word, pos)) fail()
            pos += word.length
        }

        /**
         * Number tokens pass through number(), so results are Int, Long, ReportNumber, String,
         * Boolean, JSONObject.NULL, JSONObject or JSONArray.
         */
        fun value(depth: Int): Any {
            return when (peek()) {
                '{' -> {
                    if (depth >= MAX_DEPTH) fail()
                    val obj = JSONObject()
                    members { key ->
                        if (obj.has(key)) fail()
                        obj.put(key, value(depth + 1))
                        true
                    }
                    obj
                }
                '[' -> {
                    if (depth >= MAX_DEPTH) fail()
                    val array = JSONArray()
                    elements { array.put(value(depth + 1)) }
                    array
                }
                '"' -> string()
                't' -> {
                    literal("true")
                    true
                }
                'f' -> {
                    literal("false")
                    false
                }
                'n' -> {
                    literal("null")
                    JSONObject.NULL
                }
                else -> ReportJson.number(token())
            }
        }

        /**
         * Moves pos past one value without checking what it contains.
         */
        fun skip() {
            val first = peek()
            if (first == '"') {
                pos += 1
                while (pos < text.length) {
                    val c = text[pos++]
                    if (c == '"') return
                    // A backslash also consumes the next character, so an escaped quote does not
                    // end the string.
                    if (c == '\\') pos += 1
                }
                fail()
            }
            if (first == '{' || first == '[') {
                // Every opening and closing bracket changes the depth. Strings are skipped whole
                // by recursion, so brackets inside them are ignored: {"a":"}"} ends at the final
                // brace.
                var depth = 0
                while (pos < text.length) {
                    val c = text[pos]
                    if (c == '"') {
                        skip()
                        continue
                    }
                    if (c == '{' || c == '[') depth += 1
                    if (c == '}' || c == ']') {
                        depth -= 1
                        if (depth == 0) {
                            pos += 1
                            return
                        }
                    }
                    pos += 1
                }
                fail()
            }
            // A bare scalar runs to the next comma, closing bracket or whitespace. An empty run,
            // as for the missing value in {"a":,}, fails.
            val start = pos
            while (pos < text.length && text[pos] !in ",}] \t\n\r") pos += 1
            if (pos == start) fail()
        }
    }
}
