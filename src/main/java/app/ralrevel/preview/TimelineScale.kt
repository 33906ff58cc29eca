/*
 * Converts between instants and vertical pixel positions on a timeline, where one optional
 * interval can be folded into a short row. The constructor works through a chain of values in
 * order: scaled card heights, fold bounds clamped to the view, the items inside the fold, whether
 * their nested row fits, the folded row height, and the pixels the fold saves. y and timeAt apply
 * the same piecewise mapping in opposite directions: linear before the fold, squeezed inside it,
 * and shifted up by the saving after it.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant

/** 実時間と画面上の位置の対応を一箇所にまとめる。
 *  普段は 1 分あたりの画素数についての一次式だが、区間を [folded] として畳んだ時は
 *  中だけを縮める。 */
internal class TimelineScale(
    val start: Instant,
    val end: Instant,
    val pixelsPerMinute: Float = 1.6f,
    cardScale: Float = 1f,
    val folded: TimelineItem? = null,
    others: List<TimelineItem> = emptyList(),
) {
    /** カードの拡大率。1 未満にはしない。 */
    val scale: Float = cardScale.coerceAtLeast(1f)
    /**
     * scale is at least 1, so these heights never drop below 48 and 28.
     */
    val standardHeight: Float = 48f * this.scale
    val pillHeight: Float = 28f * this.scale

    /** 畳む区間の端を表示範囲に収めたもの。 */
    private val foldStart: Instant? = folded?.start?.let { maxOf(start, minOf(end, it)) }
    /**
     * A fold lying wholly outside the view collapses to zero width, which makes saving 0.
     */
    private val foldEnd: Instant? = folded?.end?.let { maxOf(start, minOf(end, it)) }

    /** 畳んだ区間の見出しの高さ。 */
    val foldedHeader: Float = 44f * this.scale

    /** 畳んだ区間に収まる、畳んだ項目以外の項目。終わりの無い項目は始まりで判定する。 */
    private val inside: List<TimelineItem> = if (folded == null || foldStart == null || foldEnd == null) emptyList()
        else others.filter {
            // An item starting exactly at the fold start is excluded.
            it.key != folded.key && it.start > foldStart && it.start < foldEnd && (it.end ?: it.start) <= foldEnd
        }

    /** 内訳の行の高さ：収まる項目のうち最も高いもの。 */
    private val nestedHeight: Float = if (inside.isEmpty()) 0f else inside.maxOf {
        if (it.moment) pillHeight else minimumHeight(it)
    }
    /** 内訳の位置を区間内の時刻に応じてずらす幅。 */
    private val nestedSpread: Float = 4f * scale

    /** 見出しと内訳の間隔。単発を含む時は広げる。 */
    private val rowGap: Float = if (inside.any { it.moment }) {
        // At scale 1 the gap is max(4, (44 - 28) / 2) = 8.
        maxOf(nestedSpread, (44f - pillHeight) / 2f)
    } else nestedSpread

    /** 内訳として描く項目のキー。区間が内訳を収めるのに足りない時は空。 */
    private val nestedKeys: Set<String> = if (
        nestedHeight <= 0f || linear(foldEnd!!) - linear(foldStart!!) <=
            foldedHeader + rowGap + nestedHeight + nestedSpread
    ) {
        // When inside is empty, nestedHeight is 0 and short-circuits here, so the !! bounds are
        // read only when the fold exists.
        emptySet()
    } else {
        inside.map { it.key }.toSet()
    }

    /** 畳んだ区間の高さ。内訳を描く時はその分を足す。 */
    val foldedHeight: Float = if (nestedKeys.isEmpty()) foldedHeader
        else foldedHeader + rowGap + nestedHeight + nestedSpread
    /**
     * Example: a 60-minute fold at 1.6 px/min spans 96 px, and with a 44 px header it saves 52.
     */
    private val saving: Float = if (foldStart == null || foldEnd == null) 0f
        else (linear(foldEnd) - linear(foldStart) - foldedHeight).coerceAtLeast(0f)
    /** 縮めた後の全体の高さ。 */
    val height: Float = linear(end) - saving

    /** 活動種別ごとの最低限の高さ。 */
    fun minimumHeight(i: TimelineItem): Float = when (i.kind) {
        TimelineKind.PHONE -> 32f * scale
        else -> if (i.tall) 72f * scale else standardHeight
    }

    /**
     * Unclamped: times before start give negative values.
     */
    private fun linear(time: Instant): Float =
        Duration.between(start, time).toMillis() / 60_000f * pixelsPerMinute

    /** 内訳として描く項目か。 */
    fun nested(i: TimelineItem): Boolean = i.key in nestedKeys

    /** 内訳の行の天端。区間内での時刻の位置に応じて [nestedSpread] の幅だけずれる。 */
    fun nestedTop(t: Instant): Float {
        val s = linear(foldStart!!); val e = linear(foldEnd!!)
        // The fraction runs from 0 to 1 across the fold; callers need a fold to be set.
        val f = ((linear(maxOf(foldStart, minOf(foldEnd, t))) - s) / (e - s))
        return s + foldedHeader + rowGap + nestedSpread * f
    }

    /** 折り目の内側か。 */
    fun insideFold(t: Instant): Boolean = saving > 0f &&
        foldStart != null && foldEnd != null && t > foldStart && t < foldEnd

    fun y(t: Instant): Float {
        var y = linear(maxOf(start, minOf(end, t)))
        val s = foldStart; val e = foldEnd
        // For that 96 px fold, a time 30 minutes in maps to s + 48 * 44 / 96 = s + 22.
        if (saving != 0f && s != null && e != null && t > s) {
            y = if (t >= e) y - saving
            else linear(s) + (y - linear(s)) * foldedHeight / (linear(e) - linear(s))
        }
        return y.coerceIn(0f, height)
    }

    fun timeAt(position: Float): Instant {
        var p = position.coerceIn(0f, height)
        val s = foldStart; val e = foldEnd
        // This is the inverse of y: positions past the folded row get the saving added back, and
        // positions inside it are stretched to the real span.
        if (saving != 0f && s != null && e != null && !(p <= linear(s))) p = if (p >= linear(s) + foldedHeight) {
            p + saving
        } else {
            linear(s) + (p - linear(s)) * (linear(e) - linear(s)) / foldedHeight
        }
        // Pixels are turned back into milliseconds and clamped to start..end.
        return maxOf(start, minOf(end, start.plusMillis((p / pixelsPerMinute * 60_000).toLong())))
    }

    /**
     * Moments are tested half-open on [start, end); other items need a non-null end.
     */
    fun overlaps(i: TimelineItem): Boolean =
        if (i.moment) i.start >= start && i.start < end
        else i.start < end && i.end!! > start
}
