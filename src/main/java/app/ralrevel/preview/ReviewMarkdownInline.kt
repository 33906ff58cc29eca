/*
 * Turns one line of inline Markdown into styled spans. parseInlineSpans scans left to right and
 * builds a token list of literal text, code spans, flattened link text and '*'/'_' delimiter runs.
 * resolveEmphasis then pairs delimiter runs and marks the text between them bold or italic. The
 * tokens become MdSpan values, and mergeAdjacentSpans joins neighbours that share a style.
 * buildBracketPairs precomputes bracket and parenthesis matches once per call so that
 * matchInlineLink can look up each link candidate directly.
 */
package app.ralrevel.preview

/**
 * Link labels are parsed again with linkDepth + 1, so at depth 2 pairs is null and brackets stay
 * plain text. Each branch of the loop either consumes characters and continues, or falls through
 * so the character is kept as a literal.
 */
fun parseInlineSpans(raw: String, linkDepth: Int = 0): List<MdSpan> {
    if (raw.isEmpty()) return emptyList()
    val tokens = ArrayList<InlineTok>()
    val lit = StringBuilder()
    val len = raw.length
    // Only compute bracket matching when at least one '[' exists and the
    // link nesting depth is still below 2.
    val pairs = if (linkDepth < 2 && raw.indexOf('[') >= 0) {
        buildBracketPairs(raw)
    } else {
        null
    }
    // Backtick run lengths that already failed to find a closing run are
    // remembered so they are not searched for again.
    // Allocated lazily on the first failed opener.
    var failedTickCounts: HashSet<Int>? = null
    var i = 0
    while (i < len) {
        val c = raw[i]
        // A backslash before a newline keeps the newline. Before ASCII punctuation it emits that
        // character literally, so "\*" never becomes a delimiter. In any other case the backslash
        // falls through as plain text.
        if (c == '\\' && i + 1 < len) {
            val n = raw[i + 1]
            if (n == '\n') {
                lit.append('\n')
                i += 2
                continue
            }
            if (isAsciiPunctuation(n)) {
                lit.append(n)
                i += 2
                continue
            }
        }
        if (c == '`') {
            var open = 0
            while (i + open < len && raw[i + open] == '`') open++
            val fromLen = failedTickCounts != null && open in failedTickCounts!!
            // A code span closes only on a run of exactly the same length, so in "``a`b``" the
            // single backtick stays inside the code.
            val close = if (fromLen) -1 else findClosingBackticks(raw, i + open, open)
            if (close >= 0) {
                lit.flush(tokens)
                val codeText = raw.substring(i + open, close).replace('\n', ' ')
                // Newlines become spaces. One space is stripped from each end only when both ends
                // have one and the content is not all spaces: "` a `" gives "a", but "`  `" is
                // kept as it is.
                val content = if (codeText.length >= 2 && codeText.first() == ' ' &&
                    codeText.last() == ' ' && codeText.any { it != ' ' }
                ) {
                    codeText.substring(1, codeText.length - 1)
                } else {
                    codeText
                }
                tokens.add(InlineTok.Lit(content, code = true))
                i = close + open
                continue
            }
            // Run with no matching close of equal length: literal, and
            // never probe this length again.
            if (failedTickCounts == null) failedTickCounts = HashSet()
            // If no closing run of this length exists after i, none exists after any later
            // position either, so skipping the search later is sound.
            failedTickCounts!!.add(open)
            for (k in 0 until open) lit.append('`')
            i += open
            continue
        }
        // An image "![...](...)" is handled like a link, and the '!' is dropped. If there is no
        // match, the '!' and '[' fall through as literals.
        if (pairs != null && (c == '[' || (c == '!' && i + 1 < len && raw[i + 1] == '['))) {
            val start = if (c == '!') i + 1 else i // at '['
            val m = matchInlineLink(raw, start, pairs)
            if (m != null) {
                lit.flush(tokens)
                val labelSpans = if (m.label.isNotEmpty()) {
                    parseInlineSpans(m.label, linkDepth + 1)
                } else {
                    emptyList()
                }
                // Label spans keep their own styles as Lit tokens, so emphasis around the link can
                // still reach them.
                labelSpans.forEach { tokens.add(InlineTok.Lit(it.text, it.bold, it.italic, it.code)) }
                if (m.dest.isNotEmpty()) {
                    // The destination follows the label in parentheses, or stands alone.
                    val display = if (labelSpans.isNotEmpty()) " (${m.dest})" else m.dest
                    tokens.add(InlineTok.Lit(display))
                }
                i = m.nextIndex
                continue
            }
        }
        if (c == '*' || c == '_') {
            var run = 0
            while (i + run < len && raw[i + run] == c) run++
            lit.flush(tokens)
            val before = if (i > 0) raw[i - 1] else null
            val after = if (i + run < len) raw[i + run] else null
            val beforeWhite = before == null || before.isWhitespace()
            val afterWhite = after == null || after.isWhitespace()
            val beforePunct = before != null && !before.isWhitespace() && !before.isLetterOrDigit()
            val afterPunct = after != null && !after.isWhitespace() && !after.isLetterOrDigit()
            // With flanking checks, "a*b" has letters on both sides, so '*' can open and close.
            // For '_' both stay false, because neither neighbour is punctuation.
            val leftFlanking = !afterWhite && (!afterPunct || beforeWhite || beforePunct)
            val rightFlanking = !beforeWhite && (!beforePunct || afterWhite || afterPunct)
            val canOpen: Boolean
            val canClose: Boolean
            if (c == '*') {
                canOpen = leftFlanking
                canClose = rightFlanking
            } else {
                // '_' intraword rules: never open or close mid-word.
                canOpen = leftFlanking && (!rightFlanking || beforePunct)
                canClose = rightFlanking && (!leftFlanking || afterPunct)
            }
            // count and origCount start equal. count shrinks as pairs consume delimiters, while
            // origCount keeps the run length for the multiple-of-3 rule.
            tokens.add(InlineTok.Delim(c, run, run, canOpen, canClose))
            i += run
            continue
        }
        lit.append(c)
        i++
    }
    lit.flush(tokens)
    resolveEmphasis(tokens)
    val out = ArrayList<MdSpan>(tokens.size)
    for (t in tokens) {
        when (t) {
            is InlineTok.Lit -> if (t.text.isNotEmpty()) {
                out.add(MdSpan(t.text, t.bold, t.italic, t.code))
            }
            is InlineTok.Delim -> if (t.count > 0) {
                out.add(MdSpan(String(CharArray(t.count) { t.ch })))
            }
        }
    }
    return mergeAdjacentSpans(out)
}

