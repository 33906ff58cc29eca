package app.ralrevel.preview

/** Default preview caps: rendered chars and lines. */
const val MD_PREVIEW_MAX_CHARS = 1024
const val MD_PREVIEW_MAX_LINES = 24

/**
 * Optional preview budget on both **rendered chars** and **lines**; parsing stops after the
 * first block that exceeds it. `null` parses the whole input (chunking).
 */
fun parseReviewMarkdown(raw: String, previewBudget: Pair<Int, Int>? = null): List<MdBlock> {
    if (raw.isEmpty()) return emptyList()
    // Normalize newlines only. Do NOT trim: significant leading/trailing spaces drive line
    // breaks and code indentation.
    val lines = raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val blocks = ArrayList<MdBlock>()
    var i = 0

    var charBudget = 0
    var lineBudget = 0
    // Adds a block and reports whether the budget is now exceeded. Without a budget it never stops.
    fun append(block: MdBlock): Boolean {
        val isFirstBlock = blocks.isEmpty()
        blocks.add(block)
        if (previewBudget == null) return false
        val separator = if (isFirstBlock) 0 else 1
        charBudget += separator + blockVisibleChars(block)
        lineBudget += separator + blockLineCount(block)
        return charBudget > previewBudget.first || lineBudget > previewBudget.second
    }

    while (i < lines.size) {
        val line = lines[i]

        if (isBlankLine(line)) { i++; continue }

        // Fenced code block: ``` or ~~~ (>= 3, up to 3 spaces indent allowed).
        val fence = matchFenceOpen(line)
        if (fence != null) {
            val (fenceChar, fenceLen) = fence
            i++
            val sb = StringBuilder()
            var first = true
            while (i < lines.size && !isFenceClose(lines[i], fenceChar, fenceLen)) {
                if (!first) sb.append('\n')
                sb.append(lines[i])
                first = false
                i++
            }
            if (i < lines.size) i++ // consume closing fence
            if (append(MdBlock.CodeBlock(sb.toString()))) break
            continue
        }

        // Thematic break (checked before lists, so `- - -` is not read as a bullet).
        if (isThematicBreak(line)) {
            i++
            if (append(MdBlock.ThematicBreak)) break
            continue
        }

        // ATX heading.
        val heading = matchAtxHeading(line)
        if (heading != null) {
            val (level, rawText) = heading
            i++
            if (append(MdBlock.Heading(level, parseInlineSpans(rawText)))) break
            continue
        }

        // Block quote: consecutive `>` lines -> one paragraph each (blank `>` separates).
        if (isQuoteLine(line)) {
            val paras = ArrayList<List<MdSpan>>()
            val cur = ArrayList<String>()
            while (i < lines.size && isQuoteLine(lines[i])) {
                val content = stripQuotePrefix(lines[i])
                if (isBlankLine(content)) {
                    if (cur.isNotEmpty()) {
                        paras.add(parseInlineSpans(joinParagraphLines(cur))); cur.clear()
                    }
                } else cur.add(content)
                i++
            }
            if (cur.isNotEmpty()) paras.add(parseInlineSpans(joinParagraphLines(cur)))
            if (paras.isEmpty()) paras.add(listOf(MdSpan("")))
            if (append(MdBlock.Quote(paras))) break
            continue
        }

        // Unordered (-, *, +) and ordered (1. / 1)) lists (flat, indentation-aware). Earlier
        // matches win: HR/heading/quote above; a line that is no list item -> paragraph.
        val first = matchListMarker(line)
        if (first != null) {
            val baseIndent = first.indent
            // (depth 0/1, marker, collected lines). marker == null means bullet; otherwise the
            // ordered "<digits>." prefix. Continuation lines indented 2+ join the last item;
            // blank/quote/fence/heading/hr close the group.
            data class Raw(val depth: Int, val marker: String?, val lines: MutableList<String>)
            val raws = ArrayList<Raw>()

            while (i < lines.size) {
                val current = lines[i]
                if (isBlankLine(current)) break
                if (matchFenceOpen(current) != null) break
                if (isThematicBreak(current)) break
                if (matchAtxHeading(current) != null) break
                if (isQuoteLine(current)) break // belongs to block quote
                val m = matchListMarker(current)
                if (m != null) {
                    val depth = if (m.indent >= baseIndent + 2) 1 else 0
                    raws.add(Raw(depth, m.ordered, mutableListOf(m.rest)))
                    i++
                } else if (raws.isNotEmpty() && leadingSpaces(current) >= 2) {
                    raws.last().lines.add(current.trimStart())
                    i++
                } else break
            }

            val items = raws.map { r ->
                MdListItem(r.depth, r.marker.orEmpty(), parseInlineSpans(joinParagraphLines(r.lines)))
            }
            if (append(MdBlock.ListBlock(items))) break
            continue
        }

        // Paragraph: consecutive lines until blank/new block. Hard breaks stay as '\n'.
        val pLines = ArrayList<String>()
        while (i < lines.size) {
            val current = lines[i]
            if (isBlankLine(current)) break
            if (pLines.isNotEmpty() &&
                (matchFenceOpen(current) != null || isThematicBreak(current) ||
                    matchAtxHeading(current) != null || isQuoteLine(current) ||
                    matchListMarker(current) != null)
            ) break
            pLines.add(current); i++
        }
        if (append(MdBlock.Paragraph(parseInlineSpans(joinParagraphLines(pLines))))) break
    }
    return blocks
}

