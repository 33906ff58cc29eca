/*
 * Pulls JSON tokens one at a time from a UTF-8 byte stream, reading through a 64 KiB buffer and
 * checking the grammar with an expect state and a per-depth object/array stack. peekKind
 * classifies the next token and may consume whitespace and a separating comma. next consumes the
 * token and updates depth, expect, text, head, large and count, which the following call
 * overwrites. Strings over retain chars are counted but only their head is kept, while a
 * StringSink passed to next receives every char in chunks. Any violation throws BackupFault with a
 * code.
 */
package app.ralrevel.preview

import java.io.InputStream

/**
 * retain caps how many chars of a string value are kept in text; names use MAX_NAME_CHARS instead.
 */
class JsonTokens(private val input: InputStream, private val retain: Int = SMALL_CHARS) {

    private val buf = ByteArray(64 * 1024)
    /**
     * pos == len means the buffer is drained and peek refills it.
     */
    private var len = 0; private var pos = 0
    private var eof = false
    /** Pending UTF-16 code units of the current value. */
    private var chars = CharArray(256)
    /**
     * Number of chars filled in chars for the current name, string or number.
     */
    private var stored = 0
    /** Char count of the last string or number. */
    var count: Long = 0; private set

    /**
     * Which token kinds the grammar accepts next; peekKind rejects any other.
     */
    private var expect = Expect.VALUE
    /**
     * Current nesting level, 0 at top level; objects[depth] tells whether that level is an object.
     */
    private var depth = 0

    /** True when the last string exceeded [retain] and was not materialised. */
    var large = false; private set

    /** When set, the chars of the current string leaf are also streamed to this sink in chunks. */
    private var sink: StringSink? = null
    /**
     * Buffers sink output; flushed to the sink when full and once more at the closing quote.
     */
    private val sinkChunk = CharArray(4 * 1024)
    private var sinkStored = 0

    /** The string/name value when [large] is false. */
    var text: String = ""; private set

    /** First [HEAD_CHARS] chars of a large value. */
    var head: String = ""; private set

    private fun bad(code: String = "json_syntax") = BackupFault(code)

    /**
     * Returns the next byte as 0..255 without consuming it, or -1 at end; a read of zero or fewer
     * bytes marks end of input for good.
     */
    private fun peek(): Int {
        if (pos == len) {
            if (eof) return -1
            pos = 0; len = input.read(buf, 0, buf.size)
            if (len <= 0) { len = 0; eof = true; return -1 }
        }
        return buf[pos].toInt() and 0xff
    }
    private fun read(): Int { val b = peek(); if (b >= 0) pos++; return b }
    /**
     * Skips only the four JSON whitespace bytes.
     */
    private fun skipWs() {
        while (true) { val b = peek(); if (b == 0x20 || b == 0x0a || b == 0x0d || b == 0x09) pos++ else return }
    }

    fun peekKind(): JTok {
        skipWs()
        // Consuming the comma here switches expect to NAME or VALUE, so repeated peeks stay stable
        // and a trailing comma such as [1,] fails because ] is not accepted as a VALUE.
        if (expect == Expect.COMMA_OR_END && peek() == 0x2c) { pos++; expect = if (objects[depth]) Expect.NAME else Expect.VALUE; skipWs() }
        val b = peek()
        return when (expect) {
            // After the top-level value only end of input is allowed; anything else is
            // json_trailing.
            Expect.DONE -> if (b == -1) JTok.END else throw bad("json_trailing")
            Expect.COMMA_OR_END -> if (b == 0x7d && objects[depth]) JTok.END_OBJECT
                else if (b == 0x5d && !objects[depth]) JTok.END_ARRAY else throw bad()
            Expect.NAME_OR_END -> when (b) { 0x7d -> JTok.END_OBJECT; 0x22 -> JTok.NAME; else -> throw bad() }
            Expect.NAME -> if (b == 0x22) JTok.NAME else throw bad()
            else -> when (b) {
                0x7b -> JTok.START_OBJECT; 0x5b -> JTok.START_ARRAY; 0x22 -> JTok.STRING
                0x74 -> JTok.TRUE; 0x66 -> JTok.FALSE; 0x6e -> JTok.NULL
                // A closing bracket right after [ is the empty array; after a comma it is
                // rejected.
                0x5d -> if (expect == Expect.VALUE_OR_END) JTok.END_ARRAY else throw bad()
                // Numbers and literals are recognised by their first byte only; readNumber and
                // literal check the rest.
                0x2d, in 0x30..0x39 -> JTok.NUMBER; else -> throw bad()
            }
        }
    }

