/*
 * Turns stored health records into labelled display lines: a meal's nutrient values, a mindfulness
 * session's type, and a planned workout with its blocks, steps, targets and linked diary entry.
 * Each public method looks up one record by id and rev and appends label–value pairs to the
 * caller's list. It appends nothing when that row is absent. Numbers are read out of integer
 * columns as Double bits and printed through decimal. Long descriptions are cut to a preview, and
 * a CoreLongText entry records where the full text lives. Links between a planned workout and an
 * exercise go through linked, which accepts a match only when exactly one visible, enabled
 * candidate remains.
 */
package app.ralrevel.preview

import android.database.Cursor
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId

/** Раскрытие полей здоровья: нутриенты, описания, план тренировки и связанные записи. */
class HealthDetailReader(private val s: NativeStore) {

    // Вещественные значения хранятся как биты Double в целочисленной колонке.
    private fun real(c: Cursor, i: Int): Double? = if (c.isNull(i)) null else Double.fromBits(c.getLong(i))

    /**
     * Prints the exact binary value of the Double without an exponent, so 2.5 gives "2.5" and
     * 150.0 gives "150"; null gives "нет данных".
     */
    private fun decimal(v: Double?): String {
        if (v == null) return "нет данных"
        // A value such as 0.1 expands to an exact decimal far longer than 24 characters, so the
        // check below falls back to "0.1".
        var text = BigDecimal(v).stripTrailingZeros().toPlainString()
        // Слишком длинное точное разложение заменяется обычной записью Double.
        if (text.length > 24) text = v.toString()
        return text
    }

    /**
     * Renders the instant in the given zone as ZonedDateTime text, with offset and bracketed zone
     * id; an unknown zone id makes ZoneId.of throw.
     */
    private fun instant(sec: Long, nano: Int, zone: String): String =
        Instant.ofEpochSecond(sec, nano.toLong()).atZone(ZoneId.of(zone)).toString()