/**
 * Preview of the first [maxChars] / [maxLines] of rendered content with completed syntax
 * (clean word boundary). The parser itself stops at the budget.
 */
fun buildReviewMarkdownPreview(
    raw: String,
    maxChars: Int = MD_PREVIEW_MAX_CHARS,
    maxLines: Int = MD_PREVIEW_MAX_LINES,
): MdPreview {
    val blocks = parseReviewMarkdown(raw, previewBudget = maxChars to maxLines)
    if (blocks.isEmpty()) return MdPreview(blocks = emptyList(), truncated = false)

    val kept = ArrayList<MdBlock>()
    var charUsed = 0
    var lineUsed = 0
    for ((index, block) in blocks.withIndex()) {
        val charCost = (if (index == 0) 0 else 1) + blockVisibleChars(block)
        val lineCost = (if (index == 0) 0 else 1) + blockLineCount(block)
        // Both caps checked before adding; a first block that can't fit is cut at a clean word boundary.
        if (charUsed + charCost > maxChars || lineUsed + lineCost > maxLines) {
            if (index == 0) kept.add(clipBlockAtWordBoundary(block, maxChars, maxLines))
            return MdPreview(blocks = kept, truncated = true)
        }
        kept.add(block)
        charUsed += charCost
        lineUsed += lineCost
    }
    return MdPreview(blocks = kept, truncated = false)
}

/**
 * Split blocks into lazy items, keeping each within [maxChars] / [maxLines] with completed syntax
 * (styled text + monospace code).
 */
