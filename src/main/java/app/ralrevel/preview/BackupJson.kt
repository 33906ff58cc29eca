/*
 * Turns parsed JSON into checked values, compares them, and produces canonical bytes and hex
 * digests for backup data. Two readers build the same tree of LinkedHashMap, ArrayList, String,
 * JNum, Boolean and null. smallValue puts a size budget on a shared token stream, while parseJson
 * reads a whole byte array and rejects anything after the value. The j* accessors then pull typed
 * fields out of that tree. backupCanonical writes a tree back as sorted, whitespace-free UTF-8,
 * which shaHex can hash into lowercase hex.
 */
package app.ralrevel.preview

import java.io.ByteArrayInputStream
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

/**
 * A String becomes "p:" followed by the hex of its Utf16Digest. A LargeText uses the digest it
 * already holds and fails if it has none.
 */
internal fun packageId(value: Any?): String? = when (value) {
    null -> null
    is String -> "p:" + hexOf(Utf16Digest.of(value))
    is LargeText -> "p:" + hexOf(value.digest ?: throw BackupFault("archive_invalid"))
    else -> throw BackupFault("archive_invalid")
}

/**
 * Maps are equal when they hold the same keys with equal values, whatever the insertion order, so
 * {"a":1,"b":2} equals {"b":2,"a":1}. A LargeText never equals anything, not even itself.
 */
internal fun jsonEquals(a: Any?, b: Any?): Boolean = when {
    a == null || b == null -> a == null && b == null
    a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) ->
        b.containsKey(k) && jsonEquals(v, b[k])
    }
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { jsonEquals(a[it], b[it]) }
    a is LargeText || b is LargeText -> false
    else -> a == b
}

// Field accessors over the parsed-JSON model; the strict ones fail with
// archive_invalid on any mismatch.
internal fun jStr(n: Any?): String? = n as? String
/**
 * The regex allows ten digits, which can still exceed Int, so the Long is range-checked as well.
 * For example, "4294967295" passes the regex but fails the range check. A leading plus sign, a
 * fraction or an exponent fails the regex.
 */
internal fun jInt(n: Any?): Int = (n as? JNum)?.text
    ?.takeIf { Regex("-?[0-9]{1,10}").matches(it) }?.toLongOrNull()
    ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    ?: throw BackupFault("archive_invalid")
/**
 * Every failure becomes null, so a missing value, a non-number and an out-of-range number all look
 * the same to the caller.
 */
internal fun jIntOrNull(n: Any?): Int? = runCatching { jInt(n) }.getOrNull()

/**
 * Nineteen digits can overflow Long, so "9999999999999999999" passes the regex but toLongOrNull
 * returns null and the call fails.
 */
internal fun jLong(n: Any?): Long = (n as? JNum)?.text
    ?.takeIf { Regex("-?[0-9]{1,19}").matches(it) }?.toLongOrNull()
    ?: throw BackupFault("archive_invalid")

internal fun jBool(n: Any?): Boolean = (n as? Boolean) ?: throw BackupFault("archive_invalid")

/**
 * The cast succeeds only for LinkedHashMap, which both parsers build. Any other Map type yields
 * null.
 */
@Suppress("UNCHECKED_CAST")
internal fun jObj(n: Any?): LinkedHashMap<String, Any?>? = n as? LinkedHashMap<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun jArr(n: Any?): ArrayList<Any?>? = n as? ArrayList<Any?>
/**
 * The JvmName avoids a clash with the top-level jObj, because both would otherwise compile to the
 * same static signature.
 */
@JvmName("jObjOf") internal fun Any?.jObj(): LinkedHashMap<String, Any?>? = jObj(this)
@JvmName("jArrOf") internal fun Any?.jArr(): ArrayList<Any?>? = jArr(this)

/**
 * Reads a small JSON value from the token stream. Each token's text plus one,
 * and each object key, counts against the cumulative [budget]; a large token or
 * an exhausted budget fails with [shape]. Duplicate keys fail with json_duplicate.
 */
internal fun JsonTokens.smallValue(budget: Int = 32 * 1024, shape: String = "manifest_value"): Any? {
    // The local function updates this counter as it recurses, so the budget is shared by the whole
    // nested value rather than by each level.
    var spent = 0
    fun value(): Any? {
        val t = next()
        // A string "abc" costs 4 here. Closing tokens consumed by the later next() calls are not
        // charged.
        spent += text.length + 1
        if (large || spent > budget) throw BackupFault(shape)
        return when (t) {
            JTok.START_OBJECT -> {
                val m = LinkedHashMap<String, Any?>()
                while (peekKind() != JTok.END_OBJECT) {
                    next()
                    val k = text
                    // A key is charged only its length; the next() that reads the key adds no
                    // separate charge.
                    spent += k.length
                    if (m.containsKey(k)) throw BackupFault("json_duplicate")
                    m[k] = value()
                }
                next(); m
            }
            JTok.START_ARRAY -> {
                val a = ArrayList<Any?>()
                while (peekKind() != JTok.END_ARRAY) a.add(value())
                next(); a
            }
            JTok.STRING -> text
            JTok.NUMBER -> JNum(text)
            JTok.TRUE -> true
            JTok.FALSE -> false
            JTok.NULL -> null
            else -> throw BackupFault("manifest_shape")
        }
    }
    return value()
}