    /**
     * Closing the top-level value moves to DONE; inside a container a comma or closer must follow.
     */
    private fun after() { expect = if (depth == 0) Expect.DONE else Expect.COMMA_OR_END }

    fun next(sink: StringSink? = null): JTok {
        return when (val k = peekKind()) {
            JTok.END -> k
            JTok.END_OBJECT, JTok.END_ARRAY -> { pos++; depth--; after(); k }
            // A name must be followed by optional whitespace and a colon before its value.
            JTok.NAME -> { pos++; readString(name = true); skipWs(); if (read() != 0x3a) throw bad(); expect = Expect.VALUE; k }
            JTok.START_OBJECT, JTok.START_ARRAY -> {
                // Checked before incrementing, so depth tops out at MAX_DEPTH and objects needs
                // MAX_DEPTH + 1 slots.
                pos++; if (depth == MAX_DEPTH) throw bad("json_depth")
                depth++; objects[depth] = k == JTok.START_OBJECT
                expect = if (k == JTok.START_OBJECT) Expect.NAME_OR_END else Expect.VALUE_OR_END; k
            }
            // The sink is detached in finally so a fault mid-string does not leave it attached for
            // later strings.
            JTok.STRING -> { pos++; this.sink = sink; try { readString(false) } finally { this.sink = null }; after(); k }
            JTok.NUMBER -> { readNumber(); head = ""; after(); k }
            else -> { literal(if (k == JTok.TRUE) "true" else if (k == JTok.FALSE) "false" else "null")
                text = ""; large = false; head = ""; after(); k
            }
        }
    }

    private fun literal(word: String) { for (e in word) if (read() != e.code) throw bad() }

    /**
     * Collects the longest run of number-like bytes, then validates it with NUMBER; for example
     * -01 and 1. are collected and then rejected, while 1.5e+3 passes.
     */
    private fun readNumber() {
        stored = 0
        while (true) {
            val b = peek()
            if (b == 0x2d || b == 0x2b || b == 0x2e || b == 0x65 || b == 0x45 || b in 0x30..0x39) {
                if (stored == MAX_NUMBER_CHARS) throw bad("json_number")
                store(b.toChar()); pos++
            } else break
        }
        text = String(chars, 0, stored)
        if (!NUMBER.matches(text)) throw bad("json_number")
        large = false; count = stored.toLong()
    }

    private fun store(c: Char) {
        // Grows by doubling but never past the largest limit any caller stores up to; with retain
        // 32768 the array goes 256, 512 and so on up to 32768.
        if (stored == chars.size) chars = chars.copyOf(minOf(chars.size * 2, maxOf(retain, maxOf(MAX_NAME_CHARS, MAX_NUMBER_CHARS))))
        chars[stored++] = c
    }

    private fun emit(c: Char, name: Boolean) {
        // count includes chars past the limit, giving the full length of a large string; a name
        // past MAX_NAME_CHARS faults, while a value past retain sets large, stops storing and
        // keeps streaming to the sink.
        count++
        if (!large) {
            val limit = if (name) MAX_NAME_CHARS else retain
            if (stored < limit) store(c) else { if (name) throw bad("json_name"); large = true }
        }
        val s = sink
        if (s != null) {
            sinkChunk[sinkStored++] = c
            if (sinkStored == sinkChunk.size) { s.chars(sinkChunk, sinkStored); sinkStored = 0 }
        }
    }

    private fun hex4(): Int {
        var v = 0
        repeat(4) {
            val d = read()
            // Accepts both hex cases: 'a' gives 0x61 - 0x57 = 10 and 'A' gives 0x41 - 0x37 = 10.
            val h = when (d) { in 0x30..0x39 -> d - 0x30; in 0x61..0x66 -> d - 0x57; in 0x41..0x46 -> d - 0x37; else -> throw bad("json_escape") }
            v = v * 16 + h
        }
        return v
    }

