package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId

/**
 * Returns a flag and a map: the flag is false only when non-empty text fails to parse or does not
 * yield an object, and in that case the map is empty. Null or empty text counts as a valid empty
 * object, so a missing value compares like "{}".
 */
@Suppress("UNCHECKED_CAST")
private fun parseSmallJsonObj(raw: String?): Pair<Boolean, LinkedHashMap<String, Any?>> {
    if (raw.isNullOrEmpty()) return Pair(true, linkedMapOf())
    val obj = runCatching { jObj(parseJson(raw.toByteArray())) }.getOrNull()
        ?: return Pair(false, linkedMapOf())
    return Pair(true, obj)
}

/**
 * Only JNum values are read; a Boolean, String, missing or non-finite value falls back to the
 * default. For example, an absent hourHeight and a stored 96 both give 96.0, so they compare
 * equal.
 */
private fun jDoubleOrDefault(v: Any?, default: Double): Double {
    val value = (v as? JNum)?.text?.toDoubleOrNull() ?: return default
    return if (value.isFinite()) value else default
}

/**
 * Normalises a colour to six uppercase hex digits, keeping only the low 24 bits, so "#ff0000" and
 * "FF0000" match. Hex strings are parsed as base 16, but JNum text is parsed as decimal. Missing,
 * empty and zero all give "". Unparseable input gives "INVALID:" plus the raw text, so two bad
 * values match only when their text is identical.
 */
private fun jHexColor24(obj: Map<*, *>?, key: String): String {
    val raw = obj?.get(key) ?: return ""
    val value = when (raw) {
        is String -> if (raw.isEmpty()) 0L else (raw.removePrefix("#").toLongOrNull(16) ?: return "INVALID:$raw")
        is JNum -> raw.text.toLongOrNull() ?: return "INVALID:${raw.text}"
        else -> return "INVALID:$raw"
    }
    return if (value != 0L) "%06X".format(value and 0xFFFFFFL) else ""
}

/**
 * Top-level appearance keys that effectiveAppearanceEquals compares with defaults; any other key
 * must match exactly through jsonEquals.
 */
private val knownAppearanceKeys = setOf("version", "cardTextScale", "hourHeight", "sleepStages", "pulse", "stages", "categories")
private val knownPulseKeys = setOf("show", "points", "width", "opacity", "color")
/**
 * Stage keys whose values are compared as colours; other keys under "stages" are compared raw.
 */
private val knownStageKeys = setOf("0", "1", "4", "5", "6")
private val knownCategoryStyleKeys = setOf("accent", "fill", "text", "filled", "outline", "width")
/**
 * Fields that buildSettingsConflictRows never lists as rows; preferencesRaw is the one exception
 * and gets a key-level check first.
 */
private val mirrorRawFields = setOf("preferencesRaw", "sourceRaw", "calendarRaw", "namesRaw", "effectiveLanguage", "authored")

/**
 * Builds a category's style by layering its own entry over a shared kind default. A "calendar:…"
 * category starts from "kind:CALENDAR_PLAN", and "activity:running" starts from "kind:EXERCISE".
 * Null values are skipped, so they never erase an inherited value. For example, kind accent A plus
 * an own fill F gives {accent: A, fill: F}.
 */
private fun effectiveCategoryStyle(appearanceObj: LinkedHashMap<String, Any?>, cat: String): LinkedHashMap<String, Any?> {
    val cats = jObj(appearanceObj["categories"]) ?: linkedMapOf()
    val defaultKey = when {
        cat.startsWith("calendar:") -> "kind:CALENDAR_PLAN"
        cat == "activity:running" -> "kind:EXERCISE"
        else -> null
    }
    val merged = linkedMapOf<String, Any?>()
    defaultKey?.let { key ->
        jObj(cats[key])?.forEach { (k, v) -> if (v != null) merged[k] = v }
    }
    jObj(cats[cat])?.forEach { (k, v) -> if (v != null) merged[k] = v }
    return merged
}

/**
 * Calendar categories and their kind default are drawn dashed when no outline is set; everything
 * else is solid.
 */