/**
 * Adds the pending text as a plain Lit only when there is some, then clears the builder for reuse.
 */
private fun StringBuilder.flush(tokens: MutableList<InlineTok>) {
    if (isEmpty()) return
    tokens.add(InlineTok.Lit(toString()))
    setLength(0)
}

// Joins neighbouring spans with the same styling and drops empty ones.
fun mergeAdjacentSpans(spans: List<MdSpan>): List<MdSpan> {
    if (spans.size <= 1) return spans
    val merged = ArrayList<MdSpan>(spans.size)
    for (span in spans) {
        if (span.text.isEmpty()) continue
        val last = merged.lastOrNull()
        // Only spans equal in all three flags merge: bold "a" and bold "b" become bold "ab".
        if (last != null && last.bold == span.bold && last.italic == span.italic && last.code == span.code) {
            merged[merged.lastIndex] = last.copy(text = last.text + span.text)
            continue
        }
        merged.add(span)
    }
    return merged
}

// Pairs '*'/'_' delimiters in the manner of CommonMark's process_emphasis,
// including the "multiple of 3" pairing constraint, with per-(char,
// origCount % 3, can-open) opener lower bounds. Pairs of 2 express as bold,
// 1 as italic; leftover delimiters stay literal characters.
private fun resolveEmphasis(tokens: MutableList<InlineTok>) {
    // The index is the char offset (0 for '*', 6 for '_'), plus origCount % 3 * 2, plus 1 if the
    // closer can open. For example, a '_' closer with origCount 4 that can open uses 6 + 2 + 1 =
    // 9.
    val lowerBound = IntArray(12) { -1 } // [char][origCount % 3][canOpen]
    var i = 0
    while (i < tokens.size) {
        val closer = tokens[i] as? InlineTok.Delim
        if (closer == null || !closer.canClose || closer.count == 0) {
            i++
            continue
        }
        val key = (if (closer.ch == '*') 0 else 6) + closer.origCount % 3 * 2 +
            if (closer.canOpen) 1 else 0
        // Openers at or below this index already failed for a closer with the same key, so the
        // backward search stops there instead of rescanning them.
        val stopAt = lowerBound[key]
        var j = i - 1
        var opener: InlineTok.Delim? = null
        while (j > stopAt) {
            val cand = tokens[j] as? InlineTok.Delim
            // The mod-3 rule: in "*foo**bar*", the "**" can open and close, its origCount 2 plus 1
            // is 3, and both are nonzero mod 3, so it cannot close the single '*'.
            if (cand != null && cand.ch == closer.ch && cand.canOpen && cand.count > 0 &&
                !(
                    (cand.canClose || closer.canOpen) &&
                        (cand.origCount + closer.origCount) % 3 == 0 &&
                        cand.origCount % 3 != 0 && closer.origCount % 3 != 0
                    )
            ) {
                opener = cand
                break
            }
            j--
        }
        if (opener != null) {
            // In "***a***" the first pass consumes 2 (bold) and leaves 1 on each side. The closer
            // is then matched again, consuming 1 (italic), so "a" ends up bold and italic.
            val consume = if (opener.count >= 2 && closer.count >= 2) 2 else 1
            opener.count -= consume
            closer.count -= consume
            // Delimiters still open between the pair become styled literal text, so they can no
            // longer pair across this emphasis.
            for (k in j + 1 until i) {
                when (val t = tokens[k]) {
                    is InlineTok.Lit -> if (!t.code) {
                        if (consume == 2) t.bold = true else t.italic = true
                    }
                    is InlineTok.Delim -> if (t.count > 0) {
                        val text = String(CharArray(t.count) { t.ch })
                        t.count = 0
                        tokens[k] = InlineTok.Lit(text, bold = consume == 2, italic = consume == 1)
                    }
                }
            }
            // A closer with delimiters left is matched again against earlier openers.
            if (closer.count != 0) continue
        } else {
            // No opener was found, so the next closer with this key searches only above i - 1.
            lowerBound[key] = i - 1
        }
        i++
    }
}