/** Parses a whole JSON document; duplicate keys fail with json_duplicate and
 *  anything after the value with json_trailing. */
internal fun parseJson(bytes: ByteArray): Any? {
    val tokens = JsonTokens(ByteArrayInputStream(bytes), Int.MAX_VALUE)
    fun value(): Any? {
        val t = tokens.next()
        return when (t) {
            JTok.START_OBJECT -> {
                val m = LinkedHashMap<String, Any?>()
                while (tokens.peekKind() != JTok.END_OBJECT) {
                    tokens.next()
                    val k = tokens.text
                    if (m.containsKey(k)) throw BackupFault("json_duplicate")
                    m[k] = value()
                }
                tokens.next(); m
            }
            JTok.START_ARRAY -> {
                val a = ArrayList<Any?>()
                while (tokens.peekKind() != JTok.END_ARRAY) a.add(value())
                tokens.next(); a
            }
            JTok.STRING -> tokens.text
            JTok.NUMBER -> JNum(tokens.text)
            JTok.TRUE -> true
            JTok.FALSE -> false
            JTok.NULL -> null
            else -> throw BackupFault("json_syntax")
        }
    }
    val out = value()
    // Only the end token may follow the value, so "{} {}" fails with json_trailing.
    if (tokens.next() != JTok.END) throw BackupFault("json_trailing")
    return out
}

/** Canonical JSON: keys sorted by UTF-16 code unit; whitespace omitted; member
 *  names ASCII only; integral values strictly inside ±2^53; the result is
 *  encoded by a strict UTF-8 encoder. Anything else fails with hash_profile. */
internal fun backupCanonical(value: Any?): ByteArray {
    val sb = StringBuilder()
    fun quote(s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\b' -> sb.append("\\b")
            c == '\u000C' -> sb.append("\\f")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u00").append(HEX[c.code shr 4]).append(HEX[c.code and 0xf])
            else -> sb.append(c)
        }
        sb.append('"')
    }
    fun write(v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Map<*, *> -> {
                sb.append('{')
                // Member names must be ASCII, otherwise the value has no
                // canonical form (hash_profile).
                val keys = v.keys.map { it as String }
                var first = true
                // String sorting compares UTF-16 code units. Because names are limited to ASCII,
                // that order is the same as the order of the encoded bytes.
                for (k in keys.sorted()) {
                    if (k.any { it.code > 0x7F }) throw BackupFault("hash_profile")
                    if (!first) sb.append(',')
                    first = false
                    quote(k); sb.append(':'); write(v[k])
                }
                sb.append('}')
            }
            is List<*> -> { sb.append('['); v.forEachIndexed { i, e -> if (i > 0) sb.append(','); write(e) }; sb.append(']') }
            is String -> quote(v)
            is Boolean -> sb.append(v)
            is JNum -> {
                // The number text must be a plain integer, so "1.0" and "1e3" fail. The bound is
                // exclusive: 9007199254740991 passes and 9007199254740992 fails. The original text
                // is written out unchanged.
                val n = v.text.takeIf { it.matches(Regex("-?[0-9]{1,19}")) }?.toLongOrNull()
                // 9007199254740992 = 2^53
                if (n == null || n >= 9007199254740992L || n <= -9007199254740992L)
                    throw BackupFault("hash_profile")
                sb.append(v.text)
            }
            is Int, is Long -> {
                val n = (v as Number).toLong()
                if (n >= 9007199254740992L || n <= -9007199254740992L)
                    throw BackupFault("hash_profile")
                // Int and Long values pass the same bound after being widened to Long.
                sb.append(n)
            }
            else -> throw BackupFault("hash_profile") // floats / out-of-domain scalars
        }
    }
    write(value)
    // The UTF-8 encoder must reject malformed (unpaired-surrogate) Strings
    // instead of substituting U+FFFD.
    return try {
        // Copying the buffer's remaining bytes gives an array exactly as long as the encoded
        // output.
        Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(sb))
            .let { ByteArray(it.remaining()).also(it::get) }
    } catch (e: CharacterCodingException) {
        throw BackupFault("hash_profile")
    }
}

private const val HEX = "0123456789abcdef"

/**
 * Each byte becomes two lowercase hex digits. For example, the byte -85 becomes 171 after masking
 * and is written as "ab".
 */
internal fun hexOf(bytes: ByteArray): String {
    val out = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        val v = b.toInt() and 0xff
        out.append(HEX[v shr 4]).append(HEX[v and 0xf])
    }
    return out.toString()
}

/**
 * SHA-256 produces 32 bytes, so the result is always 64 hex characters.
 */
internal fun shaHex(bytes: ByteArray): String =
    hexOf(MessageDigest.getInstance("SHA-256").digest(bytes))
/**
 * The JvmName keeps these extensions from clashing with the top-level functions of the same name
 * on the JVM.
 */
@JvmName("hexOfBytes") internal fun ByteArray.hexOf(): String = hexOf(this)
@JvmName("shaHexOf") internal fun ByteArray.shaHex(): String = shaHex(this)