private fun defaultCategoryOutline(cat: String): String {
    return if (cat.startsWith("calendar:") || cat == "kind:CALENDAR_PLAN") "DASHED" else "SOLID"
}

/**
 * Only the literal Boolean true counts as shown, so a missing flag, a null or the string "true"
 * all mean hidden.
 */
fun pulseShown(value: Any?): Boolean = value == true

/**
 * Decides whether two appearance JSON strings render identically, by filling each known field with
 * its default before comparing. Identical text short-circuits to true. Either side failing to
 * parse gives false.
 */
fun effectiveAppearanceEquals(aRaw: String?, bRaw: String?): Boolean {
    val a = aRaw.orEmpty()
    val b = bRaw.orEmpty()
    if (a == b) return true
    val aParsed = parseSmallJsonObj(a)
    val bParsed = parseSmallJsonObj(b)
    if (!aParsed.first || !bParsed.first) return false
    val ao = aParsed.second
    val bo = bParsed.second
    // A present but non-integer version counts as unsupported.
    if ((ao["version"]?.let { jIntOrNull(it) ?: -1 } ?: 1) != 1) return false
    if ((bo["version"]?.let { jIntOrNull(it) ?: -1 } ?: 1) != 1) return false
    (ao.keys + bo.keys).forEach { key ->
        if (key !in knownAppearanceKeys && !jsonEquals(ao[key], bo[key])) return false
    }
    // Known scalar fields are compared after their defaults are applied, so {} equals
    // {"cardTextScale":1.0,"sleepStages":true}.
    if (jDoubleOrDefault(ao["cardTextScale"], 1.0) != jDoubleOrDefault(bo["cardTextScale"], 1.0)) return false
    if (jDoubleOrDefault(ao["hourHeight"], 96.0) != jDoubleOrDefault(bo["hourHeight"], 96.0)) return false
    if ((ao["sleepStages"] as? Boolean ?: true) != (bo["sleepStages"] as? Boolean ?: true)) return false
    val apVal = ao["pulse"]
    val bpVal = bo["pulse"]
    // When pulse is not an object on one side, no defaults can be applied, so both values must
    // match exactly.
    if ((apVal != null && apVal !is Map<*, *>) || (bpVal != null && bpVal !is Map<*, *>)) {
        if (!jsonEquals(apVal, bpVal)) return false
    } else {
        val ap = jObj(apVal) ?: linkedMapOf()
        val bp = jObj(bpVal) ?: linkedMapOf()
        val pulseKeys = ap.keys + bp.keys
        for (key in pulseKeys) {
            if (key !in knownPulseKeys && !jsonEquals(ap[key], bp[key])) return false
        }
        // Pulse defaults are: shown false, points true, width 1.7, opacity 0.55, colour none.
        if (pulseShown(ap["show"]) != pulseShown(bp["show"])) return false
        if ((ap["points"] as? Boolean ?: true) != (bp["points"] as? Boolean ?: true)) return false
        if (jDoubleOrDefault(ap["width"], 1.7) != jDoubleOrDefault(bp["width"], 1.7)) return false
        if (jDoubleOrDefault(ap["opacity"], 0.55) != jDoubleOrDefault(bp["opacity"], 0.55)) return false
        if (jHexColor24(ap, "color") != jHexColor24(bp, "color")) return false
    }
    val asVal = ao["stages"]
    val bsVal = bo["stages"]
    if ((asVal != null && asVal !is Map<*, *>) || (bsVal != null && bsVal !is Map<*, *>)) {
        if (!jsonEquals(asVal, bsVal)) return false
    } else {
        val stagesA = jObj(asVal) ?: linkedMapOf()
        val stagesB = jObj(bsVal) ?: linkedMapOf()
        val stageKeys = stagesA.keys + stagesB.keys
        for (key in stageKeys) {
            if (key in knownStageKeys) {
                if (jHexColor24(stagesA, key) != jHexColor24(stagesB, key)) return false
            } else if (!jsonEquals(stagesA[key], stagesB[key])) return false
        }
    }
    val acVal = ao["categories"]
    val bcVal = bo["categories"]
    // A non-object "categories" value decides the whole result here, because it is the last
    // section checked.
    if ((acVal != null && acVal !is Map<*, *>) || (bcVal != null && bcVal !is Map<*, *>)) {
        return jsonEquals(acVal, bcVal)
    }
    val catsA = jObj(acVal) ?: linkedMapOf()
    val catsB = jObj(bcVal) ?: linkedMapOf()
    // Each category named on either side is compared, including the "kind:" default entries
    // themselves.
    for (cat in (catsA.keys + catsB.keys)) {
        val ariRaw = catsA[cat]
        val briRaw = catsB[cat]
        // An entry that is not an object on either side is compared raw and skips style
        // resolution.
        if ((ariRaw != null && ariRaw !is Map<*, *>) || (briRaw != null && briRaw !is Map<*, *>)) {
            if (!jsonEquals(ariRaw, briRaw)) return false
            continue
        }
        val regularA = jObj(ariRaw) ?: linkedMapOf()
        val regularB = jObj(briRaw) ?: linkedMapOf()
        val styleKeys = regularA.keys + regularB.keys
        for (key in styleKeys) {
            if (key !in knownCategoryStyleKeys && !jsonEquals(regularA[key], regularB[key])) return false
        }
        // Styles are compared after kind inheritance, so a category that repeats its kind's accent
        // equals one that leaves accent unset.
        val arStyle = effectiveCategoryStyle(ao, cat)
        val brStyle = effectiveCategoryStyle(bo, cat)
        if (jHexColor24(arStyle, "accent") != jHexColor24(brStyle, "accent")) return false
        if (jHexColor24(arStyle, "fill") != jHexColor24(brStyle, "fill")) return false
        if (jHexColor24(arStyle, "text") != jHexColor24(brStyle, "text")) return false
        // The remaining defaults are: filled true, outline from defaultCategoryOutline, width 1.5.
        if ((arStyle["filled"] as? Boolean ?: true) != (brStyle["filled"] as? Boolean ?: true)) return false
        val aOutline = jStr(arStyle["outline"]) ?: defaultCategoryOutline(cat)
        val bOutline = jStr(brStyle["outline"]) ?: defaultCategoryOutline(cat)
        if (aOutline != bOutline) return false
        if (jDoubleOrDefault(arStyle["width"], 1.5) != jDoubleOrDefault(brStyle["width"], 1.5)) return false
    }
    return true
}