fun splitBlocksForLazyRender(
    blocks: List<MdBlock>,
    maxChars: Int = 1024,
    maxLines: Int = 24,
): List<MdBlock> {
    if (blocks.isEmpty()) return listOf(MdBlock.Paragraph(emptyList()))
    val out = ArrayList<MdBlock>(blocks.size)
    for (block in blocks) {
        when (block) {
            is MdBlock.Paragraph -> splitSpansInChunks(block.spans, maxChars, maxLines).forEach { chunk ->
                out.add(MdBlock.Paragraph(chunk))
            }
            is MdBlock.Heading -> splitSpansInChunks(block.spans, maxChars, maxLines).forEach { chunk ->
                out.add(MdBlock.Heading(block.level, chunk))
            }
            is MdBlock.CodeBlock -> splitPlainStringInChunks(block.code, maxChars, maxLines).forEach { part ->
                out.add(MdBlock.CodeBlock(part))
            }
            is MdBlock.Quote -> {
                if (blockVisibleChars(block) <= maxChars && blockLineCount(block) <= maxLines) {
                    out.add(block)
                } else {
                    val current = mutableListOf<List<MdSpan>>()
                    var charUsed = 0
                    var lineUsed = 0
                    fun flush() {
                        if (current.isNotEmpty()) {
                            out.add(MdBlock.Quote(current.toList()))
                            current.clear(); charUsed = 0; lineUsed = 0
                        }
                    }
                    for (paragraph in block.paragraphs) {
                        val pChars = spansVisibleChars(paragraph)
                        val pLines = spansNewlines(paragraph) + 1
                        if (pChars <= maxChars && pLines <= maxLines) {
                            val sep = if (current.isEmpty()) 0 else 1
                            if (current.isNotEmpty() && (charUsed + sep + pChars > maxChars || lineUsed + pLines > maxLines)) flush()
                            charUsed += if (current.isEmpty()) 0 else 1
                            charUsed += pChars
                            lineUsed += pLines
                            current.add(paragraph)
                        } else {
                            flush()
                            splitSpansInChunks(paragraph, maxChars, maxLines).forEach { span ->
                                out.add(MdBlock.Quote(listOf(span)))
                            }
                        }
                    }
                    flush()
                }
            }
            is MdBlock.ListBlock -> {
                if (blockVisibleChars(block) <= maxChars && blockLineCount(block) <= maxLines) {
                    out.add(block)
                } else {
                    val current = mutableListOf<MdListItem>()
                    var charUsed = 0
                    var lineUsed = 0
                    fun flush() {
                        if (current.isNotEmpty()) {
                            out.add(MdBlock.ListBlock(current.toList()))
                            current.clear(); charUsed = 0; lineUsed = 0
                        }
                    }
                    for (item in block.items) {
                        val markerChars = if (item.marker.isEmpty()) 0 else item.marker.length + 1
                        val iChars = spansVisibleChars(item.spans) + markerChars
                        val iLines = spansNewlines(item.spans) + 1
                        if (iChars <= maxChars && iLines <= maxLines) {
                            val sep = if (current.isEmpty()) 0 else 1
                            if (current.isNotEmpty() && (charUsed + sep + iChars > maxChars || lineUsed + iLines > maxLines)) flush()
                            charUsed += if (current.isEmpty()) 0 else 1
                            charUsed += iChars
                            lineUsed += iLines
                            current.add(item)
                        } else {
                            flush()
                            // Only the first chunk keeps the marker, so only its budget shrinks
                            // by the marker width.
                            val itemSpans = item.spans
                            val firstMax = (maxChars - markerChars).coerceAtLeast(1)
                            splitSpansInChunks(itemSpans, maxChars, maxLines, firstMaxChars = firstMax)
                                .forEachIndexed { index, span ->
                                    out.add(
                                        MdBlock.ListBlock(
                                            listOf(
                                                MdListItem(
                                                    item.depth,
                                                    if (index == 0) item.marker else "",
                                                    span,
                                                ),
                                            ),
                                        ),
                                    )
                                }
                        }
                    }
                    flush()
                }
            }
            MdBlock.ThematicBreak -> out.add(block)
        }
    }
    return out
}

/**
 * The block's **visible** text (list markers included, inline markers already resolved into
 * styled spans).
 */
fun blockVisibleText(block: MdBlock): String = when (block) {
    is MdBlock.Heading -> block.spans.joinToString("") { it.text }
    is MdBlock.Paragraph -> block.spans.joinToString("") { it.text }
    is MdBlock.ListBlock -> block.items.joinToString("\n") { item ->
        (if (item.marker.isEmpty()) "" else "${item.marker} ") +
            item.spans.joinToString("") { it.text }
    }
    is MdBlock.Quote -> block.paragraphs.joinToString("\n") { p -> p.joinToString("") { it.text } }
    is MdBlock.CodeBlock -> block.code
    MdBlock.ThematicBreak -> "───"
}