    /**
     * Appends the description of the row matched by where and args under label. The length is
     * measured first, so a text longer than 4096 is not read whole here. It gets a 2048-unit
     * preview, its size in KB and a CoreLongText entry for the full text. Shorter texts are read
     * whole through HealthNative.cell. A NULL description or a missing row adds nothing.
     */
    private fun describe(
        label: String, table: String, where: String, args: Array<Any>,
        out: MutableList<Pair<String, String>>, longText: MutableList<CoreLongText>
    ) {
        val length = s.query("SELECT length(description) FROM $table WHERE $where", *args).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
        when {
            length == null -> {}
            length > 4096L -> {
                val preview = s.query("SELECT substr(description,1,2048) FROM $table WHERE $where", *args).use {
                    check(it.moveToFirst())
                    it.getBlob(0)
                }
                // Walks back over continuation bytes (10xxxxxx) to the lead byte of the last
                // character, then compares how many bytes that lead promises with how many remain.
                // Example: a preview ending E2 82 leaves keep at E2 with expected 3, one byte
                // short, so both bytes are dropped; ending E2 82 AC keeps everything.
                var keep = preview.size - 1
                while (keep > 0 && preview[keep].toInt() and 0xC0 == 0x80) keep -= 1
                val expected = when {
                    preview[keep].toInt() and 0xFF >= 0xF0 -> 4
                    preview[keep].toInt() and 0xFF >= 0xE0 -> 3
                    preview[keep].toInt() and 0xFF >= 0xC0 -> 2
                    else -> 1
                }
                val text = if (keep + expected <= preview.size) preview else preview.copyOfRange(0, keep)
                // The size is length divided by 1024, rounded half-up to one decimal, so 5000
                // gives 4.9.
                out += label to "${String(text, Charsets.UTF_8)}… · полный текст ${
                    (BigDecimal(length).divide(BigDecimal(1024), 1, RoundingMode.HALF_UP))
                } КБ ниже"
                longText += CoreLongText(label, table, where, args.toList(), length)
            }
            else -> HealthNative.cell(s, table, "description", where, *args)?.let {
                out += label to String(it, Charsets.UTF_8)
            }
        }
    }

    /**
     * Column 0 is meal_type, so the nutrient at index n of HealthNative.nutrients is read from
     * column n+1. Only non-null values get a line, in kcal for energyFromFat and grams otherwise.
     * Null values are counted into the closing "absent of total" line.
     */
    fun meal(id: ByteArray, rev: Long, lines: MutableList<Pair<String, String>>) {
        s.query("SELECT meal_type,${HealthNative.columns.joinToString(",")} FROM live_meal_source WHERE id=? AND rev=?", id, rev).use {
            if (!it.moveToFirst()) return
            lines += "Приём пищи (источник)" to mealType(it.getInt(0))
            var absent = 0
            for (number in HealthNative.nutrients.indices) {
                val value = real(it, number + 1)
                if (value == null) absent += 1 else {
                    val unit = if (HealthNative.nutrients[number] == "energyFromFat") "ккал" else "г"
                    lines += "${nutrientName(HealthNative.nutrients[number])}, $unit" to decimal(value)
                }
            }
            lines += "Не указано источником" to "$absent из ${HealthNative.nutrients.size} дополнительных нутриентов"
        }
    }

    fun mindfulness(id: ByteArray, rev: Long, lines: MutableList<Pair<String, String>>) {
        s.query("SELECT session_type FROM live_mindfulness_event WHERE id=? AND rev=?", id, rev).use {
            // A NULL session_type is passed on as null and shown as "нет данных", which is
            // distinct from an unknown code.
            if (it.moveToFirst()) lines += "Тип практики" to mindfulnessType(if (it.isNull(0)) null else it.getInt(0))
        }
    }

    /**
     * Returns the raw explicit_time, or null when the row is missing or the column is NULL.
     */
    fun plannedHead(id: ByteArray, rev: Long): Long? =
        s.query("SELECT explicit_time FROM live_planned_exercise WHERE id=? AND rev=?", id, rev).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }

    /**
     * Lines follow a fixed order: header, completion link, then each block with its steps and each
     * step's targets, all ordered by position. Positions are zero-based and shown plus one, so
     * position 2 in block 0 is labelled "Шаг 1.3". Long descriptions go to long, and the default
     * list lets callers ignore them. A missing row returns before anything is added.
     */
    fun planned(id: ByteArray, rev: Long, zone: String, lines: MutableList<Pair<String, String>>, long: MutableList<CoreLongText> = ArrayList()) {
        val head = s.query(
            "SELECT exercise_type,explicit_time,block_count FROM live_planned_exercise WHERE id=? AND rev=?",
            id, rev
        ).use {
            if (!it.moveToFirst()) return@use null
            // A mixed list whose entries are cast back at use: type code, explicit_time reduced to
            // a nonzero flag, completed_record bytes from a separate lookup, and block_count.
            listOf(
                if (it.isNull(0)) null else it.getInt(0),
                if (it.isNull(1)) null else it.getLong(1) != 0L,
                HealthNative.cell(s, "live_planned_exercise", "completed_record", "id=? AND rev=?", id, rev),
                if (it.isNull(2)) null else it.getInt(2)
            )
        } ?: return
        lines += "Запись" to "План тренировки — не факт выполненной тренировки"
        lines += "Тип тренировки по плану" to (head[0]?.toString() ?: "нет данных")
        lines += "Время плана" to when (head[1]) {
            true -> "задано источником"
            false -> "не задано источником (дата и длительность)"
            else -> "нет данных"
        }
        val record = head[2] as ByteArray?
        val completed = when {
            record == null -> "не отмечено источником"
            else -> linked(record, "exercise", zone)?.let { "отмечено источником: тренировка $it" }
                ?: "отмечено источником, тренировка не найдена в дневнике"
        }
        lines += "Выполнение" to completed
        if (record != null) lines += "ID тренировки источника" to String(record, Charsets.UTF_8)
        // A NULL block_count stops here, so blocks are listed only when a count is stored. The
        // blocks themselves come from live_planned_block rows, not from this count.
        val count = head[3] as Int? ?: run {
            lines += "Структура плана" to "нет данных"
            return
        }
        lines += "Блоков" to count.toString()
        s.query("SELECT position,repetitions FROM live_planned_block WHERE id=? AND rev=? ORDER BY position", id, rev).use { blocks ->
            while (blocks.moveToNext()) {
                val block = blocks.getInt(0)
                lines += "Блок ${block + 1}" to "повторений: ${blocks.getInt(1)}"
                describe("Описание блока ${block + 1}", "live_planned_block", "id=? AND rev=? AND position=?", arrayOf(id, rev, block), lines, long)
                s.query("SELECT position,exercise_type,phase,goal,goal_meters,goal_seconds,goal_nanos,goal_count,goal_kcal FROM live_planned_step WHERE id=? AND rev=? AND block=? ORDER BY position", id, rev, block).use { ss ->
                    while (ss.moveToNext()) {
                        val number = ss.getInt(0)
                        // Each goal kind reads its own columns: distance from goal_meters, steps
                        // and repetitions from goal_count, duration from goal_seconds plus
                        // goal_nanos, and calories from goal_kcal. An unrecognised or NULL goal
                        // gives "не указана".
                        val goal = when (ss.getString(3)) {
                            "distance" -> decimal(real(ss, 4)) + " м"
                            "steps" -> "${ss.getLong(7)} шагов"
                            "repetitions" -> "${ss.getLong(7)} повторений"
                            "duration" -> minutes(ss.getLong(5), ss.getInt(6))
                            "totalCalories" -> decimal(real(ss, 8)) + " ккал всего"
                            "activeCalories" -> decimal(real(ss, 8)) + " активных ккал"
                            "distanceAndDuration" -> "${decimal(real(ss, 4))} м за ${minutes(ss.getLong(5), ss.getInt(6))}"
                            "manual" -> "завершение вручную"
                            else -> "не указана"
                        }
                        lines += "Шаг ${block + 1}.${number + 1}" to "${phase(ss.getInt(2))} · тип ${ss.getInt(1)} · цель: $goal"
                        describe("Описание шага ${block + 1}.${number + 1}", "live_planned_step", "id=? AND rev=? AND block=? AND position=?", arrayOf(id, rev, block, number), lines, long)
                        // Range targets print low–high from columns 1 and 2, weight uses value,
                        // and rpe uses the integer column. A NULL bound shows as "нет данных"
                        // inside the range.
                        s.query("SELECT target,low,high,value,rpe FROM live_planned_target WHERE id=? AND rev=? AND block=? AND step=? ORDER BY position", id, rev, block, number).use { ts ->
                            while (ts.moveToNext()) lines += "Ориентир шага ${block + 1}.${number + 1}" to when (ts.getString(0)) {
                                "speed" -> "скорость ${decimal(real(ts, 1))}–${decimal(real(ts, 2))} м/с"
                                "cadence" -> "каденс ${decimal(real(ts, 1))}–${decimal(real(ts, 2))}"
                                "heartRate" -> "пульс ${decimal(real(ts, 1))}–${decimal(real(ts, 2))} уд/мин"
                                "power" -> "мощность ${decimal(real(ts, 1))}–${decimal(real(ts, 2))} Вт"
                                "weight" -> "вес ${decimal(real(ts, 3))} кг"
                                "amrap" -> "максимум повторений"
                                "rpe" -> "RPE ${ts.getLong(4)}"
                                else -> "не указан"
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the link in the other direction: the planned id string, as UTF-8 bytes, is matched
     * against records of kind plannedExercise.
     */
    fun exercisePlan(plannedId: String, zone: String): String? =
        linked(plannedId.toByteArray(Charsets.UTF_8), "plannedExercise", zone)

    /**
     * Finds diary entries with origin HEALTH_CONNECT whose source_record equals record and whose
     * live entity has the given kind and is not deleted, taking at most three by id. Candidates
     * whose source is disabled in settings are dropped, and the rest are loaded with hidden ones
     * removed. Anything other than exactly one left gives null. The result reads "start — end ·
     * title", with the end part omitted when there is none.
     */
    private fun linked(record: ByteArray, sourceKind: String, zone: String): String? {
        val settings = SettingsStore(s).context()
        val health = "HEALTH_CONNECT".toByteArray(Charsets.UTF_8)
        val candidates = s.query(
            "SELECT x.id,x.origin,x.source_package,x.source_device FROM live_core_event x " +
                "JOIN live_entity e ON e.id=x.id AND e.rev=x.rev WHERE x.source_record=? AND x.origin=? AND e.kind=? " +
                "AND e.deleted=0 ORDER BY x.id LIMIT 3", record, health, sourceKind
        ).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0) to listOf(String(c.getBlob(1), Charsets.UTF_8), if (c.isNull(2)) null else String(c.getBlob(2), Charsets.UTF_8), if (c.isNull(3)) null else String(c.getBlob(3), Charsets.UTF_8))) } }
            .filter { LocalDayReader.sourceEnabled(settings, it.second[0]!!, it.second[1], it.second[2] ?: "") }
        // value.hidden decides when it is set; otherwise the source's hidden flag applies.
        val target = candidates.map { (id, _) ->
            AuthorStore(s).loadKnown(id, null)
        }.filter { !(it.value.hidden ?: it.source.hidden) }.singleOrNull() ?: return null
        // Falls back to the generic label for the kind and caps the title at 512 characters.
        val title = (target.title ?: CoreDayReader.label(sourceKind)).take(512)
        return "${instant(target.time.start.epochSecond, target.time.start.nano, zone)}${target.time.end?.let { " — ${instant(it.epochSecond, it.nano, zone)}" } ?: ""} · $title"
    }

    companion object {
        private val names = mapOf(
            "energyFromFat" to "Энергия из жиров", "biotin" to "Биотин", "caffeine" to "Кофеин",
            "calcium" to "Кальций", "chloride" to "Хлориды", "cholesterol" to "Холестерин",
            "chromium" to "Хром", "copper" to "Медь", "dietaryFiber" to "Клетчатка",
            "folate" to "Фолат", "folicAcid" to "Фолиевая кислота", "iodine" to "Йод",
            "iron" to "Железо", "magnesium" to "Магний", "manganese" to "Марганец",
            "molybdenum" to "Молибден", "monounsaturatedFat" to "Мононенасыщенные жиры",
            "niacin" to "Ниацин", "pantothenicAcid" to "Пантотеновая кислота", "phosphorus" to "Фосфор",
            "polyunsaturatedFat" to "Полиненасыщенные жиры", "potassium" to "Калий",
            "riboflavin" to "Рибофлавин", "saturatedFat" to "Насыщенные жиры", "selenium" to "Селен",
            "sodium" to "Натрий", "sugar" to "Сахар", "thiamin" to "Тиамин", "transFat" to "Трансжиры",
            "unsaturatedFat" to "Ненасыщенные жиры", "vitaminA" to "Витамин A", "vitaminB12" to "Витамин B12",
            "vitaminB6" to "Витамин B6", "vitaminC" to "Витамин C", "vitaminD" to "Витамин D",
            "vitaminE" to "Витамин E", "vitaminK" to "Витамин K", "zinc" to "Цинк"
        )

        /**
         * getValue throws NoSuchElementException for a key missing from names.
         */
        fun nutrientName(k: String): String = names.getValue(k)

        /**
         * Codes 1 to 4 have labels; any other code, including 0, gives "не указан".
         */
        fun mealType(t: Int): String = when (t) {
            1 -> "завтрак"; 2 -> "обед"; 3 -> "ужин"; 4 -> "перекус"; else -> "не указан"
        }

        fun mindfulnessType(t: Int?): String = when (t) {
            null -> "нет данных"; 1 -> "медитация"; 2 -> "дыхание"; 3 -> "музыка или звуки"
            4 -> "движение или растяжка"; 5 -> "без сопровождения"; else -> "не указан"
        }

        fun phase(p: Int): String = when (p) {
            1 -> "разминка"; 2 -> "отдых"; 3 -> "основная часть"; 4 -> "заминка"; 5 -> "восстановление"
            else -> "фаза не указана"
        }

        /**
         * Adds the nanos as a scale-9 fraction, then divides by 60 to two places, half-up.
         * toPlainString keeps the stripped result free of an exponent. For example, 90 s and
         * 500000000 ns give "1.51 мин", and 600 s gives "10 мин".
         */
        fun minutes(sec: Long, nano: Int): String =
            (BigDecimal.valueOf(sec).add(BigDecimal.valueOf(nano.toLong(), 9)).divide(BigDecimal(60), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString()) + " мин"
    }
}