/**
 * Compares two preferences JSON objects key by key. Only appearanceJson gets the default-aware
 * appearance comparison, and only when both sides are strings or absent. Every other key must be
 * equal as JSON.
 */
fun effectivePreferencesRawEquals(aRaw: String?, bRaw: String?): Boolean {
    val a = aRaw.orEmpty()
    val b = bRaw.orEmpty()
    if (a == b) return true
    val aParsed = parseSmallJsonObj(a)
    val bParsed = parseSmallJsonObj(b)
    if (!aParsed.first || !bParsed.first) return false
    val ao = aParsed.second
    val bo = bParsed.second
    for (key in (ao.keys + bo.keys)) {
        if (key == "appearanceJson") {
            val av = ao[key]
            val bv = bo[key]
            if ((av != null && av !is String) || (bv != null && bv !is String)) {
                if (!jsonEquals(av, bv)) return false
            } else if (!effectiveAppearanceEquals(av as? String, bv as? String)) return false
        } else if (!jsonEquals(ao[key], bo[key])) return false
    }
    return true
}

/**
 * Routes each settings field to the comparison that fits it. "appearance" and "preferencesRaw" get
 * their semantic comparisons, but only when neither value is a non-string; everything else uses
 * jsonEquals.
 */
fun effectiveSettingsFieldEquals(field: String, aVal: Any?, bVal: Any?): Boolean =
    when (field) {
        "appearance" -> {
            if ((aVal != null && aVal !is String) || (bVal != null && bVal !is String)) {
                jsonEquals(aVal, bVal)
            } else effectiveAppearanceEquals(aVal as? String, bVal as? String)
        }
        "preferencesRaw" -> {
            if ((aVal != null && aVal !is String) || (bVal != null && bVal !is String)) {
                jsonEquals(aVal, bVal)
            } else effectivePreferencesRawEquals(aVal as? String, bVal as? String)
        }
        else -> jsonEquals(aVal, bVal)
    }

