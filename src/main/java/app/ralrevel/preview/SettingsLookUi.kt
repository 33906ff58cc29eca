/*
 * Builds the Compose screens for the timeline's appearance settings: a catalogue page, an
 * hour-line editor, a pulse page and a per-category style editor. AppearancePage chooses one of
 * these from the `look` key: null shows the catalogue, and every other key opens that key's editor
 * through onLook. Each control changes settings JSON through the SettingsEdit it is given, either
 * on the whole appearance object or through changeHourLines and categoryChange for nested objects.
 * Sliders edit the JSON on every move and call edit.commit only when the drag ends, while
 * switches, chips and buttons commit straight away. Colours are stored as Long ARGB values with
 * full alpha and are shown as six-digit hex strings.
 */
package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pairs each style key with its display title in the chosen language. The list order is the order
 * of the rows in the catalogue, and the same list drives the title lookup in lookTitle.
 */
private fun lookCategories(english: Boolean): List<Pair<String, String>> = listOf(
    "kind:NOTE" to if (english) "Note" else "Заметка",
    "kind:MEAL" to if (english) "Meal" else "Еда",
    "kind:SLEEP" to if (english) "Sleep" else "Сон",
    "kind:EXERCISE" to if (english) "Workout" else "Тренировка",
    "kind:WEIGHT" to if (english) "Weight" else "Вес",
    "kind:HYDRATION" to if (english) "Water" else "Вода",
    "kind:APP_USAGE" to if (english) "Phone app" else "Приложение телефона",
    "kind:COMPUTER_ACTIVITY" to if (english) "Computer" else "Компьютер",
    "pulse" to if (english) "Pulse" else "Пульс",
    "activity:running" to if (english) "Running" else "Бег",
)

/**
 * Resolves a title from the look key. "hour-lines" and any "calendar:" key are matched before the
 * category table, and unknown keys fall back to the generic appearance title.
 */
fun lookTitle(look: String, english: Boolean): String = when {
    look == "hour-lines" -> if (english) "Hour lines" else "Границы часа"
    look.startsWith("calendar:") -> if (english) "Calendar" else "Календарь"
    else -> lookCategories(english).firstOrNull { it.first == look }?.second
        ?: if (english) "Appearance" else "Внешний вид"
}

/**
 * Maps a style key to its icon, drawn in the current content colour so a caller can tint it
 * through LocalContentColor. "kind:EXERCISE" and "activity:running" share the run icon. Calendar
 * keys and any unknown key fall through to the calendar icon.
 */
@Composable
private fun LookIcon(key: String, modifier: Modifier = Modifier.size(24.dp)) {
    val tint = LocalContentColor.current
    when (key) {
        "kind:NOTE" -> CategoryKindIcon("note", modifier, tint)
        "kind:MEAL" -> CategoryKindIcon("meal", modifier, tint)
        "kind:SLEEP" -> CategoryKindIcon("sleep", modifier, tint)
        "kind:EXERCISE", "activity:running" -> CategoryKindIcon("run", modifier, tint)
        "kind:WEIGHT" -> CategoryKindIcon("WEIGHT", modifier, tint)
        "kind:HYDRATION" -> CategoryKindIcon("HYDRATION", modifier, tint)
        "kind:APP_USAGE" -> Icon(Icons.Outlined.Smartphone, null, modifier = modifier)
        "kind:COMPUTER_ACTIVITY" -> Icon(Icons.Outlined.Computer, null, modifier = modifier)
        "pulse" -> Icon(Icons.Outlined.MonitorHeart, null, modifier = modifier)
        else -> Icon(Icons.Outlined.CalendarMonth, null, modifier = modifier)
    }
}

/**
 * Draws one catalogue entry as a clickable surfaceVariant card with the key's icon. The test tag
 * is built from the key, so a calendar row is tagged "appearance-calendar:<id>". A null
 * `supporting` leaves out the second line entirely, instead of showing an empty Text.
 */
@Composable
private fun LookRow(
    key: String,
    title: String,
    supporting: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    Surface(
        Modifier
            .fillMaxWidth()
            .testTag("appearance-$key")
            .clickable(enabled, role = Role.Button, onClick = onClick),
        shape,
        MaterialTheme.colorScheme.surfaceVariant,
    ) {
        ListItem(
            headlineContent = { Text(title) },
            supportingContent = supporting?.let { { Text(it) } },
            leadingContent = { LookIcon(key) },
            colors = ListItemDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )
    }
}