/**
 * Returns where a run of exactly n backticks starts at or after from, or -1. Longer and shorter
 * runs are skipped whole.
 */
private fun findClosingBackticks(s: String, from: Int, n: Int): Int {
    var j = from
    while (j <= s.length - n) {
        if (s[j] == '`') {
            var m = 0
            while (j + m < s.length && s[j + m] == '`') m++
            if (m == n) return j
            j += m
        } else {
            j++
        }
    }
    return -1
}

/**
 * closeBracket and closeParen map each opening index to its matching close, or -1 when unmatched.
 * For "[a](b)", closeBracket[0] = 2 and closeParen[3] = 5. Escaped punctuation is skipped. Stacks
 * of size len suffice because each push uses one character.
 */
private fun buildBracketPairs(s: String): BracketPairs {
    val len = s.length
    val closeBracket = IntArray(len) { -1 }
    val closeParen = IntArray(len) { -1 }
    // Stacks of the positions of still-open '[' and '('.
    val brackets = IntArray(len)
    val parens = IntArray(len)
    var bn = 0
    var pn = 0
    var i = 0
    while (i < len) {
        val c = s[i]
        // Only the paren stack resets at a newline, so a label may span lines.
        if (c == '\n') { // a destination cannot span lines
            pn = 0
            i++
            continue
        }
        if (c == '\\' && i + 1 < len && isAsciiPunctuation(s[i + 1])) {
            i += 2
            continue
        }
        when (c) {
            '[' -> brackets[bn++] = i
            ']' -> if (bn > 0) closeBracket[brackets[--bn]] = i
            '(' -> parens[pn++] = i
            ')' -> if (pn > 0) closeParen[parens[--pn]] = i
        }
        i++
    }
    return BracketPairs(closeBracket, closeParen)
}

/**
 * A link needs '(' right after the matched ']' and a matched ')'. nextIndex resumes just past that
 * ')'. The label is the raw text with its escapes kept for the recursive parse, while the
 * destination is unescaped and trimmed.
 */
private fun matchInlineLink(s: String, bracketStart: Int, pairs: BracketPairs): LinkMatch? {
    val rb = pairs.closeBracket[bracketStart]
    if (rb < 0 || rb + 1 >= s.length || s[rb + 1] != '(') return null
    val end = pairs.closeParen[rb + 1]
    if (end < 0) return null
    val label = s.substring(bracketStart + 1, rb)
    fun readDest(): String {
        val dest = StringBuilder((end - rb - 2).coerceAtLeast(0))
        var j = rb + 2
        while (j < end) {
            val ch = s[j]
            if (ch == '\\' && j + 1 < end && isAsciiPunctuation(s[j + 1])) {
                dest.append(s[j + 1])
                j += 2
            } else {
                dest.append(ch)
                j++
            }
        }
        return dest.toString().trim()
    }
    return LinkMatch(label, readDest(), end + 1)
}

private fun isAsciiPunctuation(c: Char): Boolean =
    c in '!'..'/' || c in ':'..'@' || c in '['..'`' || c in '{'..'~'