/**
 * Compares every field named in either object, so a field missing on one side is compared as null.
 */
fun effectiveSettingsEquals(aObj: LinkedHashMap<String, Any?>, bObj: LinkedHashMap<String, Any?>): Boolean {
    for (field in (aObj.keys + bObj.keys)) {
        if (!effectiveSettingsFieldEquals(field, aObj[field], bObj[field])) return false
    }
    return true
}

/**
 * Compares one preferences subkey with the same rule effectivePreferencesRawEquals applies to each
 * key.
 */
private fun isPortableSubkeyEqual(key: String, aVal: Any?, bVal: Any?): Boolean =
    if (key == "appearanceJson" && (aVal == null || aVal is String) && (bVal == null || bVal is String))
        effectiveAppearanceEquals(aVal as? String, bVal as? String)
    else jsonEquals(aVal, bVal)

/**
 * Decides whether the fresh value already carries the draft's change to one field. For fields
 * other than preferencesRaw, draft and fresh must simply match. For preferencesRaw, only the
 * subkeys the draft changed from base are checked. For example, base {a:1,b:2}, draft {a:1,b:3}
 * and fresh {a:9,b:3} is satisfied, because only b changed and fresh agrees on it.
 */
private fun isModifiedFieldSatisfiedByFresh(field: String, baseVal: Any?, draftVal: Any?, freshVal: Any?): Boolean {
    if (field != "preferencesRaw") return effectiveSettingsFieldEquals(field, draftVal, freshVal)
    if ((baseVal != null && baseVal !is String) || (draftVal != null && draftVal !is String) || (freshVal != null && freshVal !is String)) {
        return jsonEquals(draftVal, freshVal)
    }
    val baseParsed = parseSmallJsonObj(baseVal as? String)
    val draftParsed = parseSmallJsonObj(draftVal as? String)
    val freshParsed = parseSmallJsonObj(freshVal as? String)
    if (!baseParsed.first || !draftParsed.first || !freshParsed.first) {
        // Unparseable values fall back to a raw comparison.
        return (draftVal as? String).orEmpty() == (freshVal as? String).orEmpty()
    }
    val baseObj = baseParsed.second
    val draftObj = draftParsed.second
    val freshObj = freshParsed.second
    val changed = (baseObj.keys + draftObj.keys).filter { key -> !isPortableSubkeyEqual(key, baseObj[key], draftObj[key]) }
    // No changed subkey means the field-level difference cannot be attributed to any key, so the
    // field is not reported as satisfied.
    if (changed.isEmpty()) return false
    // Only the subkeys the draft changed from base have to match fresh.
    return changed.all { key -> isPortableSubkeyEqual(key, draftObj[key], freshObj[key]) }
}

/**
 * Reports whether a local draft no longer needs to be kept because the fresh copy already reflects
 * it. A conflict, retired or blocked status, or pending or invalid text input, rules convergence
 * out. Fields changed only on the fresh side are ignored; each field the draft changed from base
 * must be satisfied by fresh.
 */
fun isSettingsDraftConvergedWithFresh(
    baseObj: LinkedHashMap<String, Any?>,
    valuesObj: LinkedHashMap<String, Any?>,
    textsJson: String,
    freshObj: LinkedHashMap<String, Any?>,
    freshStatus: String = "synced",
): Boolean {
    if (freshStatus == "conflict" || freshStatus == "retired" || freshStatus == "blocked") return false
    if (hasPendingOrInvalidSettingsText(valuesObj, textsJson)) return false
    val changed = (baseObj.keys + valuesObj.keys).filter { field ->
        !effectiveSettingsFieldEquals(field, baseObj[field], valuesObj[field])
    }
    // A draft with no effective changes is converged, whatever fresh holds.
    if (changed.isEmpty()) return true
    return changed.all { field ->
        isModifiedFieldSatisfiedByFresh(field, baseObj[field], valuesObj[field], freshObj[field])
    }
}