/** Rendered-char cost of a block (same in-block separators as [blockVisibleText]). */
private fun blockVisibleChars(block: MdBlock): Int = when (block) {
    is MdBlock.Heading -> spansVisibleChars(block.spans)
    is MdBlock.Paragraph -> spansVisibleChars(block.spans)
    is MdBlock.ListBlock ->
        block.items.sumOf { (if (it.marker.isEmpty()) 0 else it.marker.length + 1) + spansVisibleChars(it.spans) } +
            (block.items.size - 1).coerceAtLeast(0)
    is MdBlock.Quote ->
        block.paragraphs.sumOf { spansVisibleChars(it) } + (block.paragraphs.size - 1).coerceAtLeast(0)
    is MdBlock.CodeBlock -> block.code.length
    MdBlock.ThematicBreak -> 3
}

/** Number of rendered lines the block actually occupies (including inner breaks). */
private fun blockLineCount(block: MdBlock): Int = when (block) {
    is MdBlock.Heading -> spansNewlines(block.spans) + 1
    is MdBlock.Paragraph -> spansNewlines(block.spans) + 1
    is MdBlock.ListBlock -> block.items.sumOf { spansNewlines(it.spans) + 1 }.coerceAtLeast(1)
    is MdBlock.Quote -> block.paragraphs.sumOf { spansNewlines(it) + 1 }.coerceAtLeast(1)
    is MdBlock.CodeBlock -> 1 + block.code.count { it == '\n' }
    MdBlock.ThematicBreak -> 1
}

private fun spansVisibleChars(spans: List<MdSpan>): Int = spans.sumOf { it.text.length }
private fun spansNewlines(spans: List<MdSpan>): Int = spans.sumOf { it.text.count { c -> c == '\n' } }

// ---- preview clipping: stop at a sensible word boundary ----

/**
 * Clip [block] to what still fits within the [maxChars] / [maxLines] budget. Quotes and lists
 * keep whole paragraphs/items; if the first one doesn't fit, it is cut at a word boundary.
 */
private fun clipBlockAtWordBoundary(
    block: MdBlock,
    maxChars: Int,
    maxLines: Int,
): MdBlock = when (block) {
    is MdBlock.Heading -> MdBlock.Heading(block.level, clipSpansAtWordBoundary(block.spans, maxChars, maxLines))
    is MdBlock.Paragraph -> MdBlock.Paragraph(clipSpansAtWordBoundary(block.spans, maxChars, maxLines))
    is MdBlock.CodeBlock -> MdBlock.CodeBlock(clipPlainAtWordBoundary(block.code, maxChars, maxLines))
    is MdBlock.Quote -> {
        val kept = ArrayList<List<MdSpan>>()
        var charUsed = 0
        var lineUsed = 0
        for (index in block.paragraphs.indices) {
            val p = block.paragraphs[index]
            val sep = if (index == 0) 0 else 1
            if (charUsed + sep + spansVisibleChars(p) <= maxChars &&
                lineUsed + (spansNewlines(p) + 1) <= maxLines
            ) {
                kept.add(p); charUsed += sep + spansVisibleChars(p); lineUsed += spansNewlines(p) + 1
            } else {
                if (index == 0) kept.add(clipSpansAtWordBoundary(p, maxChars, maxLines))
                break
            }
        }
        MdBlock.Quote(kept)
    }
    is MdBlock.ListBlock -> {
        val kept = ArrayList<MdListItem>()
        var charUsed = 0
        var lineUsed = 0
        for (index in block.items.indices) {
            val item = block.items[index]
            val sep = if (index == 0) 0 else 1
            val markerChars = if (item.marker.isEmpty()) 0 else item.marker.length + 1
            val iChars = spansVisibleChars(item.spans) + markerChars
            val iLines = spansNewlines(item.spans) + 1
            if (charUsed + sep + iChars <= maxChars && lineUsed + iLines <= maxLines) {
                kept.add(item); charUsed += sep + iChars; lineUsed += iLines
            } else {
                if (index == 0) {
                    // Leave room for the marker.
                    val clipped = clipSpansAtWordBoundary(
                        item.spans,
                        (maxChars - markerChars).coerceAtLeast(2),
                        maxLines,
                    )
                    kept.add(item.copy(spans = clipped))
                }
                break
            }
        }
        MdBlock.ListBlock(kept)
    }
    MdBlock.ThematicBreak -> block
}

