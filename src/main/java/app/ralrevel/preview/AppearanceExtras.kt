/*
 * Builds the appearance controls for the pulse line and the sleep-stage palette, and checks the
 * saved text drafts those controls feed. Each control writes its raw text to the shared settings
 * draft, then changes the appearance JSON through the edit callback, and finally calls commit
 * where it does so. Colours are stored as opaque ARGB longs and shown back as six-digit HEX
 * strings. The part argument chooses which group is drawn. The exact text inputs open on request,
 * or on their own when shouldAutoExpandExactInputs reports a match for the listed draft keys.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Draft keys whose saved text makes the exact inputs open on their own.
private val pulseAndStageExactKeys = setOf(
    "Толщина пульса (0.5–4)",
    "Непрозрачность пульса, % (5–100)",
    "color:pulse",
    "color:stage:4",
    "color:stage:5",
    "color:stage:6",
    "color:stage:1",
    "color:stage:0",
)

/**
 * Throws on the first draft entry that breaks a rule. Colour keys must hold an empty string or
 * exactly six hex digits, so "3366CC" passes and "#3366CC" throws. Range keys must parse to a
 * finite number inside the inclusive range. An empty value under a range key parses to null and
 * fails require.
 */
fun validateSettingsTextDraft(d: org.json.JSONObject) {
    val keys = d.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val raw = d.getString(key)
        if ((key.startsWith("color:") || listOf(
                ":accent",
                ":fill",
                ":text",
            ).any(key::endsWith)) && raw.isNotEmpty() && !Regex("[0-9a-fA-F]{6}").matches(raw)
        ) {
            throw IllegalArgumentException(ru("Введите цвет из 6 знаков HEX или очистите поле"))
        }

        // Keys ending in ":width" share the pulse width bounds. Keys that match no case get null
        // and skip the range check.
        val range: ClosedFloatingPointRange<Double>? = when {
            key.endsWith(":width") || key == "Толщина пульса (0.5–4)" -> 0.5..4.0
            key == "Высота часа, dp (48–192)" -> 48.0..192.0
            key == "Текст карточек, % (80–160)" -> 80.0..160.0
            key == "Непрозрачность пульса, % (5–100)" -> 5.0..100.0
            else -> null
        }
        range?.let { allowed ->
            val value = raw.toDoubleOrNull()
            require(value != null && value.isFinite() && value in allowed) {
                "Проверьте значение: $key"
            }
        }
    }
}

/**
 * The part argument takes "stages" to hide the pulse controls, "pulse" to hide the stage palette,
 * and any other value to show both. The exact-values toggle is drawn in every case.
 */
