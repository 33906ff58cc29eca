/*
 * Builds day-timeline rows for author-created objects whose targets have no `entity` row and no
 * `source_pending` row yet. `manual` first selects candidate target ids in SQL. It then loads each
 * one through `AuthorStore` and re-checks the overlap in Kotlin. Each match becomes a `DayEntry`
 * whose detail lines come partly from `mealLines`. The entries are returned as a visible list and
 * a hidden list.
 */
package app.ralrevel.preview

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class AuthorDayReader(private val s: NativeStore, private val directory: File) {
    companion object {
        /**
         * Emits label/value rows: one nutrition summary, a composition status row when items are
         * null or empty, one row per item, then a header row plus indented component rows per
         * estimate.
         */
        fun mealLines(m: AuthorMealValue): List<Pair<String,String>> = buildList {
            // Formats through `cleanDecimal`, showing a dash whenever that yields null, including
            // for null input.
            fun Double?.orDash() = cleanDecimal(this) ?: "—"
            add("Авторское питание" to "Ккал ${m.calories.orDash()} · Б ${m.protein.orDash()} / Ж ${m.fat.orDash()} / У ${m.carbs.orDash()} · Порция ${m.portionGrams.orDash()} г")
            val items = m.items
            // Null items mean an unknown composition and an empty list means an explicitly empty
            // one; either way the `forEach` below adds no item rows.
            if (items == null) add("Авторский состав" to "Неизвестен")
            else if (items.isEmpty()) add("Авторский состав" to "Пустой список")
            items.orEmpty().forEach {
                // The range suffix appears only when at least one bound exists, so min 50 with no
                // max renders " (50–—)".
                val range = if (it.gramsMin == null && it.gramsMax == null) "" else
                    " (${it.gramsMin.orDash()}–${it.gramsMax.orDash()})"
                add((it.name ?: "Продукт без названия") to "${it.grams.orDash()} г$range · ${it.calories.orDash()} ккал · Б ${it.protein.orDash()} / Ж ${it.fat.orDash()} / У ${it.carbs.orDash()}")
            }
            m.estimates.orEmpty().forEach { estimate ->
                val kind = if (estimate.synthetic) "синтетическая локальная, не модель" else "по описанию и фото"
                // Only the role "addition" is labelled as an add-on; any other role is labelled as
                // food.
                add((if (estimate.role == "addition") "Оценка добавки" else "Оценка еды") to "$kind · ${estimate.title} · ${estimate.items.size} комп.")
                estimate.items.forEach { item ->
                    add("· ${item.name}" to "${item.grams.orDash()} г · ${item.calories.orDash()} ккал · Б ${item.protein.orDash()} / Ж ${item.fat.orDash()} / У ${item.carbs.orDash()}")
                }
            }
        }
    }

    /** Author-created objects overlapping the given range, split into visible and hidden entries. */
    fun manual(day: LocalDate, start: Long, sn: Int, end: Long, en: Int): Pair<List<DayEntry>, List<DayEntry>> {
        val visible = mutableListOf<DayEntry>()
        val hidden = mutableListOf<DayEntry>()
        val startInstant = Instant.ofEpochSecond(start, sn.toLong())
        val endInstant = Instant.ofEpochSecond(end, en.toLong())
        // Takes non-visibility pending changes whose generation equals the current desired
        // revision. Times compare as (seconds, nanos) tuples: the start must be before the range
        // end, and the end (or the start when open) at or after the range start. The arguments
        // follow the placeholder order.
        val ids = s.query("SELECT p.target FROM author_pending p JOIN desired_author a ON a.id=p.id AND a.rev=p.generation WHERE p.kind<>'visibility' AND NOT EXISTS(SELECT 1 FROM entity e WHERE e.id=p.target) AND NOT EXISTS(SELECT 1 FROM source_pending q WHERE q.id=p.target) AND (a.start_s,a.start_n)<(?,?) AND (coalesce(a.end_s,a.start_s),coalesce(a.end_n,a.start_n))>=(?,?)",
            end, en, start, sn).use { cursor ->
            buildList<ByteArray> {
                while (cursor.moveToNext()) add(cursor.getBlob(0))
            }
        }
        ids.forEach { id ->
            val author = AuthorStore(s).load(id)
            val t = author.time
            val te = t.end
            // Stricter than the SQL for intervals: an interval 5..10 against range 10..20 passes
            // the SQL but fails here, while a point at 10 passes both.
            val overlaps = t.start < endInstant && if (te != null && te != t.start) te > startInstant else t.start >= startInstant
            if (!overlaps) return@forEach
            val extra = mutableListOf<Pair<String, String>>().apply {
                if (author.source.kind == "sleep") add("Стадии" to "Ручной сон: стадии не записаны")
                if (author.source.kind == "exercise") {
                    add("Расстояние по измерениям" to if (author.value.exercise != null) "действует авторская правка" else "нет записей DISTANCE источника")
                    // Only exercise type 56 gets the running label; every other type gets the
                    // generic one.
                    add("Тип тренировки" to if (author.source.exerciseType == 56) "Бег (56)" else "Тренировка")
                    author.value.exercise?.let { add("Расстояние / калории" to "${it.meters ?: "—"} м · ${it.calories ?: "—"} ккал") }
                }
                author.value.meal?.let { addAll(mealLines(it)) }
            }
            // `ZoneId.of` throws if the stored zone string is not a valid zone id.
            val timeText = t.start.atZone(ZoneId.of(t.zone)).toString() + if (te == null) "" else " — ${te.atZone(ZoneId.of(t.zone))}"
            val row = DayEntry(id, author.source.kind, author.title ?: CoreDayReader.label(author.source.kind), timeText, author.text,
                photos = author.value.meal?.photos.orEmpty().mapNotNull { AuthorFiles(s, directory).available(it) },
                generation = author.generation,
                status = if (author.status in setOf("conflict","retired")) author.status else if (author.value.hidden == true) "hidden" else author.status,
                baseRev = author.baseRev,
                core = CoreDetail(extra,
                    start = t.start.epochSecond,
                    end = (te ?: t.start).epochSecond,
                    startNano = t.start.nano,
                    endNano = (te ?: t.start).nano,
                    facts = CoreFacts("USER", null, author.source.exerciseType, author.value.meal)),
                userHidden = author.value.hidden == true,
                styleKey = if (author.source.kind == "exercise" && author.source.title == "Бег") "activity:running" else "kind:${author.source.kind.uppercase()}",
                timing = EntryTiming(t.start, te, t.zone),
                layout = when (author.source.kind) { "sleep" -> TimelineKind.SLEEP; "exercise" -> TimelineKind.EXERCISE; "meal" -> TimelineKind.MEAL; "mindfulness" -> TimelineKind.MINDFULNESS; else -> TimelineKind.PLAN },
                amount = EntryAmount(meters = author.value.exercise?.meters, kcal = if (author.source.kind=="meal") author.value.meal?.calories else author.value.exercise?.calories),
                titleDefault = author.title == null,
                commentItems = EntryActions(s, directory).comments(id),
            )
            // Hidden objects are still fully built, so callers can show them in a separate list.
            if (author.value.hidden == true) hidden += row else visible += row
        }
        return visible to hidden
    }
}