private fun clipPlainAtWordBoundary(text: String, maxChars: Int, maxLines: Int): String {
    val cut = computeWordBoundaryCut(text, maxChars, maxLines)
    return if (cut >= text.length) text else text.substring(0, cut) + ""
}

/**
 * Cut inline [spans] to the last whole word within [maxChars] / [maxLines]:
 * re-slice spans and merge neighbors that kept the same style.
 */
private fun clipSpansAtWordBoundary(
    spans: List<MdSpan>,
    maxChars: Int,
    maxLines: Int,
): List<MdSpan> {
    val full = spans.joinToString("") { it.text }
    val cut = computeWordBoundaryCut(full, maxChars, maxLines)
    if (cut >= full.length) return spans
    val sliced = sliceSpans(spans, 0, cut).toMutableList()
    if (sliced.isEmpty()) return listOf(MdSpan(""))
    val last = sliced.last()
    sliced[sliced.lastIndex] = last.copy(text = last.text + "")
    return mergeAdjacentSpans(sliced)
}

/**
 * Index where [full] must be cut: char cap, line cap, or last whitespace before a whole word
 * (never mid-word when a boundary exists). Shared by plain/span clipping so both paths agree.
 */
private fun computeWordBoundaryCut(full: String, maxChars: Int, maxLines: Int): Int {
    // Line cap: index of the newline that starts line [maxLines] + 1.
    var lines = 1
    var lineCut = full.length
    for (index in full.indices) {
        if (full[index] == '\n' && ++lines > maxLines) {
            lineCut = index
            break
        }
    }
    if (full.length <= maxChars && lineCut == full.length) return full.length
    var limit = adjustSurrogateBoundary(full, minOf((maxChars - 1).coerceAtLeast(1), minOf(lineCut, full.length)))
    // Nearest whitespace before the cap: a whole-word, clean stop point.
    if (limit < full.length && !full[limit].isWhitespace()) {
        var probe = limit - 1
        while (probe >= 1) {
            if (full[probe].isWhitespace()) {
                limit = probe; break
            }
            probe--
        }
    }
    if (limit < full.length && full[limit].isWhitespace()) {
        var start = limit
        while (start > 1 && full[start - 1].isWhitespace()) start--
        limit = adjustSurrogateBoundary(full, start)
    }
    return limit.coerceAtLeast(1)
}

/** Pull an index back off a split high/low surrogate pair (avoid orphan lead/low halves). */
private fun adjustSurrogateBoundary(s: String, index: Int): Int {
    if (index in 1..s.length - 1 && s[index - 1].isHighSurrogate() && s[index].isLowSurrogate()) {
        return index - 1
    }
    return index
}

private fun computeChunkRanges(
    text: String,
    maxChars: Int,
    maxLines: Int,
    firstMaxChars: Int = maxChars,
): List<IntRange> {
    if (text.isEmpty()) return listOf(0..-1)
    val ranges = ArrayList<IntRange>()
    var start = 0
    // Only the first chunk uses [firstMaxChars]; continuation chunks use the full [maxChars].
    var chunkMaxChars = firstMaxChars
    while (start < text.length) {
        val charEnd = minOf(start + chunkMaxChars, text.length)
        var lines = 1
        var index = start
        var cut = -1
        while (index < charEnd) {
            if (text[index] == '\n' && ++lines > maxLines) {
                cut = index + 1
                break
            }
            index++
        }
        if (cut < 0) {
            // Keep the high/low surrogate pair together across the char clamp.
            if (index < text.length && index > start + 1 &&
                text[index - 1].isHighSurrogate() && text[index].isLowSurrogate()
            ) {
                index--
            }
            cut = index
        }
        // At a line cap the chunk ends before the newline, which is skipped.
        ranges.add(start until index)
        // Empty trailing range when the text ends right after a line-cap newline.
        if (cut == text.length && index < cut) ranges.add(cut until cut)
        start = cut
        chunkMaxChars = maxChars
    }
    return ranges
}

