/*
 * Applies cross-field rules to decoded backup records, which arrive as nested maps, lists and
 * strings, and throws BackupFault with a "semantic:kind:what" code or "archive_invalid" when a
 * rule fails. deliver walks a record's nested payload and hands each list element to item. item
 * and coreObject record counts, bounds, flags and references into the shared Facts accumulator
 * rather than failing at once. body and metric then read those accumulated facts together with the
 * record's top-level fields and throw on the first broken rule, so deliver has to run over a
 * payload before body or metric for the same Facts. References are gathered as (field, id, wanted
 * kind) triples in Facts.refs.
 */
package app.ralrevel.preview

import java.math.BigInteger
import java.time.LocalDate

internal object Semantics {
    /**
     * Record kinds that get the shared start/end/origin/details checks at the end of body, and
     * whose list elements under "details/" item scans.
     */
    private val CORE = setOf(
        "sleep",
        "exercise",
        "meal",
        "calendar",
        "mindfulness",
        "plannedExercise",
    )

    /**
     * Builds the fault code from its parts, e.g. fail("goal", "dates") gives
     * "semantic:goal:dates".
     */
    private fun fail(kind: String, what: String): BackupFault = BackupFault("semantic:$kind:$what")

    /**
     * Only an actual empty String counts; null or any non-string value gives false.
     */
    private fun empty(n: Any?): Boolean = n is String && n.isEmpty()

    /**
     * Gives null unless the value is a 10-character string that WireContract accepts as a date, so
     * LocalDate.parse only ever sees that format.
     */
    private fun day(n: Any?): LocalDate? {
        val s = jStr(n)?.takeIf { it.length == 10 && WireContract.formatOk("date", it) } ?: return null
        return LocalDate.parse(s)
    }

