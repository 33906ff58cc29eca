/*
 * Decides whether a settings editor still holds unsaved work, and which draft to restore when the
 * screen reopens. A saved draft is JSON holding base, values, texts, section, rev and gen entries;
 * base and values are themselves JSON strings of the settings body. Each text draft maps a field
 * key to the raw text typed in; the draft is first validated, then compared with the text that
 * field would show for the saved values. That comparison rebuilds the display text from the
 * appearance JSON nested inside the values.
 */
package app.ralrevel.preview

import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal inline fun <T> Result<T>.onRealFailure(action: (Throwable) -> Unit): Result<T> {
    onFailure {
        // Cancellation is rethrown so coroutine cancellation still propagates; only other failures
        // reach action, and the same Result is returned for chaining.
        if (it is CancellationException) throw it
        action(it)
    }
    return this
}

internal fun shouldRefreshLocalSyncStatus(currentStatus: String, workerLocked: Boolean): Boolean {
    // A locked worker always blocks a refresh, whatever the status; otherwise only the listed
    // exact status or prefixes allow one.
    if (workerLocked) return false
    return currentStatus == "Офлайн-копия · preview" ||
        currentStatus.startsWith("Готово") ||
        currentStatus.startsWith("Отправка:") ||
        currentStatus.startsWith("Фотографии догружаются:") ||
        currentStatus.startsWith("Требуется решение:") ||
        currentStatus.startsWith("Офлайн-копия загружена")
}

internal fun validateSettingsTextDraftMap(texts: Map<String, Any?>) {
    // The first bad entry throws and stops the walk, so callers learn only that some draft is
    // invalid.
    texts.forEach { (path, value) ->
        val text = (value as? String)
            ?: throw IllegalArgumentException("Проверьте значение: $path")
        if (path.startsWith("color:") ||
            listOf(":accent", ":fill", ":text").any(path::endsWith)
        ) {
            // matches needs the whole text to be six hex digits, so "12abEF" passes while
            // "#12abef" or "12abe" fail.
            require(text.isEmpty() || Regex("[0-9a-fA-F]{6}").matches(text)) {
                ru("Введите цвет из 6 знаков HEX или очистите поле")
            }
        }
        val range = when {
            path.endsWith(":width") || path == "Толщина пульса (0.5–4)" ->
                0.5..4.0
            path == "Текст карточек, % (80–160)" -> 80.0..160.0
            path == "Высота часа, dp (48–192)" -> 48.0..192.0
            path == "Непрозрачность пульса, % (5–100)" -> 5.0..100.0
            else -> null
        }
        if (range != null) {
            val number = text.toDoubleOrNull()
            require(number != null && number.isFinite() && number in range) {
                "Проверьте значение: $path"
            }
        }
    }
}

// True when any text draft is invalid or differs from the value currently
// shown for its field.
internal fun hasPendingOrInvalidSettingsTextSubset(
    valuesObj: LinkedHashMap<String, Any?>,
    textsObj: LinkedHashMap<String, Any?>,
): Boolean {
    if (textsObj.isEmpty()) return false
    // Invalid drafts count as pending before any comparison, so they are never reported as saved.
    if (runCatching { validateSettingsTextDraftMap(textsObj) }.isFailure) return true
    val parsed = parseAppearanceObj(valuesObj)
    return textsObj.any { (path, rawValue) ->
        val value = (rawValue as? String) ?: return@any true
        // Unknown fields and mismatching values both count as pending.
        val current = formattedSettingsTextValueMap(valuesObj, parsed, path)
        // Widths compare as numbers, so "2" and "2.0" both match a saved 2.0.
        val width = path.endsWith(":width") || path == "Толщина пульса (0.5–4)"
        // A width draft that does not parse gives null, which differs from any saved width, so it
        // counts as pending.
        current == null || if (width) value.toFloatOrNull() != current.toFloatOrNull() else value != current
    }
}

internal fun hasPendingOrInvalidSettingsText(valuesObj: LinkedHashMap<String, Any?>, textsJson: String): Boolean {
    // Text drafts that are not a readable JSON object count as pending.
    val texts = runCatching { jObj(parseJson(textsJson.toByteArray())) }.getOrNull()
        ?: return true
    return hasPendingOrInvalidSettingsTextSubset(valuesObj, texts)
}

// Unsaved when the body differs from the base or a text draft is pending or
// invalid; unparsable input counts as unsaved.
internal fun hasUnsavedSettingsChanges(
    baseJson: String,
    valuesJson: String,
    textsJson: String,
): Boolean {
    val base = runCatching { jObj(parseJson(baseJson.toByteArray())) }.getOrNull() ?: return true
    val body = runCatching { jObj(parseJson(valuesJson.toByteArray())) }.getOrNull() ?: return true
    // Body differences are checked first; text drafts only matter when the bodies compare equal.
    if (!effectiveSettingsEquals(base, body)) return true
    return hasPendingOrInvalidSettingsText(body, textsJson)
}