private fun splitPlainStringInChunks(
    text: String,
    maxChars: Int,
    maxLines: Int,
): List<String> = computeChunkRanges(text, maxChars, maxLines).map { text.substring(it.first, it.last + 1) }

/**
 * Cut a styled inline-span run into chunks within [maxChars] / [maxLines]. Cuts may land
 * mid-word or mid-span at the char cap, but never inside a surrogate pair.
 * [firstMaxChars] shrinks only chunk 0 (list marker).
 */
private fun splitSpansInChunks(
    spans: List<MdSpan>,
    maxChars: Int,
    maxLines: Int,
    firstMaxChars: Int = maxChars,
): List<List<MdSpan>> {
    val full = spans.joinToString("") { it.text }
    if (full.isEmpty()) return listOf(emptyList())

    if (firstMaxChars >= maxChars && full.length <= maxChars && full.count { it == '\n' } + 1 <= maxLines) return listOf(spans)
    return computeChunkRanges(full, maxChars, maxLines, firstMaxChars).map { sliceSpans(spans, it.first, it.last + 1) }

}

/** Intersection of [spans] over logical range [start, end) clones entries; omits empty. */
private fun sliceSpans(spans: List<MdSpan>, start: Int, end: Int): List<MdSpan> {
    if (start >= end) return emptyList()
    val sliced = ArrayList<MdSpan>()
    var offset = 0
    for (span in spans) {
        val next = offset + span.text.length
        if (next > start && offset < end) {
            val from = (start - offset).coerceAtLeast(0)
            val to = (end - offset).coerceAtMost(span.text.length)
            if (from < to) sliced.add(span.copy(text = span.text.substring(from, to)))
        }
        if (next >= end) break
        offset = next
    }
    return sliced
}

// ---- line classification ----

private fun isBlankLine(line: String): Boolean = line.all { it == ' ' || it == '\t' }

private fun leadingSpaces(line: String): Int {
    var n = 0
    for (ch in line) {
        when (ch) {
            ' ' -> n++
            '\t' -> n += 4
            else -> return n
        }
    }
    return n
}

/** Opening fence (3+ backticks/tildes, <= 3-space indent); returns fence char + length. */
private fun matchFenceOpen(line: String): Pair<Char, Int>? {
    if (leadingSpaces(line) > 3) return null
    val trimmed = line.trimStart()
    if (trimmed.length < 3) return null
    val ch = trimmed[0]
    if (ch != '`' && ch != '~') return null
    var len = 0
    while (len < trimmed.length && trimmed[len] == ch) len++
    if (len < 3) return null
    // Backtick fence info string must not itself contain backticks.
    if (ch == '`' && trimmed.substring(len).contains('`')) return null
    return ch to len
}

/** A line closing the fence with same char, length >= open, nothing after but whitespace. */
private fun isFenceClose(line: String, fenceChar: Char, fenceLen: Int): Boolean {
    if (leadingSpaces(line) > 3) return false
    val trimmed = line.trimStart()
    var len = 0
    while (len < trimmed.length && trimmed[len] == fenceChar) len++
    if (len < fenceLen) return false
    return isBlankLine(trimmed.substring(len))
}

/** `---`, `***` or `___` (optionally space-separated), <= 3-space indent. */
private fun isThematicBreak(line: String): Boolean {
    if (leadingSpaces(line) > 3) return false
    val compact = line.trim()
    if (compact.length < 3) return false
    val ch = compact[0]
    if (ch != '-' && ch != '*' && ch != '_') return false
    var count = 0
    for (c in compact) {
        when (c) {
            ch -> count++
            ' ', '\t' -> continue
            else -> return false
        }
    }
    return count >= 3
}