/**
 * Formats when a day-boundary rule takes effect. The input can be a map with "s" seconds, "n"
 * nanos and "day", a JSON string of such a map, or another object whose toString is JSON. Seconds
 * take precedence over day. Anything unreadable gives the "initial context" fallback.
 */
fun formatEffectiveRuleStart(effectiveNode: Any?, zoneId: String?, english: Boolean = false): String {
    val fallback = if (english) "from initial context" else "с исходного контекста"
    // The class-name check recognises the org.json null sentinel without needing a dependency on
    // that library.
    if (effectiveNode == null || effectiveNode.javaClass.name == "org.json.JSONObject\$Null") return fallback
    var seconds: Long? = null
    var nanos = 0L
    var day: String? = null
    when (effectiveNode) {
        is Map<*, *> -> {
            // Seconds may arrive as a string, a JNum or a number; unparseable text leaves seconds
            // null, and the day is used instead.
            seconds = when (val s = effectiveNode["s"]) {
                is String -> s.toLongOrNull(); is JNum -> s.text.toLongOrNull(); is Number -> s.toLong(); else -> null
            }
            nanos = when (val n = effectiveNode["n"]) {
                is JNum -> n.text.toLongOrNull() ?: 0L; is Number -> n.toLong(); is String -> n.toLongOrNull() ?: 0L; else -> 0L
            }
            day = (effectiveNode["day"] as? String)?.takeIf { it.isNotEmpty() }
        }
        is String -> {
            val trimmed = effectiveNode.trim()
            if (trimmed.isEmpty() || trimmed == "null") return fallback
            // The string is parsed as an object and fed back through the map branch; a string that
            // is not an object falls back.
            val number: Any? = runCatching { jObj(parseJson(trimmed.toByteArray())) }.getOrNull()?.let { it }
            return if (number != null) formatEffectiveRuleStart(number, zoneId, english) else fallback
        }
        else -> {
            // If the object cannot be parsed, control falls through with seconds and day unset, so
            // the fallback is returned.
            runCatching { jObj(parseJson(effectiveNode.toString().toByteArray())) }.getOrNull()?.let { return formatEffectiveRuleStart(it, zoneId, english) }
        }
    }
    return seconds?.let {
        // A blank or missing zone uses the device's default zone.
        val zid = zoneId?.takeIf { z -> z.isNotBlank() } ?: ZoneId.systemDefault().id
        val (date, time) = HumanDates.dateTimeShort(Instant.ofEpochSecond(it, nanos), zid, english)
        if (english) "from $date, $time" else "с $date, $time"
    } ?: day?.let { "${if (english) "from " else "с "}${HumanDates.shortDate(it, english)}" }
    ?: fallback
}

/**
 * Turns one stored settings field into short display text in English or Russian. Known enum values
 * get labels, lists are joined with commas, and missing values show "—" or "None". Unknown keys
 * show raw text capped at 120 characters.
 */