    /** Read a JSON string: strict escapes, UTF-8 validation, lone surrogates rejected. Names cap at [MAX_NAME_CHARS] chars. */
    private fun readString(name: Boolean) {
        // Resets per-string state so text, large and count describe only this string.
        stored = 0; sinkStored = 0; large = false; count = 0
        val openedSink = sink
        openedSink?.begin()
        while (true) {
            val b = read()
            if (b < 0) throw bad("json_truncated")
            if (b == 0x22) break
            if (b == 0x5c) {
                when (val e = read()) {
                    0x22 -> emit('"', name); 0x5c -> emit('\\', name); 0x2f -> emit('/', name)
                    0x62 -> emit(8.toChar(), name); 0x66 -> emit(12.toChar(), name); 0x6e -> emit('\n', name)
                    0x72 -> emit('\r', name); 0x74 -> emit('\t', name)
                    0x75 -> {
                        var u = hex4()
                        // A low surrogate escape is valid only after a high one, and a high one
                        // must be followed at once by a low escape; the pair is emitted as two
                        // UTF-16 units.
                        if (u in 0xdc00..0xdfff) throw bad("json_unicode")
                        if (u in 0xd800..0xdbff) {
                            if (read() != 0x5c || read() != 0x75) throw bad("json_unicode")
                            val low = hex4()
                            if (low !in 0xdc00..0xdfff) throw bad("json_unicode")
                            // Setting u to -1 skips the single-unit emit below.
                            emit(u.toChar(), name); emit(low.toChar(), name); u = -1
                        }
                        if (u >= 0) emit(u.toChar(), name)
                    }
                    else -> if (e < 0) throw bad("json_truncated") else throw bad("json_escape")
                }
            } else if (b < 0x20) throw bad("json_control")
            else if (b < 0x80) emit(b.toChar(), name)
            else {
                // UTF-8 decode (lead validates range; truncated or bad continuation faults).
                val (extra, mask, min) = when {
                    // Leads 0xc0 and 0xc1 could only encode overlong two-byte forms.
                    b and 0xe0 == 0xc0 -> if (b >= 0xc2) Triple(1, 0x1f, 0x80) else throw bad("json_utf8")
                    b and 0xf0 == 0xe0 -> Triple(2, 0x0f, 0x800)
                    // Leads above 0xf4 would start code points past 0x10ffff.
                    b and 0xf8 == 0xf0 && b <= 0xf4 -> Triple(3, 0x07, 0x10000)
                    else -> throw bad("json_utf8")
                }
                var cp = b and mask
                repeat(extra) {
                    val c = read()
                    if (c < 0 || c and 0xc0 != 0x80) throw bad("json_utf8")
                    cp = (cp shl 6) or (c and 0x3f)
                }
                // Rejects overlong forms such as E0 80 80, which decodes to 0, below the 0x800
                // minimum, and surrogates encoded in three bytes.
                if (cp < min || (cp in 0xd800..0xdfff && extra == 2) || cp > 0x10ffff) throw bad("json_utf8")
                // Code points from 0x10000 become a surrogate pair: U+1F600 gives v = 0xf600, high
                // 0xd800 + 0x3d = 0xd83d and low 0xdc00 + 0x200 = 0xde00.
                if (cp < 0x10000) emit(cp.toChar(), name)
                else { val v = cp - 0x10000; emit((0xd800 + (v shr 10)).toChar(), name); emit((0xdc00 + (v and 0x3ff)).toChar(), name) }
            }
        }
        val open = openedSink
        // Flushes the partly filled chunk before end, so the sink sees every char.
        if (open != null) { if (sinkStored > 0) open.chars(sinkChunk, sinkStored); open.end() }
        text = if (large) "" else String(chars, 0, stored)
        // A large value keeps only its first HEAD_CHARS stored chars, and text is then empty.
        head = if (large) String(chars, 0, minOf(stored, HEAD_CHARS)) else ""
    }

    private enum class Expect { VALUE, NAME_OR_END, NAME, VALUE_OR_END, COMMA_OR_END, DONE }

    /**
     * Index 0 is the top level and is never set; levels 1..MAX_DEPTH are set when a container
     * opens.
     */
    private val objects = BooleanArray(MAX_DEPTH + 1)

    companion object {
        const val MAX_DEPTH = 64
        const val SMALL_CHARS = 32 * 1024
        const val HEAD_CHARS = 64
        const val MAX_NAME_CHARS = 4 * 1024
        const val MAX_NUMBER_CHARS = 64
        // JSON number grammar: optional minus, no plus sign or leading zeros, and a fraction or
        // exponent must have digits.
        private val NUMBER = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?$")
    }
}