/** ATX heading 1-6 (`# `, `##`, ..., `######`); returns level + heading text (no `#`). */
private fun matchAtxHeading(line: String): Pair<Int, String>? {
    if (leadingSpaces(line) > 3) return null
    val trimmed = line.trimStart()
    if (!trimmed.startsWith('#')) return null
    var level = 0
    while (level < trimmed.length && trimmed[level] == '#') level++
    if (level !in 1..6) return null
    if (level < trimmed.length && trimmed[level] != ' ' && trimmed[level] != '\t') return null
    var text = trimmed.substring(level).trim()
    // Trim a closing run of #s only when preceded by a space: "foo ###" -> "foo"; "###" alone -> "".
    val tail = text.length
    var end = tail - 1
    while (end >= 0 && text[end] == '#') end--
    if (end < text.length - 1) {
        if (end < 0) text = ""
        else if (text[end] == ' ' || text[end] == '\t') text = text.substring(0, end).trimEnd()
    }
    return level to text
}

private fun isQuoteLine(line: String): Boolean = leadingSpaces(line) <= 3 && line.trimStart().startsWith('>')

/** Strip the leading `>` plus one optional following space. */
private fun stripQuotePrefix(line: String): String {
    var body = line.trimStart().substring(1) // drop '>'
    if (body.startsWith(' ')) body = body.substring(1)
    return body
}

private fun matchListMarker(line: String): ListMatch? {
    val indent = leadingSpaces(line)
    var i = 0
    while (i < line.length && (line[i] == ' ' || line[i] == '\t')) i++
    if (i >= line.length) return null
    val c = line[i]
    // Unordered: marker char must be followed by a space.
    if ((c == '-' || c == '*' || c == '+') && i + 1 < line.length && (line[i + 1] == ' ' || line[i + 1] == '\t')) {
        return ListMatch(indent, null, line.substring(i + 2).trimStart())
    }
    // Ordered: 1-9 digits + '.' or ')' + space. The marker is the digits plus "." (e.g. "1.",
    // "12." for "12)").
    if (c in '0'..'9') {
        var j = i
        while (j < line.length && j - i < 9 && line[j] in '0'..'9') j++
        if (j > i && j + 1 < line.length && (line[j] == '.' || line[j] == ')') &&
            (line[j + 1] == ' ' || line[j + 1] == '\t')
        ) {
            return ListMatch(indent, line.substring(i, j) + ".", line.substring(j + 2).trimStart())
        }
    }
    return null
}

// ---- paragraph join ----

/**
 * Join paragraph lines into one inline-spans source. Plain consecutive lines fold into one
 * spaced paragraph (soft wrap). Trailing two spaces, a single trailing backslash, or table
 * lines (starting with `|`) keep a line break instead.
 */
private fun joinParagraphLines(lines: List<String>): String {
    if (lines.isEmpty()) return ""
    if (lines.size == 1) return lines[0].trimEnd()
    val sb = StringBuilder()
    for (index in lines.indices) {
        val line = lines[index]
        if (index == lines.lastIndex) {
            sb.append(line.trimEnd()) // paragraph end: drop cosmetic trailing spaces
            continue
        }
        // Lines of a table keep their line breaks.
        val tableBreak = line.trimStart().startsWith('|') || lines[index + 1].trimStart().startsWith('|')
        // Hard break: trailing >= 2 spaces.
        val hardBreak = line.endsWith("  ")
        when {
            line.endsWith('\\') && (line.length < 2 || line[line.length - 2] != '\\') -> {
                sb.append(line.dropLast(1).trimEnd()).append('\n') // hard break, drop lone backslash
            }
            hardBreak || tableBreak -> sb.append(line.trimEnd()).append('\n')
            else -> sb.append(line.trimEnd()).append(' ') // plain wrap -> single space
        }
    }
    return sb.toString()
}