private fun humanizeSettingsFieldValue(obj: LinkedHashMap<String, Any?>, key: String, english: Boolean): String = when (key) {
    "theme" -> when (obj[key] as? String) {
        "LIGHT" -> if (english) "Light" else "Светлая"
        "DARK" -> if (english) "Dark" else "Тёмная"
        "SYSTEM" -> if (english) "System" else "По системе"
        else -> if (english) "Unknown" else "Не указана"
    }
    "language" -> when (val v = obj[key]) {
        "" -> if (english) "System" else "Системный"
        "en" -> "English"
        "ru" -> if (english) "Russian" else "Русский"
        else -> v as? String ?: "—"
    }
    "sourceMode" -> when (obj[key] as? String) {
        "all" -> if (english) "All sources" else "Все источники"
        "selected" -> if (english) "Selected only" else "Только выбранные"
        "overrides" -> if (english) "Custom overrides" else "Выборочно"
        else -> if (english) "Unknown" else "Не выбран"
    }
    "calendarMode" -> when (obj[key] as? String) {
        "ALL" -> if (english) "All calendars" else "Все календари"
        "SELECTED" -> if (english) "Selected calendars" else "Выбранные календари"
        else -> if (english) "Unknown" else "Не выбран"
    }
    "sources" -> {
        val arr = jArr(obj[key]) ?: emptyList()
        // Each source is shown as package plus "+" or "−"; a missing enabled flag counts as
        // enabled.
        if (arr.isEmpty()) (if (english) "None" else "Пусто")
        else arr.mapNotNull { jObj(it) }.joinToString(", ") { o -> "${o["package"] as? String ?: "?"} (${if (o["enabled"] as? Boolean ?: true) "+" else "−"})" }
    }
    "names" -> {
        val arr = jArr(obj[key]) ?: emptyList()
        arr.mapNotNull { jObj(it) }.takeIf { it.isNotEmpty() }?.joinToString(", ") { "${it["device"]}: ${it["name"]}" }
            ?: if (english) "None" else "Пусто"
    }
    "calendarIds" -> {
        val arr = jArr(obj[key]) ?: emptyList()
        arr.mapNotNull { it as? String }.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: if (english) "None" else "Пусто"
    }
    "groupSimilar" -> when (obj[key] as? Boolean) { true -> if (english) "Enabled" else "Включена"; false -> if (english) "Disabled" else "Выключена"; null -> "—" }
    "threshold" -> (obj[key] as? JNum)?.text?.plus(if (english) " sec" else " сек") ?: "—"
    "rule" -> {
        // The rule number is paired with the start date, read from the same object's "effective"
        // and "zone" fields.
        val num = (obj[key] as? JNum)?.text ?: "—"
        val effective = obj["effective"]
        val zone = obj["zone"] as? String
        val start = formatEffectiveRuleStart(effective, zone, english)
        if (english) "Rule $num ($start)" else "Правило $num ($start)"
    }
    "appearance" -> {
        // Unparseable appearance JSON yields an empty map, so the summary shows the defaults.
        // Values are truncated, so a scale of 1.255 shows as 125%.
        val mapPair = parseSmallJsonObj(obj[key] as? String)
        val map = mapPair.second
        val scale = (jDoubleOrDefault(map["cardTextScale"], 1.0) * 100).toInt()
        val hour = jDoubleOrDefault(map["hourHeight"], 96.0).toInt()
        val sleepStages = map["sleepStages"] as? Boolean ?: true
        val catsCount = jObj(map["categories"])?.size ?: 0
        if (english) "Text $scale%, hour $hour dp, stages ${if (sleepStages) "on" else "off"}, custom categories: $catsCount"
        else "Текст $scale%, час $hour dp, стадии ${if (sleepStages) "вкл" else "выкл"}, категорий: $catsCount"
    }
    "effective" -> formatEffectiveRuleStart(obj[key], obj["zone"] as? String, english)
    "zone" -> (obj[key] as? String)?.takeIf { it.isNotBlank() } ?: "—"
    "rollover" -> (obj[key] as? JNum)?.text?.plus(":00") ?: "—"
    else -> {
        val value = obj[key]
        when (value) {
            null -> "—"
            is String -> value.take(120)
            is JNum -> value.text
            is Boolean -> value.toString()
            else -> runCatching { String(backupCanonical(value), Charsets.UTF_8).take(120) }.getOrElse { value.toString().take(120) }
        }
    }
}

/**
 * Unknown keys are labelled with the key itself.
 */
private fun settingsFieldLabel(key: String, english: Boolean): String = when (key) {
    "theme" -> if (english) "Theme" else "Тема оформления"
    "language" -> if (english) "Interface language" else "Язык интерфейса"
    "sourceMode" -> if (english) "Health Connect mode" else "Режим источников здоровья"
    "calendarMode" -> if (english) "Calendar mode" else "Режим календарей"
    "sources" -> if (english) "Health Connect sources" else "Источники здоровья"
    "names" -> if (english) "Computer names" else "Имена компьютеров"
    "calendarIds" -> if (english) "Selected calendars" else "Выбранные календари"
    "preferencesRaw" -> if (english) "Additional portable settings" else "Дополнительные переносимые параметры"
    "appearance" -> if (english) "Timeline appearance" else "Оформление ленты"
    "effective" -> if (english) "Rule effective start" else "Начало действия правила"
    "rule" -> if (english) "Day boundary rule" else "Правило границ суток"
    "rollover" -> if (english) "Day rollover hour" else "Час перехода суток"
    "zone" -> if (english) "Time zone" else "Часовой пояс"
    "threshold" -> if (english) "App usage threshold" else "Порог экранного времени"
    "groupSimilar" -> if (english) "Group similar entries" else "Группировка записей"
    else -> key
}