/** Sample timeline card painted with the category's style. */
@Composable
private fun LookPreview(key: String, title: String) {
    // The font scale comes from LocalPreviewPreferences, which AppearancePage provides. A preview
    // drawn outside that provider would therefore not use the page's preferences.
    val paint = entryPaint(key)
    val scale = LocalPreviewPreferences.current.scale
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 50.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .entrySurface(paint, 10.dp)
                .testTag("appearance-preview"),
        ) {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CompositionLocalProvider(LocalContentColor provides paint.accent) {
                        LookIcon(key, Modifier.size(14.dp))
                    }
                    Spacer(Modifier.width(4.dp))
                    Text(
                        title,
                        color = paint.text,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge.let {
                            // Scales only the font size, so at a scale of 1.2 a 14sp label becomes
                            // 16.8sp, while the padding and icon size stay fixed.
                            it.copy(fontSize = it.fontSize * scale, fontWeight = FontWeight.SemiBold)
                        },
                    )
                }
                // A fixed sample time that shows the caption colour and the time font.
                Text(
                    "09:15",
                    style = MaterialTheme.typography.labelSmall.let {
                        it.copy(fontSize = it.fontSize * scale, fontFamily = timeFont)
                    },
                    color = paint.caption,
                )
            }
        }
    }
}

/**
 * Routes the `look` key to an editor. The pulse page is built inline here, and all other keys,
 * including "calendar:" ones, go to CategoryEditor.
 */