@Composable
fun AppearanceExtras(
    b: org.json.JSONObject, valuesJson: String, textsJson: String,
    enabled: Boolean, notBusy: Boolean, edit: ((org.json.JSONObject) -> Unit) -> Unit,
    part: String = "all", commit: () -> Unit = {},
) {
    val P = PreviewPreferences(b)
    val settingsDraft = LocalSettingsTextDraft.current
    val stagesOnly = part == "stages"
    val pulseOnly = part == "pulse"
    // An sRGB colour keeps its ARGB bits in the upper 32 bits of the value.
    val pulseHex = P.color(P.pulse, "color")?.let { "%06X".format(((it.value shr 32) and 0xffffffUL).toLong()) }.orEmpty()
    if (!stagesOnly) {
        PaletteSwatchesRow(
            ru("Цвет линии пульса"),
            pulseHex,
            enabled,
            remember(settingsDraft, edit, commit) {
                { hex: String ->
                    settingsDraft.write("color:pulse", hex)
                    edit {
                        val p = it.optJSONObject("pulse") ?: org.json.JSONObject()
                        // OR-ing in 0xFF000000 makes the stored colour fully opaque, so "3366CC"
                        // is stored as 0xFF3366CC. An empty pick removes the key instead.
                        if (hex.isEmpty()) p.remove("color") else p.put("color", 0xFF000000 or hex.toLong(16))
                        it.put("pulse", p)
                    }
                    commit()
                }
            },
        )
        // Opacity is truncated to a whole percent and clamped, so 0.379 shows as 37 and 0.01 shows
        // as 5.
        val op = (P.pulseOpacity * 100).toInt().coerceIn(5, 100)
        Text(ru("Непрозрачность линии пульса · $op%"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Dragging only calls edit. Commit waits for onValueChangeFinished, so one drag ends in a
        // single commit.
        Slider(
            value = op.toFloat(),
            onValueChange = remember(settingsDraft, edit) {
                { v: Float ->
                    val clean = v.toInt().coerceIn(5, 100)
                    settingsDraft.write("Непрозрачность пульса, % (5–100)", clean.toString())
                    edit {
                        val p = it.optJSONObject("pulse")
                        it.put("pulse", (p ?: org.json.JSONObject()).put("opacity", (clean / 100.0).coerceIn(0.05, 1.0)))
                    }
                }
            },
            valueRange = 5f..100f,
            enabled = enabled,
            onValueChangeFinished = commit,
        )
    }
    if (!pulseOnly) {
    Text(ru("Палитра стадий сна"), style = MaterialTheme.typography.titleSmall)
    // The chip keys double as the keys inside the "stages" JSON object. The selection survives
    // recreation and starts at "4".
    val stage = rememberSaveable { mutableStateOf("4") }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((k, label) in listOf("4" to ru("Лёгкий"), "5" to ru("Глубокий"), "6" to "REM", "1" to ru("Бодрств."))) {
            FilterChip(selected = stage.value == k, onClick = { stage.value = k }, label = { Text(label, maxLines = 1) }, modifier = Modifier, enabled = enabled)
        }
    }
    // optLong yields 0 for a missing key, and takeIf turns that into an empty field. A stored
    // value of 0 also shows as empty.
    val stageHex = P.appearance.optJSONObject("stages")?.optLong(stage.value)?.takeIf { it != 0L }
        ?.let { "%06X".format(it and 0xffffffL) }.orEmpty()
    PaletteSwatchesRow(
        ru("Палитра выбранной стадии"),
        stageHex,
        enabled,
        remember(settingsDraft, stage, edit, commit) {
            { hex: String ->
                settingsDraft.write("color:stage:${stage.value}", hex)
                edit {
                    val p = it.optJSONObject("stages") ?: org.json.JSONObject()
                    if (hex.isEmpty()) p.remove(stage.value) else p.put(stage.value, 0xFF000000 or hex.toLong(16))
                    it.put("stages", p)
                }
                commit()
            }
        },
    )
    }
    val autoExpand = remember(valuesJson, textsJson) {
        shouldAutoExpandExactInputs(
            valuesJson,
            textsJson,
            pulseAndStageExactKeys,
        )
    }
    // The toggle flips the manual flag against the combined state. While autoExpand holds, a click
    // sets the flag to true and the inputs stay open.
    val advancedExpanded = rememberSaveable { mutableStateOf(false) }
    val exactInputsOpen = advancedExpanded.value || autoExpand
    TextButton(
        onClick = { advancedExpanded.value = !exactInputsOpen },
        enabled = notBusy,
        modifier = Modifier.testTag("appearance-pulse-exact-toggle"),
    ) {
        Text(ru(if (exactInputsOpen) "Скрыть точные значения / HEX" else "Точные значения / HEX"))
    }
    if (exactInputsOpen) {
        if (!stagesOnly) {
        SettingsText(
            "Толщина пульса (0.5–4)",
            P.pulseWidth.toString(),
            enabled,
            onValueChange = remember(edit) {
                { v: String ->
                    val value = v.toDoubleOrNull()
                    // Text that does not parse, such as "abc", changes nothing. A parsed value is
                    // clamped, so "5" is stored as 4.0. These inputs never call commit.
                    if (value != null && value.isFinite()) edit {
                        val p = it.optJSONObject("pulse")
                        it.put("pulse", (p ?: org.json.JSONObject()).put("width", value.coerceIn(0.5, 4.0)))
                    }
                }
            },
        )
        }
        if (!stagesOnly) {
        SettingsText(
            "Непрозрачность пульса, % (5–100)",
            (P.pulseOpacity * 100).toInt().coerceIn(5, 100).toString(),
            enabled,
            onValueChange = remember(edit) {
                { v: String ->
                    val value = v.toDoubleOrNull()
                    if (value != null && value.isFinite()) edit {
                        val p = it.optJSONObject("pulse")
                        // The entered percent becomes a fraction and is clamped, so "250" is
                        // stored as 1.0 and "2" as 0.05.
                        it.put("pulse", (p ?: org.json.JSONObject()).put("opacity", (value / 100).coerceIn(0.05, 1.0)))
                    }
                }
            },
        )
        }
        if (!stagesOnly) SettingsText(
            "Цвет пульса HEX",
            pulseHex,
            enabled,
            "color:pulse",
            onValueChange = remember(edit) {
                { hex: String ->
                    if (hex.isEmpty() || hex.matches(Regex("[0-9a-fA-F]{6}"))) edit {
                        val p = it.optJSONObject("pulse") ?: org.json.JSONObject()
                        if (hex.isEmpty()) p.remove("color") else p.put("color", 0xFF000000 or hex.toLong(16))
                        it.put("pulse", p)
                    }
                }
            },
        )
        // Stage "0" has no chip, so its colour can only be set through these exact inputs.
        if (!pulseOnly) for ((key, label) in listOf(
            "4" to ru("Лёгкий сон"),
            "5" to ru("Глубокий сон"),
            "6" to "REM",
            "1" to ru("Бодрствование"),
            "0" to ru("Неизвестная стадия"),
        )) {
            val hex = P.appearance.optJSONObject("stages")?.optLong(key)?.takeIf { it != 0L }
                ?.let { "%06X".format(it and 0xffffffL) }.orEmpty()
            SettingsText(
                "${ru(label)} HEX",
                hex,
                enabled,
                "color:stage:$key",
                onValueChange = remember(edit, key) {
                    { value: String ->
                        if (value.isEmpty() || value.matches(Regex("[0-9a-fA-F]{6}"))) edit {
                            val p = it.optJSONObject("stages") ?: org.json.JSONObject()
                            if (value.isEmpty()) p.remove(key) else p.put(key, 0xFF000000 or value.toLong(16))
                            it.put("stages", p)
                        }
                    }
                },
            )
        }
    }

    if (!pulseOnly) {
    // Removing the whole "stages" object clears every stage colour at once and leaves the pulse
    // settings untouched. Commit follows straight after.
    TextButton(onClick = remember(edit, commit) { {
        edit { it.remove("stages") }
        commit()
    } }, enabled = enabled) {
        Text(ru("Сбросить палитру стадий"))
    }
    }
}