/**
 * Lists the settings fields where local and remote disagree, in SettingsStore.fields order, each
 * row holding the remote text before the local text. Unparseable input is treated as an empty
 * object.
 */
fun buildSettingsConflictRows(baseJson: String, localJson: String, remoteJson: String, english: Boolean = false): List<SettingsConflictRow> {
    val base = runCatching { jObj(parseJson(baseJson.toByteArray())) }.getOrNull() ?: linkedMapOf()
    val local = runCatching { jObj(parseJson(localJson.toByteArray())) }.getOrNull() ?: linkedMapOf()
    val remote = runCatching { jObj(parseJson(remoteJson.toByteArray())) }.getOrNull() ?: linkedMapOf()
    val rows = mutableListOf<SettingsConflictRow>()
    // True only when the rule is effectively the same in base, local and remote.
    val canonicalRuleAlias = effectiveSettingsFieldEquals("rule", base["rule"], remote["rule"]) &&
        effectiveSettingsFieldEquals("rule", local["rule"], remote["rule"])
    val hiddenImportedKeys = setOf("appearanceJson", "themeMode", "languageTag", "effectiveLanguageTag", "timeZoneId")
    for (field in SettingsStore.fields) {
        // A field is skipped only when both base and local equal remote.
        if (effectiveSettingsFieldEquals(field, base[field], remote[field]) &&
            effectiveSettingsFieldEquals(field, local[field], remote[field])
        ) continue
        // When the rule differs, its row already shows the effective start.
        if (field == "effective" && !canonicalRuleAlias) continue
        // Of the mirror fields, only preferencesRaw can produce a row.
        if (field in mirrorRawFields) {
            if (field != "preferencesRaw") continue
            val localPreferences = parseSmallJsonObj(local[field] as? String).second
            val remotePreferences = parseSmallJsonObj(remote[field] as? String).second
            val possibleKeys = localPreferences.keys + remotePreferences.keys
            // Skip the row when only hidden mirror keys differ.
            if (possibleKeys.isEmpty() || possibleKeys.all { it in hiddenImportedKeys || jsonEquals(localPreferences[it], remotePreferences[it]) })
                continue
        }
        rows.add(
            SettingsConflictRow(
                field,
                settingsFieldLabel(field, english),
                humanizeSettingsFieldValue(remote, field, english),
                humanizeSettingsFieldValue(local, field, english)
            )
        )
    }
    return rows
}

/**
 * Decides whether the exact-input editors should open. Unparseable texts or values force them
 * open. Texts with none of the given keys keep them closed. A draft of those keys that fails
 * validation opens them; otherwise they open only if pending or invalid text remains among those
 * keys.
 */
fun shouldAutoExpandExactInputs(valuesJson: String, textsJson: String, keys: Set<String>): Boolean {
    val texts = runCatching { jObj(parseJson(textsJson.toByteArray())) }.getOrNull() ?: return true
    if (texts.keys.none { it in keys }) return false
    val criticalDraft = keys.filter { key -> texts.containsKey(key) }.associateWithTo(LinkedHashMap<String, Any?>()) { key -> texts[key] }
    if (criticalDraft.isNotEmpty() && runCatching { validateSettingsTextDraftMap(criticalDraft) }.isFailure) return true
    val values = runCatching { jObj(parseJson(valuesJson.toByteArray())) }.getOrNull() ?: return true
    return hasPendingOrInvalidSettingsTextSubset(values, criticalDraft)
}