@Composable
fun AppearancePage(
    graph: PreviewGraph,
    edit: SettingsEdit,
    preferences: PreviewPreferences,
    look: String?,
    onLook: (String?) -> Unit,
) {
    val english = english()
    // Editors are disabled while a save is busy or while the stored preferences are malformed.
    // Some catalogue controls check only busy, so they stay usable after a malformed load.
    val enabled = !edit.busy && !preferences.malformed
    // Provides the page's preferences so that LookPreview and other readers below scale text to
    // match them.
    CompositionLocalProvider(LocalPreviewPreferences provides preferences) {
        if (preferences.malformed) {
            Text(
                ru(
                    "Повреждённый оригинал сохранён дословно. Для показа используются безопасные значения. " +
                        "Редактирование требует явного сброса.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (look == null) {
            LookCatalogue(graph, edit, preferences, enabled, english, onLook)
        } else if (look == "hour-lines") {
            HourLinesEditor(edit, preferences, enabled)
        } else if (look == "pulse") {
            // Reuses the existing "pulse" object, or creates one, so setting "show" keeps any
            // other pulse keys such as "points".
            val onShowPulse: (Boolean) -> Unit = { value ->
                edit.appearance {
                    val pulse = it.optJSONObject("pulse") ?: JSONObject()
                    it.put("pulse", pulse.put("show", value))
                }
                edit.commit()
            }
            // The whole row is toggleable and the Switch gets a null callback. This means a tap
            // anywhere on the row flips the value once and is announced as a single switch.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("settings-pulse-show")
                    .toggleable(preferences.showPulse, enabled, Role.Switch, onValueChange = onShowPulse),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("Показывать пульс на ленте", "Show pulse on the timeline"), Modifier.weight(1f))
                Switch(preferences.showPulse, null, enabled = enabled)
            }
            Text(
                tr(
                    "Графики в подробностях сна и тренировок остаются. Измерения сохраняются.",
                    "Sleep and workout detail charts remain available. Measurements are kept.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            CheckRow(
                preferences.pulsePoints,
                tr("Точки пульса", "Pulse points"),
                Modifier.testTag("settings-pulse-points"),
                enabled,
            ) { value ->
                edit.appearance {
                    val pulse = it.optJSONObject("pulse") ?: JSONObject()
                    it.put("pulse", pulse.put("points", value))
                }
                edit.commit()
            }
            // Passes "pulse" as the section name so that the shared extras act on the pulse
            // settings.
            AppearanceExtras(edit.b, edit.values, edit.texts, enabled, !edit.busy, edit.appearance, "pulse", edit.commit)
        } else {
            CategoryEditor(edit, preferences, look, lookTitle(look, english), enabled)
        }
    }
}

@Composable
private fun LookCatalogue(
    graph: PreviewGraph,
    edit: SettingsEdit,
    preferences: PreviewPreferences,
    editLook: Boolean,
    english: Boolean,
    onLook: (String?) -> Unit,
) {
    // A missing theme reads as null, which is treated the same as "SYSTEM" below.
    val theme = edit.b.nullable("theme")
    // When the theme follows the system, the switch shows the current day/dark state from
    // LocalDayDark instead of a stored value.
    val dark = when (theme) {
        "DARK" -> true
        "LIGHT" -> false
        else -> LocalDayDark.current
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tr("Тёмная тема", "Dark theme"), Modifier.weight(1f))
        Switch(
            dark,
            { checked ->
                edit.safeEdit { portableOriginal(it.put("theme", if (checked) "DARK" else "LIGHT")) }
                edit.commit()
            },
            modifier = Modifier.testTag("appearance-dark"),
            enabled = !edit.busy,
        )
    }
    // Following the system means the theme is unset or is explicitly "SYSTEM". Choosing the radio
    // row always writes "SYSTEM".
    val following = theme == null || theme == "SYSTEM"
    RadioRow(
        following,
        tr("Как в системе", "System default"),
        Modifier.fillMaxWidth().testTag("appearance-system"),
        !edit.busy,
    ) {
        edit.safeEdit { portableOriginal(it.put("theme", "SYSTEM")) }
        edit.commit()
    }

    Text(tr("Лента", "Feed"), style = MaterialTheme.typography.titleLarge)
    OutlinedButton(
        { onLook("hour-lines") },
        Modifier.fillMaxWidth().testTag("appearance-hour-lines"),
        enabled = editLook,
    ) {
        Text(tr("Границы и цвета часа", "Hour edges and colours"))
    }
    // The zoom is shown relative to 96: an hourHeight of 48 reads as 50%, 96 as 100% and 192 as
    // 200%.
    val zoom = preferences.hourHeight / 96
    Text(
        tr("Высота часа · ", "Hour height · ") +
            "${(zoom * 100).roundToInt()}%",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        tr(
            "Меньше — больше событий на экране. Больше — свободнее между часами.",
            "Smaller — more events on the screen. Larger — more room between hours.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // With 11 steps over 48..192 the slider has 13 stops, 12 units apart. The stored value is
    // rounded and clamped to the same range.
    Slider(
        value = preferences.hourHeight,
        onValueChange = { value ->
            edit.appearance { it.put("hourHeight", value.roundToInt().coerceIn(48, 192)) }
        },
        modifier = Modifier.testTag("timeline-hour-height"),
        enabled = editLook,
        valueRange = 48f..192f,
        steps = 11,
        onValueChangeFinished = edit.commit,
    )
    Text(
        tr("Размер текста карточек", "Card text size"),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "${(preferences.scale * 100).roundToInt()}%",
        style = MaterialTheme.typography.bodySmall,
    )
    // With 7 steps over 0.8..1.6 there are 9 stops, 0.1 apart. The value is rounded to two
    // decimals before clamping, so 1.2499 is stored as 1.25.
    Slider(
        value = preferences.scale,
        onValueChange = { value ->
            edit.appearance {
                it.put("cardTextScale", ((value * 100).roundToInt() / 100.0).coerceIn(0.8, 1.6))
            }
        },
        modifier = Modifier.testTag("card-font-size"),
        enabled = editLook,
        valueRange = 0.8f..1.6f,
        steps = 7,
        onValueChangeFinished = edit.commit,
    )
    LookPreview("kind:NOTE", tr("Пример заметки", "Sample note"))
    Text(
        tr("Оформление категорий", "Category styles"),
        style = MaterialTheme.typography.titleMedium,
    )
    // Built-in category rows stay enabled whenever no save is busy. The category editor itself
    // still disables its controls when the preferences are malformed.
    lookCategories(english).forEach { (categoryKey, categoryTitle) ->
        LookRow(
            categoryKey,
            categoryTitle,
            null,
            !edit.busy,
        ) { onLook(categoryKey) }
    }
    // The calendar ids are re-read only when edit.values changes, and their order decides the
    // order of the rows below.
    val ids = remember(edit.values) {
        val array = edit.b.getJSONArray("calendarIds")
        (0 until array.length()).map { array.getString(it) }
    }
    // Reloads the calendar details on the IO dispatcher whenever the id list changes. Until they
    // load, or if loading throws, the list stays empty and rows show a generic title with no
    // account line.
    val calendars by produceState<List<SourceCalendar>>(emptyList(), ids) {
        value = runCatching { withContext(Dispatchers.IO) { graph.loadCalendars() } }
            .getOrDefault(emptyList())
    }
    if (ids.isNotEmpty()) {
        Text(tr("Календари", "Calendars"), style = MaterialTheme.typography.titleMedium)
        ids.forEach { id ->
            val calendar = calendars.firstOrNull { it.id == id }
            LookRow(
                "calendar:$id",
                calendar?.name ?: tr("Календарь", "Calendar"),
                calendar?.account,
                !edit.busy,
            ) { onLook("calendar:$id") }
        }
    } else {
        Text(
            tr(
                "Для оформления календарей сначала выберите их в разделе «Доступ к данным».",
                "To style calendars, first choose them in «Data access».",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    TextButton(
        {
            edit.safeEdit {
                // Replaces the whole appearance setting with a JSON string that holds only a
                // version of 1. This drops every category, hour-line and pulse override at once.
                portableOriginal(it.put("appearance", JSONObject().put("version", 1).toString()))
            }
            edit.commit()
        },
        Modifier.testTag("appearance-reset"),
        enabled = !edit.busy,
    ) {
        Text(tr("По умолчанию", "Reset to defaults"))
    }
}

@Composable
private fun HourLinesEditor(
    edit: SettingsEdit,
    preferences: PreviewPreferences,
    enabled: Boolean,
) {
    // Missing hour-line settings read as an empty object, so every value falls back to its
    // default.
    val lines = preferences.appearance.optJSONObject("hourLines") ?: JSONObject()
    // NaN or infinite stored widths become 1, and finite ones are clamped: 6.0 is shown as 4.0 and
    // 0.2 as 0.5.
    val width = lines.optDouble("width", 1.0).toFloat().takeIf { it.isFinite() }?.coerceIn(0.5f, 4f) ?: 1f
    val opacity = lines.optDouble("opacity", 0.1).toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0.1f
    // The preview lines draw with hourLineColor(), not with the local width and opacity values
    // read above.
    val (lineColor, lineWidth) = hourLineColor()

    Column(
        Modifier
            .fillMaxWidth()
            .height(72.dp)
            .testTag("hour-lines-preview"),
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        repeat(2) {
            HorizontalDivider(
                thickness = lineWidth.dp,
                color = lineColor,
            )
        }
    }
    // Shows the stored colour as six hex digits with alpha masked off. For example, 0xFFFF8800 is
    // shown as "FF8800", and a missing colour is shown as an empty string.
    PaletteSwatchesRow(
        tr("Цвет границы часа", "Hour line colour"),
        preferences.color(lines, "color")?.let {
            "%06X".format(it.toArgb() and 0x00ffffff)
        }.orEmpty(),
        enabled,
    ) { hex ->
        changeHourLines(edit) {
            // An empty hex string removes the colour. Otherwise alpha is forced to opaque, so
            // "FF8800" is stored as 0xFFFF8800.
            if (hex.isEmpty()) it.remove("color") else it.put("color", hex.toLong(16) or 0xff000000L)
        }
        edit.commit()
    }
    Text(
        tr("Толщина · ", "Width · ") + String.format(Locale.ROOT, "%.1f", width) + " dp",
        style = MaterialTheme.typography.titleSmall,
    )
    // With 6 steps over 0.5..4 there are 8 stops, 0.5 apart. The stored value is rounded to one
    // decimal and clamped.
    Slider(
        width,
        { value -> changeHourLines(edit) { it.put("width", ((value * 10).roundToInt() / 10.0).coerceIn(0.5, 4.0)) } },
        enabled = enabled,
        valueRange = 0.5f..4f,
        steps = 6,
        onValueChangeFinished = edit.commit,
    )
    // The UI shows transparency, which is 1 − opacity. The default opacity of 0.1 is therefore
    // shown as 90%.
    Text(
        tr(
            "Прозрачность · ",
            "Transparency · ",
        ) + "${((1f - opacity) * 100).roundToInt()}%",
        style = MaterialTheme.typography.titleSmall,
    )
    // With 19 steps over 0..1 there are 21 stops, 0.05 apart. A transparency of 0.75 is converted
    // back and stored as an opacity of 0.25.
    Slider(
        1f - opacity,
        { value ->
            changeHourLines(edit) {
                it.put("opacity", (((1f - value) * 100).roundToInt() / 100.0).coerceIn(0.0, 1.0))
            }
        },
        enabled = enabled,
        valueRange = 0f..1f,
        steps = 19,
        onValueChangeFinished = edit.commit,
    )
    TextButton(
        {
            // Removes the whole hourLines object, so width, opacity and colour all return to their
            // defaults together.
            edit.appearance { it.remove("hourLines") }
            edit.commit()
        },
        enabled = enabled,
    ) { Text(tr("По умолчанию", "Defaults")) }
}

/** Updates the nested hour-line object inside the appearance settings. */
private fun changeHourLines(edit: SettingsEdit, change: (JSONObject) -> Unit) = edit.appearance { root ->
    val lines = root.optJSONObject("hourLines") ?: JSONObject()
    // The change is applied to the nested object, and that object is always put back. This
    // attaches a newly created object when none existed before.
    change(lines)
    root.put("hourLines", lines)
}

@Composable
private fun CategoryEditor(
    edit: SettingsEdit,
    preferences: PreviewPreferences,
    category: String,
    title: String,
    enabled: Boolean,
) {
    // The text draft is written under "<category>:<field>" keys, the same keys the exact-value
    // text fields use. This keeps the slider and palette edits in step with those fields.
    val draft = LocalSettingsTextDraft.current
    val style = preferences.category(category)
    val isCalendar = category.startsWith("calendar:")
    // Calendar previews use a plan sample. Other previews lowercase the first letter of the title,
    // so "Sleep" becomes "Sample: sleep".
    LookPreview(
        category,
        if (isCalendar) {
            tr("Пример плана", "Sample plan")
        } else {
            tr("Пример: ", "Sample: ") + title.replaceFirstChar { it.lowercase() }
        },
    )

    // Writes the draft first, then stores the colour: an empty string removes the key, and
    // otherwise the colour is stored with opaque alpha. The change is committed straight away.
    fun setColour(key: String, hex: String) {
        draft.write("$category:$key", hex)
        categoryChange(edit, category) {
            if (hex.isEmpty()) it.remove(key) else it.put(key, hex.toLong(16) or 0xff000000L)
        }
        edit.commit()
    }
    // Keyed per section so each palette keeps its own state.
    key(category, "accent") {
        PaletteSwatchesRow(
            tr("Обводка и значок", "Outline and icon"),
            categoryHex(style, "accent"),
            enabled,
            { setColour("accent", it) },
        )
    }
    // A category with no "filled" flag is treated as filled. Turning fill off also hides the fill
    // colour picker.
    val filled = style.optBoolean("filled", true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tr("Заливка карточки", "Card fill"), Modifier.weight(1f))
        Switch(
            filled,
            {
                categoryChange(edit, category) { value -> value.put("filled", it) }
                edit.commit()
            },
            modifier = Modifier.testTag("appearance-filled"),
            enabled = enabled,
        )
    }
    if (filled) {
        key(category, "fill") {
            PaletteSwatchesRow(
                tr("Цвет заливки", "Fill colour"),
                categoryHex(style, "fill"),
                enabled,
                { setColour("fill", it) },
            )
        }
    }
    key(category, "text") {
        PaletteSwatchesRow(
            tr("Цвет текста", "Text colour"),
            categoryHex(style, "text"),
            enabled,
            { setColour("text", it) },
        )
    }
    Text(tr("Обводка", "Outline"), style = MaterialTheme.typography.titleMedium)
    // With no outline stored, calendar categories default to "DASHED" and all others to "SOLID".
    // This default only decides which chip is selected until a value is written.
    val outline = style.optString("outline", if (isCalendar) "DASHED" else "SOLID")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            "NONE" to tr("Нет", "None"),
            "SOLID" to tr("Сплошная", "Solid"),
            "DASHED" to tr("Пунктир", "Dashed"),
        ).forEach { (value, label) ->
            FilterChip(
                outline == value,
                {
                    categoryChange(edit, category) { item -> item.put("outline", value) }
                    edit.commit()
                },
                label = { Text(label) },
                modifier = Modifier.testTag("appearance-outline-$value"),
                enabled = enabled,
            )
        }
    }
    // Outline width is editable only when an outline is drawn. Choosing "NONE" hides the slider
    // but keeps any stored width.
    if (outline != "NONE") {
        Text(tr("Толщина обводки", "Outline width"), style = MaterialTheme.typography.labelLarge)
        val width = preferences.width(style)
        Slider(
            width,
            { value ->
                draft.write("$category:width", (((value * 10).roundToInt()) / 10.0).toString())
                categoryChange(edit, category) {
                    it.put("width", ((value * 10).roundToInt() / 10.0).coerceIn(0.5, 4.0))
                }
            },
            enabled = enabled,
            valueRange = 0.5f..4f,
            steps = 6,
            onValueChangeFinished = edit.commit,
        )
    }
    // Only the sleep category shows the sleep-stage toggle and the "stages" extras. The toggle
    // writes the top-level "sleepStages" key, not a key inside this category's style.
    if (category == "kind:SLEEP") {
        HorizontalDivider()
        CheckRow(
            preferences.stages,
            tr("Показывать стадии сна", "Show sleep stages"),
            enabled = enabled,
        ) {
            edit.appearance { root -> root.put("sleepStages", it) }
            edit.commit()
        }
        Text(
            tr(
                "На ленте и в подробностях сна. Исходные данные сохраняются.",
                "On the feed and in the sleep details. The source data is kept.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        AppearanceExtras(
            edit.b,
            edit.values,
            edit.texts,
            enabled,
            !edit.busy,
            edit.appearance,
            "stages",
            edit.commit,
        )
    }
    // These are the draft keys of this category's exact-value fields, rebuilt only when the
    // category changes.
    val exactKeys = remember(category) {
        setOf(
            "$category:accent",
            "$category:fill",
            "$category:text",
            "$category:width",
        )
    }
    // Recomputed whenever the values, texts or keys change. When the result is true, the
    // exact-value section is forced open.
    val hasInvalidExact = remember(edit.values, edit.texts, exactKeys) {
        shouldAutoExpandExactInputs(edit.values, edit.texts, exactKeys)
    }
    // The user's open/closed choice is saved per category, so it survives recreation and resets
    // when another category is opened.
    var showExact by rememberSaveable(category) { mutableStateOf(false) }
    val showExactValues = showExact || hasInvalidExact
    TextButton(
        {
            // The toggle flips based on what is shown. While the section is forced open, a tap
            // clears showExact, but the section stays visible until the inputs are no longer
            // flagged.
            showExact = !showExactValues
        },
        Modifier.testTag("appearance-category-exact-toggle"),
        enabled = !edit.busy,
    ) {
        Text(
            ru(
                if (showExactValues) {
                    "Скрыть точные значения / HEX"
                } else {
                    "Точные значения / HEX"
                },
            ),
        )
    }
    if (showExactValues) {
    listOf(
        "accent" to ru("Обводка"),
        "fill" to ru("Заливка"),
        "text" to ru("Текст"),
    ).forEach { (field, label) ->
        key(category, field, "hex") {
            val hex = categoryHex(style, field)
            SettingsText("$label HEX", hex, enabled, "$category:$field") { value ->
                if (value.isEmpty() || Regex("[0-9a-fA-F]{6}").matches(value)) {
                    categoryChange(edit, category) {
                        if (value.isEmpty()) {
                            it.remove(field)
                        } else {
                            it.put(field, value.toLong(16) or 0xff000000L)
                        }
                    }
                }
            }
        }
    }
    val width = preferences.width(style).toString()
    // Text that does not parse to a finite number is ignored. Parsed values are clamped, so "7" is
    // stored as 4.0.
    SettingsText("Толщина рамки (0.5–4)", width, enabled, "$category:width") {
        it.toDoubleOrNull()?.takeIf(Double::isFinite)?.let { number ->
            categoryChange(edit, category) { item -> item.put("width", number.coerceIn(0.5, 4.0)) }
        }
    }
    }
    TextButton(
        {
            // Removes only this category's entry. If there is no "categories" object, the change
            // does nothing.
            edit.appearance { root ->
                root.optJSONObject("categories")?.remove(category)
            }
            edit.commit()
        },
        Modifier.testTag("appearance-category-reset"),
        enabled = enabled,
    ) {
        Text(tr("Сбросить категорию", "Reset category"))
    }
}

/** Mutates one category's style object inside the appearance settings, keeping its other keys. */
private fun categoryChange(
    edit: SettingsEdit,
    category: String,
    change: (JSONObject) -> Unit,
) = edit.appearance { root ->
    val categories = root.optJSONObject("categories") ?: JSONObject()
    // Takes the category's existing style, or a new one, and re-puts both the style and the
    // categories object. This makes the first edit create the whole nested path while keeping
    // other categories.
    val style = categories.optJSONObject(category) ?: JSONObject()
    change(style)
    root.put("categories", categories.put(category, style))
}

/**
 * Reads a stored ARGB Long as six hex digits without alpha. A missing key, or a stored 0, gives an
 * empty string, which the palettes and text fields treat as unset.
 */
private fun categoryHex(obj: JSONObject, key: String): String =
    obj.optLong(key, 0L).takeIf { it != 0L }?.let { "%06X".format(it and 0x00ffffffL) }.orEmpty()