internal fun hasUnsavedSettingsDraftRaw(rawDraftJson: String): Boolean {
    val draft = runCatching { jObj(parseJson(rawDraftJson.toByteArray())) }.getOrNull() ?: return true
    val base = jStr(draft["base"]).orEmpty()
    val values = jStr(draft["values"]).orEmpty()
    // An unreadable draft counts as unsaved, but a readable one missing base or values counts as
    // having nothing to save.
    if (base.isEmpty() || values.isEmpty()) return false
    return hasUnsavedSettingsChanges(base, values, jStr(draft["texts"]) ?: "{}")
}

private fun parseAppearanceObj(valuesObj: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?> {
    // Appearance is stored as a JSON string inside the values, so it is parsed a second time here.
    val raw = jStr(valuesObj["appearance"])
    if (raw.isNullOrEmpty()) return linkedMapOf()
    val parsed = runCatching { jObj(parseJson(raw.toByteArray())) }.getOrNull() ?: return linkedMapOf()
    // Only appearance version 1 is supported; any other declared version
    // falls back to an empty (default) appearance.
    val version = parsed["version"]?.let(::jIntOrNull)
    return if ("version" !in parsed || version == 1) parsed else linkedMapOf()
}

private fun numClamped(
    obj: LinkedHashMap<String, Any?>,
    key: String,
    fallback: Float,
    range: ClosedFloatingPointRange<Float>,
): Float {
    // A missing, non-numeric or unparsable value uses the fallback; for example hourHeight 300
    // clamps to 192 and NaN gives the fallback.
    val value = (obj[key] as? JNum)?.text?.toDoubleOrNull()?.toFloat() ?: fallback
    return if (value.isFinite()) value.coerceIn(range.start, range.endInclusive) else fallback
}

private fun hexColor24(obj: LinkedHashMap<String, Any?>?, key: String): String {
    val raw = obj?.get(key) ?: return ""
    val argb = when (raw) {
        is String -> runCatching { raw.removePrefix("#").toLong(16) }.getOrNull() ?: return ""
        is JNum -> raw.text?.toLongOrNull() ?: return ""
        else -> return ""
    }
    // A zero colour is shown as an empty field.
    if (argb == 0L) return ""
    // Only the low 24 bits are kept, dropping alpha: "#FF112233" gives "112233", and decimal
    // 16777215 gives "FFFFFF".
    return "%06X".format(argb and 0xFFFFFFL)
}

private fun categoryStyleMap(
    appearanceObj: LinkedHashMap<String, Any?>,
    cat: String,
): LinkedHashMap<String, Any?> {
    val categories = jObj(appearanceObj["categories"]) ?: linkedMapOf()
    val family = when {
        // Calendar categories inherit from the calendar-plan style and the running activity from
        // the exercise style; other categories have no family.
        cat.startsWith("calendar:") -> "kind:CALENDAR_PLAN"
        cat == "activity:running" -> "kind:EXERCISE"
        else -> null
    }
    // Family entries first, then the category's own non-null entries override them.
    return linkedMapOf<String, Any?>().apply {
        family?.let { key -> jObj(categories[key])?.forEach { (k, v) -> if (v != null) put(k, v) } }
        jObj(categories[cat])?.forEach { (k, v) -> if (v != null) put(k, v) }
    }
}

private fun scalarText(v: Any?): String = when (v) {
    null -> ""
    is String -> v
    is JNum -> v.text
    is Boolean -> v.toString()
    else -> v.toString()
}

/**
 * Returns the text a field shows for the saved values, with defaults and clamping applied, or null
 * for an unknown key; cardTextScale 1.25 shows as "125".
 */
private fun formattedSettingsTextValueMap(
    b: LinkedHashMap<String, Any?>,
    appearance: LinkedHashMap<String, Any?>,
    key: String,
): String? = when (key) {
    "Час перехода (0–12)" -> scalarText(b["rollover"])
    "Часовой пояс" -> scalarText(b["zone"])
    "Порог приложения, секунд (0–86400)" ->
        scalarText(b["threshold"])
    "Выбранные ID календарей через запятую" ->
        jArr(b["calendarIds"])
            ?.mapNotNull { it as? String }
            ?.joinToString(",")
            .orEmpty()
    "Текст карточек, % (80–160)" ->
        (numClamped(appearance, "cardTextScale", 1f, 0.80f..1.60f) * 100).toInt().toString()
    "Высота часа, dp (48–192)" ->
        numClamped(appearance, "hourHeight", 96f, 48f..192f).toInt().toString()
    "Толщина пульса (0.5–4)" ->
        numClamped(jObj(appearance["pulse"]) ?: linkedMapOf(), "width", 1.7f, 0.5f..4f).toString()
    "Непрозрачность пульса, % (5–100)" ->
        (numClamped(jObj(appearance["pulse"]) ?: linkedMapOf(), "opacity", 0.55f, 0.05f..1f) * 100)
            .toInt().toString()
    "color:pulse" -> hexColor24(jObj(appearance["pulse"]), "color")
    else -> when {
        key.startsWith("color:stage:") ->
            hexColor24(jObj(appearance["stages"]), key.removePrefix("color:stage:"))
        // Category widths default to 1.5, unlike the pulse width default of 1.7.
        key.endsWith(":width") ->
            numClamped(categoryStyleMap(appearance, key.removeSuffix(":width")), "width", 1.5f, 0.5f..4f).toString()
        else -> listOf(":accent", ":fill", ":text").firstNotNullOfOrNull { suffix ->
            if (!key.endsWith(suffix)) return@firstNotNullOfOrNull null
            // The field is the part after the last colon, so "calendar:work:fill" reads field
            // "fill" from category "calendar:work".
            val split = key.lastIndexOf(':')
            val category = key.substring(0, split)
            val field = key.substring(split + 1)
            hexColor24(categoryStyleMap(appearance, category), field)
        }
    }
}

internal fun resolveSettingsDraftRaw(
    freshBodyJson: String,
    initialRev: Long,
    initialGen: Long,
    savedJson: String?,
    freshStatus: String = "synced",
): ResolvedSettingsDraft {
    if (savedJson == null) {
        // With no saved draft the fresh body serves as both base and values, and the final flag is
        // false.
        return ResolvedSettingsDraft(freshBodyJson, freshBodyJson, initialRev, initialGen, "", "{}", false)
    }
    val draft = runCatching { jObj(parseJson(savedJson.toByteArray())) }.getOrNull()
        ?: return ResolvedSettingsDraft(freshBodyJson, freshBodyJson, initialRev, initialGen, "", "{}", true)
    val base = jStr(draft["base"]).orEmpty()
    val values = jStr(draft["values"]).orEmpty()
    val texts = jStr(draft["texts"]) ?: "{}"
    val section = jStr(draft["section"]).orEmpty()
    // A draft with nothing unsaved is dropped, but its section is kept.
    if (base.isEmpty() ||
        values.isEmpty() ||
        !hasUnsavedSettingsChanges(base, values, texts)
    ) {
        return ResolvedSettingsDraft(freshBodyJson, freshBodyJson, initialRev, initialGen, section, "{}", true)
    }
    val baseObj = runCatching { jObj(parseJson(base.toByteArray())) }.getOrNull()
    val valuesObj = runCatching { jObj(parseJson(values.toByteArray())) }.getOrNull()
    val freshObj = runCatching { jObj(parseJson(freshBodyJson.toByteArray())) }.getOrNull()
    // If the draft's changes already match the fresh body, the fresh body wins and the draft is
    // dropped.
    if (baseObj != null &&
        valuesObj != null &&
        freshObj != null &&
        isSettingsDraftConvergedWithFresh(
            baseObj,
            valuesObj,
            texts,
            freshObj,
            freshStatus,
        )
    ) {
        return ResolvedSettingsDraft(
            freshBodyJson,
            freshBodyJson,
            initialRev,
            initialGen,
            section,
            "{}",
            true,
        )
    }
    // A missing, null or unreadable rev falls back to the initial revision; gen below follows the
    // same rule.
    val draftRev = if (draft.containsKey("rev") && draft["rev"] != null) {
        runCatching { jLong(draft["rev"]) }.getOrDefault(initialRev)
    } else {
        initialRev
    }
    val draftGen = if (draft.containsKey("gen") && draft["gen"] != null) {
        runCatching { jLong(draft["gen"]) }.getOrDefault(initialGen)
    } else {
        initialGen
    }
    // Only here is the saved draft restored, with its own base, values and texts and the final
    // flag false.
    return ResolvedSettingsDraft(
        base,
        values,
        draftRev,
        draftGen,
        section,
        texts,
        false,
    )
}

internal fun resolveSettingsDraft(
    initial: SettingsEditor,
    savedJson: String?,
): ResolvedSettingsDraft = resolveSettingsDraftRaw(
    canonical(initial.body),
    initial.rev,
    initial.generation,
    savedJson,
    initial.status,
)

internal fun cleanDecimal(value: Double?, locale: Locale? = null): String? =
    value?.takeIf(Double::isFinite)?.let {
        // BigDecimal.valueOf goes through the shortest double text, so 2.50 gives "2.5", 1e20
        // gives plain digits with no exponent, and a German locale turns "2.5" into "2,5"; null or
        // non-finite input gives null.
        BigDecimal.valueOf(it).stripTrailingZeros().toPlainString().let { plain ->
            if (locale == null) plain else plain.replace(
                '.',
                DecimalFormatSymbols.getInstance(locale).decimalSeparator,
            )
        }
    }

// Fetch only while no availability is known and the current retry key has
// not been attempted yet.
internal fun shouldFetchGoogleAvailability(
    current: GoogleAvailability?,
    retryKey: Int,
    lastAttemptedKey: Int,
): Boolean = current == null && retryKey != lastAttemptedKey
