/*
 * Builds the Compose pieces of a day-review screen: a header with a back button and an analysis
 * strip, a card for a saved review, a floating bar shown while analysis runs, and two shared
 * building blocks. SavedReviewCard draws its content inside ReviewCard, and ReviewJump uses
 * ReviewRing as its spinner. The busy flag disables both the back button and the edit button. The
 * working flag drives the header's subtitle suffix and its progress strip together.
 */
package app.ralrevel.preview

import android.animation.ValueAnimator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun ReviewPageHeader(day: LocalDate, working: Boolean, busy: Boolean, back: () -> Unit) = Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Back is disabled while busy, so the screen cannot be left in the middle of an operation.
        IconButton(onClick = back, enabled = !busy, modifier = Modifier.testTag("review-back")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, tr("Назад", "Back")) }
        Column(Modifier.padding(start = 4.dp)) {
            Text(tr("Итоги дня", "Day review"), style = MaterialTheme.typography.titleLarge)
            Text(DayFormat.spoken(day, english()) + if (working) tr(" · идёт анализ", " · analysing") else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The 3dp strip keeps its height whether or not working is set, so the content below does not
    // shift when analysis starts or stops. When system animations are off, a static bar in the
    // primary colour with the same test tag replaces the indeterminate indicator.
    Box(Modifier.fillMaxWidth().height(3.dp), contentAlignment = Alignment.TopStart) { if (working) if (ValueAnimator.areAnimatorsEnabled()) LinearProgressIndicator(Modifier.fillMaxSize().testTag("review-progress-bar")) else Box(Modifier.fillMaxSize().testTag("review-progress-bar").background(MaterialTheme.colorScheme.primary)) }
}

@Composable
fun SavedReviewCard(editor: ReviewEditor, savedAt: Long?, snapshotReceived: Boolean, busy: Boolean, onEdit: () -> Unit, openFull: () -> Unit) {
    // The local-only flag is read here and is only used to word the pending-sync note below.
    val localOnly = LocalDiaryLocalOnly.current
    ReviewCard {
        // The mood chip shows the label of the reviewMoods pair whose first value equals the
        // stored mood, or the raw stored value if no pair matches. No chip is drawn when the mood
        // is absent.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(tr("Как прошёл день", "How the day went"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium); editor.body.nullable("mood")?.let { Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) { Text(reviewMoods.firstOrNull { option -> option.first == it }?.second ?: it, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium) } } }
        // An absent or blank draft shows nothing. The preview is remembered per draft, so it is
        // recomputed only when the draft changes. "Full text" appears only when the preview
        // differs from the draft.
        editor.body.nullable("draft")?.takeIf { it.isNotBlank() }?.let { draft -> val preview = remember(draft) { archivePreview(draft) }; Text(preview, Modifier.testTag("saved-review-text")); if (draft != preview) TextButton(onClick = openFull) { Text(tr("Полный текст", "Full text")) } }
        // The statuses "conflict", "blocked" and "retired" always show the comparison note. Any
        // other status shows a note only when it is not "synced" and no snapshot has arrived. For
        // example, "pending" with no snapshot and localOnly set gives "Saved on this phone only".
        // "pending" with a snapshot, or any "synced" status, gives no note.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Column(Modifier.weight(1f)) { savedAt?.let { Text(tr("сохранено в ", "saved at ") + reviewClock(it), style = MaterialTheme.typography.bodySmall) }; if (editor.status in setOf("conflict", "blocked", "retired") || (editor.status != "synced" && !snapshotReceived)) Text(if (editor.status in setOf("conflict", "blocked", "retired")) tr("Требуется сравнение версий", "Versions need a comparison") else if (localOnly) tr("Сохранено только на этом телефоне", "Saved on this phone only") else tr("Ожидает отправки", "Waiting to be sent"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }; TextButton(onClick = onEdit, enabled = !busy, modifier = Modifier.testTag("review-edit")) { Text(tr("Изменить", "Edit")) } }
    }
}

/**
 * This bar pairs a small spinner with a button that runs the caller's onClick.
 */
@Composable
fun ReviewJump(onClick: () -> Unit) = Surface(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 4.dp) { Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { ReviewRing(Modifier.size(18.dp)); Text(tr("Анализируем день", "Analysing your day"), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall); TextButton(onClick = onClick, modifier = Modifier.testTag("review-jump")) { Text(tr("Итоги", "Review")) } } }

/**
 * This is the shared card frame, with 16dp padding and 8dp between children. Content runs in
 * ColumnScope, so children can use weight.
 */
@Composable
fun ReviewCard(content: @Composable ColumnScope.() -> Unit) = Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }

/**
 * The caller sets the size, and the stroke stays at 2dp to suit small rings such as the 18dp one
 * in ReviewJump.
 */
@Composable
fun ReviewRing(modifier: Modifier = Modifier) = CircularProgressIndicator(modifier, strokeWidth = 2.dp)
