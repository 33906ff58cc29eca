/*
 * Renders the detail view of a core entry in Compose. The view holds an optional sleep-stage
 * timeline with a legend, the original photos, and a list of metric lines split into
 * always-visible lines and collapsible technical lines. CoreEventDetails reads display preferences
 * from localPreviewPreferences and draws each stage on a Canvas scaled to the entry's own start
 * and end. It hands line splitting and meal macro extraction to partitionCoreDetailLines and
 * extractMealMacrosFromLines, and remembers both results per line list. MealMacroBar turns
 * protein, fat and carbs into a proportional bar, and formatMacro prints whole amounts without
 * decimals.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Builds the sections in a fixed order: stages, photos, then lines. A section is skipped when its
 * data is empty, and the stages section is also skipped when the stages preference is off.
 */
@Composable
internal fun CoreEventDetails(detail: CoreDetail) {
    val preferences = localPreviewPreferences.current
    val english = english()
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (preferences.stages && detail.stages.isNotEmpty()) {
            DetailSection(tr("Как проходил сон", "How the sleep went")) {
                Canvas(
                    Modifier.fillMaxWidth().height(72.dp).semantics(mergeDescendants = false) {
                        contentDescription = if (english) {
                            "Actual sleep stage intervals; gaps mean no data"
                        } else {
                            "Реальные интервалы стадий сна; пробелы — нет данных"
                        }
                    },
                ) {
                    // The total span is measured in seconds, with the nanosecond parts added as
                    // fractions. The floor of 1e-9 avoids dividing by zero when end equals start.
                    // For example, start 0 and end 3600 give a span of 3600, so a stage starting
                    // at 900 s maps to a quarter of the canvas width.
                    val span = max(1e-9, detail.end - detail.start + (detail.endNano - detail.startNano) / 1e9)
                    // Stage edges are measured from detail.start and clamped into the canvas. A
                    // stage lying wholly outside the entry collapses to start == end and is
                    // skipped by the check below.
                    detail.stages.forEach { stage ->
                        val start = ((stage.start - detail.start + (stage.startNano - detail.startNano) / 1e9) / span * size.width)
                            .toFloat()
                            .coerceIn(0f, size.width)
                        val end = ((stage.end - detail.start + (stage.endNano - detail.startNano) / 1e9) / span * size.width)
                            .toFloat()
                            .coerceIn(0f, size.width)
                        // Horizontal band per stage, from the top: other, REM, light, deep.
                        val row = when (stage.stage) {
                            5 -> 3
                            4 -> 2
                            6 -> 1
                            else -> 0
                        }
                        // Awake-like stages share the color key of the awake stage.
                        val colorKey = when (stage.stage) {
                            // Stages 4 to 6 keep their own key and unknown stages get key 0. The
                            // legend offers only keys 5, 4, 6 and 1, so key 0 stages use whatever
                            // the preferences hold for "0", or else the grey fallback.
                            1, 3, 7 -> 1
                            4, 5, 6 -> stage.stage
                            else -> 0
                        }
                        // Looks up a user color in the "stages" object of the appearance JSON,
                        // using an empty object when that entry is absent. A null result falls
                        // back to built-in colors that match the legend swatches.
                        val color = preferences.color(preferences.appearance.optJSONObject("stages") ?: JSONObject(), colorKey.toString())
                            ?: when (stage.stage) {
                                4 -> Color(0xFFAC9CD4)
                                5 -> Color(0xFF6757A5)
                                6 -> Color(0xFF6196A6)
                                else -> Color(0xFFB2BBB2)
                            }
                        if (end > start) {
                            // Each band is a quarter of the height, less a 2 dp gap so that
                            // adjacent rows stay apart. At 72 dp the bands are 18 dp tall, and
                            // deep (row 3) starts at 54 dp.
                            drawRect(color, topLeft = Offset(start, row * size.height / 4f), size = Size(end - start, size.height / 4f - 2.dp.toPx()))
                        }
                    }
                }
                // The legend resolves colors through the same keys and defaults as the bars, so
                // each swatch matches its bars whether or not a user color is set.
                Row(
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = if (english) "Sleep stage legend" else "Легенда стадий сна"
                    },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    listOf(
                        Triple("5", tr("Глубокий", "Deep"), Color(0xFF6757A5)),
                        Triple("4", tr("Лёгкий", "Light"), Color(0xFFAC9CD4)),
                        Triple("6", "REM", Color(0xFF6196A6)),
                        Triple("1", tr("Бодрствование", "Awake"), Color(0xFFB2BBB2)),
                    ).forEach { (key, label, swatch) ->
                        val color = preferences.color(preferences.appearance.optJSONObject("stages") ?: JSONObject(), key) ?: swatch
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Canvas(Modifier.size(10.dp)) { drawRect(color) }
                            Spacer(Modifier.width(4.dp)); Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        if (detail.originalPhotos.isNotEmpty()) DetailSection(tr("Исходные фотографии", "Original photos")) { PhotoList(detail.originalPhotos, tr("Исходное фото к записи", "Original photo of the entry")) }
        if (detail.lines.isNotEmpty()) {
            val coreLines = detail.lines
            // Both the partition and the macro summary are recomputed only when the line list
            // changes, not on every recomposition.
            val lines = remember(coreLines) { partitionCoreDetailLines(coreLines) }
            val visibleLines = lines.first
            val technicalLines = lines.second
            val mealSummary = remember(coreLines) {
                extractMealMacrosFromLines(coreLines)
            }
            // When an author-meal line is visible, the macro bar is drawn under that line instead
            // of at the top. This way the bar appears only once.
            val hasAuthorMeal = remember(visibleLines) {
                visibleLines.any { it.first == "Авторское питание" }
            }
            // Saveable state keeps the technical section's expanded or collapsed choice across
            // configuration changes. It starts collapsed.
            val showTechnical = rememberSaveable { mutableStateOf(false) }
            DetailSection(tr("Показатели и источник", "Metrics and source")) {
                if (mealSummary != null && !hasAuthorMeal) {
                    MealMacroBar(mealSummary, english)
                }
                // Dividers go between entries only. The check against lastIndex leaves no divider
                // after the final line.
                visibleLines.forEachIndexed { index, (key, value) ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            DetailLabels.label(key, english),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            DetailLabels.value(key, value, english),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (key == "Авторское питание" && mealSummary != null) {
                            MealMacroBar(mealSummary, english)
                        }
                    }
                    if (index < visibleLines.lastIndex) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                    }
                }
                if (technicalLines.isNotEmpty()) {
                    // The toggle appears only when there is at least one technical line. The test
                    // tag lets UI tests find the button.
                    TextButton(
                        onClick = { showTechnical.value = !showTechnical.value },
                        modifier = Modifier.heightIn(min = 36.dp).testTag("entry-technical-source-toggle"),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = if (showTechnical.value) {
                                tr("Скрыть технические данные источника", "Hide technical source details")
                            } else {
                                tr("Технические данные источника", "Technical source details")
                            },
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Technical lines use smaller, muted styles and a fainter divider than the
                    // visible lines, so they read as secondary.
                    if (showTechnical.value) {
                        technicalLines.forEachIndexed { index, (key, value) ->
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                                Text(
                                    DetailLabels.label(key, english),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Text(
                                    DetailLabels.value(key, value, english),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (index < technicalLines.lastIndex) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a macro bar in which each nonzero macronutrient gets a width share equal to its part of
 * the total. When the summary came from estimated items, a caption with the gram values is shown
 * above the bar.
 */
@Composable
private fun MealMacroBar(summary: MealMacrosSummary, english: Boolean = false) {
    val total = summary.protein + summary.fat + summary.carbs
    // The negated comparison also returns on a NaN total, which a check of total <= 0 would let
    // through.
    if (!(total > 0f)) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        if (summary.fromEstimateItems) {
            Text(
                text = if (english) {
                    "Estimated from items: P ${formatMacro(summary.protein)} / F ${formatMacro(summary.fat)} / C ${formatMacro(summary.carbs)} g"
                } else {
                    "По оценке состава: Б ${formatMacro(summary.protein)} / Ж ${formatMacro(summary.fat)} / У ${formatMacro(summary.carbs)} г"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .testTag("meal-macro-bar"),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights are the share of each nutrient in the total. For example, 30 g protein, 10 g
            // fat and 60 g carbs give weights 0.3, 0.1 and 0.6. Zero values are left out because
            // Modifier.weight requires a positive weight.
            listOf(
                summary.protein to Color(0xFF4F8A6B),
                summary.fat to Color(0xFFD68C45),
                summary.carbs to Color(0xFF5D7BB5),
            ).forEach { (value, color) ->
                if (value > 0f) Canvas(Modifier.weight(value / total).fillMaxHeight()) {
                    drawRoundRect(color, cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()))
                }
            }
        }
    }
}

/**
 * Whole numbers print without a decimal and others with one digit, so 12.0 becomes "12" and 12.34
 * becomes "12.3". Locale.ROOT keeps the decimal point independent of the device locale.
 */
private fun formatMacro(value: Float): String =
    if (value % 1f == 0f) value.toInt().toString()
    else String.format(Locale.ROOT, "%.1f", value)