    // Numbers are stored as the hex form of their raw IEEE-754 bits.
    fun f64(n: Any?): Double? {
        // A non-string value gives null, but a string that is present and is empty, longer than 16
        // digits or holds a non-hex character throws instead.
        val s = jStr(n) ?: return null
        if (s.isEmpty() || s.length > 16) throw BackupFault("archive_invalid")
        for (c in s) {
            if (c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F') {
                throw BackupFault("archive_invalid")
            }
        }
        // parseUnsignedLong accepts values with the top bit set, so "bff0000000000000" decodes to
        // -1.0. Shorter strings are zero-extended on the left, so "1" is the smallest subnormal.
        return java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(s, 16))
    }

    /**
     * A missing or non-object value gives null, but an object whose "s" is not a signed integer
     * that fits a Long throws.
     */
    fun instant(n: Any?): BInstant? {
        val o = jObj(n) ?: return null
        val s = jStr(o["s"])
        // The regex limits the length to 19 digits, so toLongOrNull only fails for values outside
        // the Long range, such as "9999999999999999999", and those fall through to the throw.
        if (s != null && Regex("[+-]?[0-9]{1,19}").matches(s)) {
            s.toLongOrNull()?.let { xl ->
                return BInstant(xl, jInt(o["n"]))
            }
        }
        throw BackupFault("semantic:instant")
    }

    /**
     * Adds a reference only when the target is a string; absent or non-string targets add nothing.
     * want is a kind, "any", "file", or "kind@revision".
     */
    private fun ref(f: Facts, field: String, target: Any?, want: String) {
        val s = jStr(target)
        if (s != null) f.refs.add(Triple(field, s, want))
    }

    /**
     * A prefix longer than 64 characters never matches. For LargeText only its head is tested.
     */
    fun prefixed(n: Any?, prefix: String): Boolean {
        if (prefix.length <= 64) {
            val matches = when (n) {
                is String -> n.startsWith(prefix)
                is LargeText -> n.head.startsWith(prefix)
                else -> false
            }
            if (matches) return true
        }
        return false
    }

    /**
     * Maps a memory source id to the kind of record the text came from. Exact ids are checked
     * first; then any id starting with "comment.text|" counts as a comment; anything else gives
     * null.
     */
    private fun userSourceKind(id: Any?): String? {
        when (jStr(id)) {
            "note.title" -> return "note"
            "dayReview.draft" -> return "dayReview"
            "comment.text" -> return "comment"
            "note.text" -> return "note"
        }
        if (prefixed(id, "comment.text|")) return "comment"
        return null
    }

    /**
     * Keys whose values, wherever they occur inside core details, are decoded with f64 and must be
     * finite; coreObject applies this at every nesting depth.
     */
    private val FINITE = setOf(
        "meters",
        "calories",
        "protein",
        "fat",
        "carbs",
        "portionGrams",
        "grams",
        "gramsMin",
        "gramsMax",
        "latitude",
        "longitude",
        "altitude",
        "horizontal",
        "vertical",
        "energyFromFat",
        "biotin",
        "caffeine",
        "calcium",
        "chloride",
        "cholesterol",
        "chromium",
        "copper",
        "dietaryFiber",
        "folate",
        "folicAcid",
        "iodine",
        "iron",
        "magnesium",
        "manganese",
        "molybdenum",
        "monounsaturatedFat",
        "niacin",
        "pantothenicAcid",
        "phosphorus",
        "polyunsaturatedFat",
        "potassium",
        "riboflavin",
        "saturatedFat",
        "selenium",
        "sodium",
        "sugar",
        "thiamin",
        "transFat",
        "unsaturatedFat",
        "vitaminA",
        "vitaminB12",
        "vitaminB6",
        "vitaminC",
        "vitaminD",
        "vitaminE",
        "vitaminK",
        "zinc",
        "kcal",
        "min",
        "max",
        "value",
    )

    fun deliver(kind: String, n: Any?, path: String, f: Facts) {
        when (n) {
            is Map<*, *> -> for ((k, v) in n) {
                // Top-level keys are cast to String, so a non-string key at that level throws
                // ClassCastException.
                if (!path.isEmpty()) deliver(kind, v, "$path/$k", f) else deliver(kind, v, k as String, f)
            }
            is List<*> -> for (v in n) {
                item(kind, "$path/*", v, f)
                deliver(kind, v, "$path/*", f)
            }
            else -> {}
        }
    }

    fun item(kind: String, path: String, p: Any?, f: Facts) {
        // For core kinds every object anywhere under details goes to coreObject, which also
        // recurses into its own nested objects.
        if (kind in CORE && path.startsWith("details/")) {
            jObj(p)?.let { coreObject(it, f) }
            if (path == "details/route/points/*") {
                // Every route point counts toward routePoints, but only points whose "at" yields
                // an instant widen the min/max bounds, which start from sentinels in Facts.
                f.routePoints++
                instant(jObj(p)?.get("at"))?.let { t ->
                    if (t < f.routeMin) f.routeMin = t
                    if (t > f.routeMax) f.routeMax = t
                }
            }
            if (path == "details/meal/photos/*") ref(f, "details.meal.photos", jObj(p)?.get("file"), "file")
        }
        val o = jObj(p)
        when {
            kind == "coreAuthor" && path == "meal/photos/*" -> ref(f, "meal.photos", o?.get("file"), "file")
            kind == "coreAuthor" && path == "meal/estimates/*" && o != null -> {
                val req = jStr(o["requestId"])
                // An estimate is bad when its requestId is missing, repeats one already seen in
                // this Facts (add returns false), or its title is longer than 120 characters.
                if (req == null || !f.estimateIds.add(req) || (jStr(o["title"])?.length ?: 0) > 120) {
                    f.badEstimate = true
                }
            }
            kind == "coreAuthor" && path == "meal/estimates/*/items/*" -> if (o != null) {
                val name = jStr(o["name"])
                if (name == null || name.trim().isEmpty() || name.length > 120) f.badEstimate = true
                val values = HashMap<String, Double?>()
                // Each of these fields must be finite and non-negative when present; absent fields
                // stay null in values and skip every later bound.
                for (key in listOf("grams", "gramsMin", "gramsMax", "calories", "protein", "fat", "carbs")) {
                    val value = f64(o[key])
                    values[key] = value
                    // The raw sign bit also rejects -0.0.
                    if (value != null && (!value.isFinite() || value < 0.0 || value.toRawBits() < 0L)) f.negative = true
                }
                val grams = values["grams"]
                val gramsMin = values["gramsMin"]
                val gramsMax = values["gramsMax"]
                val calories = values["calories"]
                // Applies caps and ordering. For example, gramsMin 200 with grams 150 fails
                // gramsMin > grams, and calories 25000 fails the 20000 cap; either one sets
                // badEstimate.
                if (grams != null && grams > 5000.0 ||
                    gramsMin != null && gramsMin > 5000.0 ||
                    gramsMax != null && gramsMax > 5000.0 ||
                    calories != null && calories > 20000.0 ||
                    values["protein"] != null && values["protein"]!! > 2000.0 ||
                    values["fat"] != null && values["fat"]!! > 2000.0 ||
                    values["carbs"] != null && values["carbs"]!! > 2000.0 ||
                    gramsMin != null && grams != null && gramsMin > grams ||
                    grams != null && gramsMax != null && grams > gramsMax ||
                    gramsMin != null && gramsMax != null && gramsMin > gramsMax
                ) f.badEstimate = true
            }
            kind == "coreAuthor" && path == "meal/items/*" -> if (o != null) {
                for (v in o.values) {
                    val s = jStr(v)
                    // Only string values exactly 16 characters long are decoded as numbers here;
                    // other strings are skipped.
                    if (s != null && s.length == 16) f64(v)?.let { if (!it.isFinite() || it < 0.0) f.negative = true }
                }
            }
            kind == "note" && path == "photos/*" -> ref(f, "photos", p, "file")
            (kind == "memoryLinks" || kind == "memoryRevision") && path == "links/*" -> ref(f, "links.target", o?.get("target"), "memoryNote")
            kind == "savedReport" && path == "document/sources/*" -> {
                ref(f, "document.sources.target", o?.get("target"), "any")
                f.reportSources++
                val target = jStr(o?.get("target"))
                // The source must be a savedReport whose key is "entity:" plus its own target and
                // whose status is "resolved"; any other shape sets reportForeignSource, which body
                // rejects only for preparation reports.
                if (o == null || jStr(o["kind"]) != "savedReport" || target == null || jStr(o["key"]) != "entity:$target" || jStr(o["status"]) != "resolved") f.reportForeignSource = true
            }
            kind == "savedReport" && path == "document/slides/*" -> f.reportSlides++
            kind == "savedReport" && path == "document/clarifications/*" -> f.reportClarifications++
            kind == "session" && path == "apps/*" -> if (o != null) {
                // A missing app name counts as "", so two nameless apps register as a duplicate.
                if (!f.apps.add(jStr(o["app"]) ?: "")) f.duplicateApp = true
                // Each app adds activeMs × 1,000,000 + remainderNanos in BigInteger, so large
                // totals cannot overflow. For example, "1500" ms and 250 ns add 1,500,000,250.
                f.appNanos += BigInteger(jStr(o["activeMs"])!!).multiply(BigInteger.valueOf(1_000_000L)) +
                    BigInteger.valueOf((o["remainderNanos"]?.let { jInt(it) } ?: 0).toLong())
            }
            kind == "metric" && path == "points/*" -> point(p, f)
            kind == "settings" && path == "sources/*" -> if (o != null && jStr(o["origin"]) == "HEALTH_CONNECT") {
                // Only HEALTH_CONNECT rows are kept, in arrival order; body later turns them into
                // JSON text in SettingsFacts.
                f.settingsRows.add(linkedMapOf("package" to packageId(o["package"]), "device" to o["device"], "enabled" to jBool(o["enabled"])))
            }
        }
    }

    /**
     * Any object with a "start" key needs a valid start and end with end ≥ start. Valid pairs
     * widen childMin/childMax, which body compares with the record's own interval.
     */
    private fun coreObject(o: LinkedHashMap<String, Any?>, f: Facts) {
        if (o.containsKey("start")) {
            val start = instant(o["start"])
            val end = instant(o["end"])
            if (start == null || end == null || end < start) f.badChild = true else {
                f.hasChild = true
                if (start < f.childMin) f.childMin = start
                if (end > f.childMax) f.childMax = end
            }
        }
        // A planned goal is recognised by exactly these five keys. Each field must be non-null
        // exactly when the type uses it: "distanceAndDuration" needs meters and duration with
        // count and kcal null, while "steps" needs only count.
        if (o.size == 5 && listOf("type", "meters", "duration", "count", "kcal").all { it in o }) {
            val type = jStr(o["type"])
            val okMeters = type in setOf("distance", "distanceAndDuration")
            val okDuration = type in setOf("distanceAndDuration", "duration")
            val okCount = type in setOf("steps", "repetitions")
            val okKcal = type in setOf("totalCalories", "activeCalories")
            if ((o["meters"] != null) != okMeters || (o["duration"] != null) != okDuration || (o["count"] != null) != okCount || (o["kcal"] != null) != okKcal) f.badGoal = true
        }
        // For a planned target, power, speed, cadence and heartRate need both min and max;
        // "weight" needs only value; "rpe" needs only rpe. Every unused field must be null.
        if (o.size == 5 && listOf("type", "min", "max", "value", "rpe").all { it in o }) {
            val type = jStr(o["type"])
            val ranged = type in setOf("power", "speed", "cadence", "heartRate")
            if ((o["min"] != null) != ranged || (o["max"] != null) != ranged || (o["value"] != null) != (type == "weight") || (o["rpe"] != null) != (type == "rpe")) f.badTarget = true
        }
        for ((key, value) in o) {
            // Finiteness is checked per key, and the recursion reaches objects nested at any
            // depth.
            if (key in FINITE && value != null) f64(value)?.let { if (!it.isFinite()) f.nonFinite = true }
            jObj(value)?.let { coreObject(it, f) }
        }
    }

    /**
     * Counts the point and widens the component and time bounds that metric checks later; a point
     * without an instant sets nullAt instead.
     */
    private fun point(p: Any?, f: Facts) {
        f.points++
        val o = jObj(p)!!
        val component = jInt(o["component"])
        if (component > f.maxComponent) f.maxComponent = component
        instant(o["at"])?.let { t ->
            if (t < f.atMin) f.atMin = t
            if (t > f.atMax) f.atMax = t
        } ?: run { f.nullAt = true }
        val value = jObj(o["value"])!!
        // The value must be a one-key map whose key names the encoding, such as "bpm", "i64" or
        // "f64".
        if (value.size != 1) throw BackupFault("archive_invalid")
        val (k, v) = value.entries.single()
        f.encodings.add(k)
        val raw = jStr(v)!!
        if (k == "bpm" || k == "i64") {
            // Integer encodings need 1 to 19 digits that fit a Long; "bpm" also rejects any
            // leading minus, even "-0".
            if (!Regex("[+-]?[0-9]{1,19}").matches(raw) || raw.toLongOrNull() == null) f.badValue = true
        }
        if (k == "bpm" && raw.startsWith("-")) f.badValue = true
        // Here f64 throws on malformed hex; a well-formed NaN or infinity only sets badValue.
        if (k == "f64" && !f64(v)!!.isFinite()) f.badValue = true
    }

    @Throws(BackupFault::class)
    fun body(kind: String, id: String?, b: LinkedHashMap<String, Any?>, f: Facts) {
        when (kind) {
            "boundary" -> f.boundary = Facts.BoundaryFacts(
                jStr(b["day"])!!,
                instant(b["start"])!!,
                instant(b["end"])!!,
                jStr(b["zone"])!!,
                jInt(b["rule"]),
                jStr(b["mode"]),
            )
            "memoryNote", "memoryRevision" -> memory(kind, b, f)
            "profile" -> listOf("height", "weight").forEach { key ->
                f64(b[key])?.let { if (!it.isFinite()) throw fail(kind, "number") }
            }
            "goal" -> if (compareOrdinal(jStr(b["end"]), jStr(b["start"])) < 0) throw fail(kind, "dates")
            "savedReport" -> {
                // Both bounds must be valid dates with endDay not before startDay.
                val start = day(b["startDay"])
                val end = day(b["endDay"])
                if (start == null || end == null || end < start) throw fail(kind, "bounds")
                val previousLinked = b["previousTarget"] != null
                val previousIdle = empty(b["previousId"])
                // With a previousTarget the status must be "resolved". Without one, the status
                // must be "none" when previousId is empty and "unresolved" otherwise, and
                // previousDepth must be "0".
                if (previousLinked && jStr(b["previousStatus"]) != "resolved" ||
                    !previousLinked && (jStr(b["previousStatus"]) != (if (previousIdle) "none" else "unresolved") || jStr(b["previousDepth"]) != "0")
                ) {
                    throw fail(kind, "previous")
                }
                ref(f, "previousTarget", b["previousTarget"], "savedReport")
                val preparation = jStr(b["documentStatus"]) == "preparation"
                // documentStatus "preparation" and a sourceKey starting with "g9-preparation:"
                // must go together: either both hold or neither does.
                if (preparation != prefixed(b["sourceKey"], "g9-preparation:")) {
                    throw fail(kind, "preparation")
                }
                if (preparation) {
                    val idle = b["previousTarget"] == null &&
                        empty(b["previousId"]) &&
                        empty(b["planJson"]) &&
                        empty(b["resultHash"])
                    // A preparation report must have no previous link, an empty plan and hash, a
                    // state equal to an uppercased BackupPreparations status, no slides or
                    // clarifications, at most one source, and no source of the foreign shape.
                    if (!idle || BackupPreparations.STATUSES.none { it.uppercase() == jStr(b["state"]) } ||
                        f.reportSlides != 0 || f.reportClarifications != 0 || f.reportSources > 1 || f.reportForeignSource
                    ) {
                        throw fail(kind, "preparation")
                    }
                }
            }
            "reportClarification" -> {
                ref(f, "report", b["report"], "savedReport")
                ref(f, "source", b["source"], "savedReport")
                jObj(b["carried"])?.let {
                    ref(f, "carried", it["id"], "reportClarification@${jStr(it["rev"])}")
                }
                // Without carried, source must equal report; two missing values also count as
                // equal.
                if (b["carried"] == null && jStr(b["source"]) != jStr(b["report"])) throw fail(kind, "source")
            }
            "override" -> {
                ref(f, "target", b["target"], "any")
                val time = jObj(b["time"])
                // target is required here; the time bounds are optional and stay null when absent.
                f.override = Facts.OverrideFacts(jStr(b["target"])!!, time?.let { instant(it["start"]) }, time?.let { instant(it["end"]) })
            }
            "message" -> {
                // A reply needs a replyKey and must not name the message's own id.
                if (b["replyTo"] != null && (b["replyKey"] == null || jStr(b["replyTo"]) == id)) throw fail(kind, "reply")
                ref(f, "replyTo", b["replyTo"], "message")
            }
            "memoryLinks" -> ref(f, "note", b["note"], "memoryNote")
            "settings" -> {
                val zone = packageId(b["zone"])
                val rollover = jIntOrNull(b["rollover"])
                val rule = jInt(b["rule"])
                val group = b["groupSimilar"] as? Boolean
                val mode = jStr(b["sourceMode"])!!
                // Settings rows gathered by item for this record are turned into JSON text, so
                // item must have seen the sources list first.
                f.settings = Facts.SettingsFacts(zone, rollover, rule, group, mode, String(backupJsonText(f.settingsRows), Charsets.UTF_8))
            }
            "coreAuthor" -> {
                // The wanted target kind depends on the payload: exercise first, then meal,
                // otherwise "core".
                val kinds = if (b["exercise"] != null) "exercise" else if (b["meal"] != null) "meal" else "core"
                ref(f, "target", b["target"], kinds)
                f.authorTarget = jStr(b["target"])
                // authorTimed is set only when a start instant exists; authorEnd may still be
                // null.
                jObj(b["time"])?.let { time -> instant(time["start"])?.let { start ->
                    f.authorTimed = true
                    f.authorStart = start
                    f.authorEnd = instant(time["end"])
                } }
                // Only a present end earlier than the start is an interval fault; an absent end
                // skips the check.
                if (jObj(b["time"])?.let { instant(it["end"]) }?.let {
                        it < instant(jObj(b["time"])!!["start"])!!
                    } == true) {
                    throw fail(kind, "interval")
                }
                jObj(b["meal"])?.let { meal ->
                    for (key in listOf("calories", "protein", "fat", "carbs", "portionGrams")) {
                        f64(meal[key])?.let { if (!it.isFinite() || it < 0.0) throw fail(kind, "number") }
                    }
                }
                jObj(b["exercise"])?.let { exercise ->
                    for (key in listOf("meters", "calories")) {
                        f64(exercise[key])?.let { if (!it.isFinite() || it < 0.0) throw fail(kind, "number") }
                    }
                }
                // Flags set by item across the meal lists become faults only here, after the
                // top-level numeric checks.
                if (f.negative) throw fail(kind, "number")
                if (f.badEstimate) throw fail(kind, "estimate")
            }
            "session" -> {
                f.day = jStr(b["day"])
                val start = instant(b["start"])!!
                val end = instant(b["end"])!!
                val expected = BigInteger(jStr(b["activeMs"])!!).multiply(BigInteger.valueOf(1_000_000L)) +
                    BigInteger.valueOf((b["remainderNanos"]?.let { jInt(it) } ?: 0).toLong())
                // The session total must equal the summed app nanos, be non-negative, and not
                // exceed end.since(start). For example, activeMs "60000" with no remainder needs a
                // span of at least 60,000,000,000 ns.
                if (f.duplicateApp || f.appNanos != expected || expected.signum() < 0 || expected > end.since(start)) {
                    throw fail(kind, "totals")
                }
            }
            "note", "comment" -> {
                // Exactly one of text and original must be present.
                if ((b["text"] == null) == (b["original"] == null)) throw fail(kind, "text_original")
                ref(f, "original", b["original"], "file")
                if (kind == "comment") {
                    ref(f, "parent", b["parent"], "any")
                    f.commentParent = jStr(b["parent"])
                } else {
                    f.day = jStr(b["day"])
                }
                // A note's end must be strictly after its at instant.
                if (kind == "note" && b["end"] != null && instant(b["end"])!! <= instant(b["at"])!!) throw fail(kind, "note_end")
            }
        }
        // Shared rules for core kinds, run after any kind-specific branch above.
        if (kind in CORE) {
            val start = instant(b["start"])!!
            val end = instant(b["end"])
            f.start = start
            f.end = end
            f.health = jStr(b["origin"]) == "HEALTH_CONNECT"
            f.pkg = packageId(b["package"])
            f.device = jStr(b["device"])
            if (end != null && end < start) throw fail(kind, "interval")
            // Only meal and calendar records may leave end open.
            if (kind != "meal" && kind != "calendar" && end == null) throw fail(kind, "end")
            // sourceVersion may be -1 or above; sourceRevision must be 0 or above.
            if (jStr(b["sourceVersion"])!!.toLong() < -1 || jStr(b["sourceRevision"])!!.toLong() < 0) throw fail(kind, "source_version")
            // item only saw list elements under details, so the details object and its map-nested
            // objects are checked here.
            jObj(b["details"])?.let { coreObject(it, f) }
            // Every child interval must lie inside the record; with an open end, children are
            // bounded only from below.
            if (f.badChild || f.hasChild && (f.childMin < start || end != null && f.childMax > end)) throw fail(kind, "child_interval")
            if (f.nonFinite) throw fail(kind, "number")
            if (f.badGoal) throw fail(kind, "planned_goal")
            if (f.badTarget) throw fail(kind, "planned_target")
            // A route that has points must be in state "data", and its timed points must fall
            // inside the record's interval.
            jObj(jObj(b["details"])?.get("route"))?.let { route ->
                if (jStr(route["state"]) != "data" && f.routePoints > 0) throw fail(kind, "route_state")
                if (f.routePoints > 0 && (f.routeMin < start || end != null && f.routeMax > end)) throw fail(kind, "route_interval")
            }
        }
    }

    // Null sorts before any string.
    private fun compareOrdinal(a: String?, b: String?): Int {
        if (a == null && b == null) return 0
        if (a == null) return -1
        if (b == null) return 1
        // String.compareTo compares UTF-16 code units, which orders equal-length zero-padded date
        // strings chronologically.
        return a.compareTo(b)
    }

    @Throws(BackupFault::class)
    private fun memory(kind: String, b: LinkedHashMap<String, Any?>, f: Facts) {
        // With no sourceTarget, the status must be "none" or "unresolved".
        if (b["sourceTarget"] == null && jStr(b["sourceStatus"]) !in setOf("none", "unresolved")) throw fail(kind, "source_status")
        // A context is allowed only with a target and a sourceId of exactly "comment.text", not
        // the "comment.text|" prefixed form.
        if (b["sourceContext"] != null && (b["sourceTarget"] == null || jStr(b["sourceId"]) != "comment.text")) throw fail(kind, "source_context")
        val field = if (b["sourceTarget"] != null) userSourceKind(b["sourceId"]) else null
        if (field != null) {
            // Revisions below 1 or non-numeric ones become null, which also marks the field as not
            // user-confirmed.
            val revision = jStr(b["sourceRevision"])?.toLongOrNull()?.takeIf { it >= 1 }
            f.userField = Facts.UserField(
                jStr(b["sourceTarget"])!!,
                field,
                jStr(b["sourceStatus"]) == "user" && revision != null,
                revision,
                b["sourceContext"] != null,
            )
            // The context is walked only for a comment source whose status is "user" and whose
            // revision is valid.
            if (field == "comment" && jStr(b["sourceStatus"]) == "user" && revision != null) {
                val context = jObj(b["sourceContext"])
                // The whole context is turned into JSON text before its parts are checked, and
                // that text goes into CommentFacts.
                val text = context?.let { String(backupJsonText(it), Charsets.UTF_8) }
                context?.let { value ->
                    val parent = jObj(value["parent"]) ?: throw fail(kind, "source_context")
                    ref(f, "sourceParent", parent["id"], "${jStr(parent["kind"])}@${jStr(parent["revision"])}")
                    jObj(value["author"])?.let { author ->
                        ref(f, "sourceAuthor", author["id"], "coreAuthor@${jStr(author["revision"])}")
                    }
                    jObj(value["window"])?.let { window ->
                        jObj(window["settings"])?.let { settings ->
                            ref(f, "sourceSettings", settings["id"], "settings@${jStr(settings["revision"])}")
                        }
                        (jArr(window["boundaries"]) ?: throw fail(kind, "source_context")).forEach {
                            val boundary = jObj(it) ?: throw fail(kind, "source_context")
                            if (boundary["id"] != null) {
                                ref(f, "sourceBoundary", boundary["id"], "boundary@${jStr(boundary["revision"])}")
                            }
                        }
                        (jArr(window["sleeps"]) ?: throw fail(kind, "source_context")).forEach {
                            val sleep = jObj(jObj(it)?.get("source")) ?: throw fail(kind, "source_context")
                            // "original" sources point at sleep records and "author" at
                            // coreAuthor; every other kind is treated as an override.
                            val sleepKind = when (jStr(sleep["kind"])) {
                                "original" -> "sleep"
                                "author" -> "coreAuthor"
                                else -> "override"
                            }
                            ref(f, "sourceSleep", sleep["id"], "$sleepKind@${jStr(sleep["revision"])}")
                            // Group members are always wanted as sleep records at their stated
                            // revision.
                            jArr(jObj(it)!!["group"])?.forEach { group ->
                                ref(f, "sourceSleepMember", jObj(group)!!["id"], "sleep@${jStr(jObj(group)!!["revision"])}")
                            }
                        }
                    }
                }
                f.comment = Facts.CommentFacts(
                    jStr(b["sourceTarget"])!!,
                    revision,
                    text,
                    jStr(b["day"])!!,
                )
            }
        } else {
            // Targets that map to no user field are referenced as messages.
            ref(f, "sourceTarget", b["sourceTarget"], "message")
        }
        if (kind == "memoryRevision") ref(f, "note", b["note"], "memoryNote")
    }

    @Throws(BackupFault::class)
    fun metric(c: WireContract, r: LinkedHashMap<String, Any?>, meta: LinkedHashMap<String, Any?>, f: Facts) {
        val type = jStr(meta["metric"])!!
        // spec.first is the required encoding, spec.second bounds the component index, and
        // spec.third allows "decimal" as an alternative.
        val spec = c.metrics[type] ?: throw fail("metric", "type")
        val start = instant(r["start"])!!
        val end = instant(r["end"])
        if (end != null && end < start) throw fail("metric", "time")
        val source = jStr(r["sourceVersion"])!!.toLong()
        // sourceVersion -1 is allowed only when the metadata's source origin is HEALTH_CONNECT.
        if (source < -1 || source == -1L && jStr(jObj(meta["source"])?.get("origin")) != "HEALTH_CONNECT") {
            throw fail("metric", "source_version")
        }
        // A single point goes through the same point checks as list points, so the cap below
        // counts both.
        jObj(r["single"])?.let { point(it, f) }
        if (f.points > 50_000) throw fail("metric", "points")
        // Components must be below spec.second; for example, 2 allows only components 0 and 1.
        if (f.maxComponent >= spec.second) throw fail("metric", "component")
        for (v in f.encodings) {
            if (v != spec.first && (v != "decimal" || !spec.third)) throw fail("metric", "encoding")
        }
        if (f.badValue) throw fail("metric", "value")
        // Untouched bounds keep their sentinel seconds and are skipped.
        if (f.points > 0 && (
                f.atMin.s != Long.MAX_VALUE && f.atMin < start ||
                    end != null && (f.atMax.s != Long.MIN_VALUE && f.atMax > end || f.nullAt && start > end)
            )
        ) {
            // For example, a record starting at 100 s with a point at 90 s has atMin < start and
            // fails here.
            throw fail("metric", "point_time")
        }
    }
}
