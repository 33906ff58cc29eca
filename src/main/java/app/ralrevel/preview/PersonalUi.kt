/*
 * Edits the user's personal data, held as JSON bodies on a PersonalEditor: either a body profile
 * (sex, birth date, height, weight) or a goal (text, period, date range, completion flag).
 * PersonalSheet loads the profile editor off the main thread and shows PersonalEditorForm in a
 * full-screen dialog. The form keeps its edits as a canonical JSON string of values plus a comma
 * list of touched keys. It reports each change as a draft envelope and can be started again from
 * that envelope. Saving runs savePersonalEditor on the IO dispatcher, and a stale result leads to
 * a comparison dialog that can retry against the server copy.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Full-screen profile page. Nothing is composed until personalSheetProfile has returned, because
 * the early return skips the dialog while the loaded state is still null. During onboarding a
 * welcome heading with a fixed progress bar replaces the top bar, and the surface colour replaces
 * the background colour. Dismissal, the draft callbacks and onSources pass straight to the form,
 * and children are composed below it in the same column.
 */
@Composable
internal fun PersonalSheet(
    g: PreviewGraph,
    onboarding: Boolean,
    draft: String?,
    onDraft: (String?) -> Unit,
    onSources: () -> Unit,
    onDismiss: () -> Unit,
    children: @Composable () -> Unit = {}
) {
    // produceState has no keys, so the profile is loaded once for as long as this composable stays
    // in composition.
    val loaded by produceState<PersonalEditor?>(null) {
        value = withContext(Dispatchers.IO) { personalSheetProfile(g) }
    }
    val editor = loaded ?: return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        PageSystemBars(if (onboarding) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background)
        Surface(Modifier.fillMaxSize(), color = if (onboarding) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().testTag("profile-page")
            ) {
                if (onboarding) Column(
                    Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        tr("Добро пожаловать в RalreVel", "Welcome to RalreVel"),
                        style = MaterialTheme.typography.headlineSmall
                    )
                    LinearProgressIndicator(progress = { .34f }, modifier = Modifier.fillMaxWidth())
                } else ScreenTopBar(tr("Профиль", "Profile"), onDismiss, testTag = "profile-back")
                PersonalEditorForm(
                    g, editor, draft, onDraft, onboarding, onSources, onClose = onDismiss
                )
                children()
            }
        }
    }
}

/**
 * Chooses the values shown when the form opens. With a draft, the envelope's "values" entry,
 * itself a JSON string, is used; otherwise form flattens the stored body. Both paths go through
 * canonical, so they come out in the same layout.
 */
private fun initialValues(draft: String?, editor: PersonalEditor, profile: Boolean): String =
    draft?.let {
        val envelope = JSONObject(it)
        val values = JSONObject(envelope.getString("values"))
        // Weight not edited in the draft follows the stored profile.
        if (profile && "weight" !in envelope.getString("dirty").split(',')) {
            values.put("weight", real(editor.body.nullable("weight"))?.toString() ?: "")
        }
        canonical(values)
    } ?: canonical(form(editor.body))

/**
 * Chooses the keys treated as already edited. A draft brings its own list. A goal that has never
 * been stored (revision and generation both 0) marks all five goal fields, so a save writes all of
 * them. Anything else starts with "", for example an existing profile.
 */
private fun initialDirty(draft: String?, editor: PersonalEditor): String = draft?.let {
    JSONObject(it).getString("dirty")
} ?: if (editor.kind == "goal" && editor.rev == 0L && editor.generation == 0L) {
    "text,period,start,end,completed"
} else ""

/**
 * Flattens a stored body into the form's value shape. Profile fields become strings, with "" for
 * missing values and numbers passed through real. Goal fields are read with getString, and
 * completed stays a boolean, so a goal body lacking any of the five keys makes this throw.
 */
private fun form(body: JSONObject): JSONObject {
    val s: (String) -> String = { body.getString(it) }
    return if (body.getString("type") == "profile") {
        json(
            "sex" to (body.nullable("sex") ?: ""),
            "birthDate" to (body.nullable("birthDate") ?: ""),
            "height" to (real(body.nullable("height"))?.toString() ?: ""),
            "weight" to (real(body.nullable("weight"))?.toString() ?: "")
        )
    } else json(
        "text" to s("text"),
        "period" to s("period"),
        "start" to s("start"),
        "end" to s("end"),
        "completed" to body.getBoolean("completed")
    )
}

/**
 * Builds a Russian text summary of a stored body for the conflict dialog. Missing profile values
 * show a dash, an unknown period code is printed as it is, and an empty goal text gets a
 * placeholder label.
 */
internal fun personalDescription(b: JSONObject): String =
    if (b.getString("type") == "profile") {
        // A blank birth date and one that HumanDates.shortDate cannot format both show "—".
        val date = b.nullable("birthDate")?.toString()?.takeIf(String::isNotBlank)
            ?.let { HumanDates.shortDate(it) ?: "—" } ?: "—"
        val sex = when (b.nullable("sex")?.toString()) {
            "MALE" -> "Мужской"
            "FEMALE" -> "Женский"
            else -> "—"
        }
        val height = real(b.nullable("height")) ?: "—"
        val weight = real(b.nullable("weight")) ?: "—"
        "Пол: $sex\nДата рождения: $date\nРост: $height см\nВес: $weight кг"
    } else {
        val goalRange = HumanDates.shortRange(
            b.getString("start"), b.getString("end"), false
        )
        val text = b.getString("text").ifEmpty { "Пустая архивная цель" }
        val period = when (b.getString("period")) {
            "WEEK" -> "Неделя"
            "MONTH" -> "Месяц"
            "YEAR" -> "Год"
            else -> b.getString("period")
        }
        val status = if (b.getBoolean("completed")) "Выполнена" else "Открыта"
        "$text\n$period · $goalRange\n$status"
    }

/**
 * Editor form for one profile or goal. key on kind and id gives each object its own composition.
 * The rememberSaveable entries keyed by the same string keep values, touched keys, the expected
 * revision and generation, the error and the stale flag across recreation. Every field edit goes
 * through update, which also publishes a draft, and save hands the whole state to
 * savePersonalEditor. A goal whose revision and generation are both 0 counts as new: the title
 * says so, period chips fill in dates, and the completion and delete controls stay hidden.
 */
@Composable
internal fun PersonalEditorForm(
    g: PreviewGraph,
    e: PersonalEditor,
    draft: String? = null,
    onDraft: (String?) -> Unit = {},
    onboarding: Boolean = false,
    onSources: () -> Unit = {},
    referenceDay: LocalDate? = null,
    onClose: () -> Unit
) = key("${e.kind}:${e.id}") {
    val profile = e.kind == "profile"
    val scope = rememberCoroutineScope()
    english()
    val sessionKey = "${e.kind}:${e.id}"
    val sessionId = rememberSaveable(sessionKey) { mutableStateOf(sessionKey) }
    val baseline = rememberSaveable(sessionKey) { mutableStateOf(canonical(e.body)) }
    val expectedRev = rememberSaveable(sessionKey) { mutableLongStateOf(e.rev) }
    val expectedGen = rememberSaveable(sessionKey) { mutableLongStateOf(e.generation) }
    val values = rememberSaveable(sessionKey) { mutableStateOf(initialValues(draft, e, profile)) }
    val dirty = rememberSaveable(sessionKey) { mutableStateOf(initialDirty(draft, e)) }
    val error = rememberSaveable(sessionKey) { mutableStateOf<String?>(null) }
    val stale = rememberSaveable(sessionKey) { mutableStateOf(false) }
    // conflict uses plain remember, so an open comparison dialog is not restored after recreation,
    // unlike the saved fields above.
    val conflict = remember { mutableStateOf<PersonalEditor?>(null) }
    // Another object is being edited: start over from its stored state.
    if (sessionId.value != sessionKey) {
        sessionId.value = sessionKey
        baseline.value = canonical(e.body)
        expectedRev.longValue = e.rev
        expectedGen.longValue = e.generation
        values.value = initialValues(draft, e, profile)
        dirty.value = initialDirty(draft, e)
        error.value = null
        stale.value = false
    }
    // busy disables the action buttons while a save coroutine runs.
    val busy = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }

    // Applies one field edit: it rewrites the value JSON, adds the key to the touched list once,
    // and sends the envelope to onDraft. For example, with dirty "text", update("period", "WEEK")
    // gives "text,period". With dirty "", the empty split entry is filtered out, so the result is
    // just "period".
    fun update(key: String, value: Any?) {
        values.value = canonical(JSONObject(values.value).put(key, value))
        dirty.value = (dirty.value.split(',').filter(String::isNotEmpty) + key)
            .distinct().joinToString(",")
        // The values are nested as a string, the same form that initialValues reads back with
        // getString("values").
        onDraft(canonical(json("values" to values.value, "dirty" to dirty.value)))
    }
    // fresh carries the server copy when retrying from the conflict dialog, action is "put",
    // "delete" or "restore", and skip is set by the onboarding skip button. The expected revision
    // and generation, baseline, values and dirty are passed to savePersonalEditor as state
    // holders.
    fun save(
        fresh: PersonalEditor? = null,
        action: String = "put",
        skip: Boolean = false
    ) {
        busy.value = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    savePersonalEditor(fresh, e, expectedRev, expectedGen, baseline, g, skip, action, profile, onboarding, values, dirty)
                }
            }.onSuccess {
                onDraft(null)
                g.enqueue()
                onClose()
            }.onFailure {
                // Cancellation is rethrown, so the coroutine ends as cancelled instead of showing
                // a save error.
                if (it is CancellationException) throw it
                // Only the exact message "stale_editor" marks the edit as stale and shows the
                // compare button. Other failures show their own message, or a generic text when
                // the message is null.
                stale.value = it.message == "stale_editor"
                error.value = if (stale.value) {
                    "Данные изменились. Черновик сохранён; сравните текущее состояние."
                } else it.message ?: "Сохранение не завершено; черновик сохранён"
            }
            busy.value = false
        }
    }

    // Profiles take their natural height; goals are capped at 720 dp so they fit inside a sheet.
    val fullscreen = profile
    val scroll = rememberScrollState()
    val sheetModifier = if (fullscreen) Modifier.fillMaxWidth() else
        Modifier.fillMaxWidth().heightIn(max = 720.dp)
    Column(
        sheetModifier.imePadding().verticalScroll(scroll)
            .padding(
                horizontal = if (profile && onboarding) 24.dp else if (profile) 16.dp else 20.dp,
                vertical = if (profile) 16.dp else 14.dp
            ),
        verticalArrangement = Arrangement.spacedBy(if (profile) 12.dp else 10.dp)
    ) {
        Text(
            if (profile) tr("Профиль", "Profile")
            else if (e.rev == 0L && e.generation == 0L) tr("Новая цель", "New goal")
            else tr("Редактирование цели", "Edit goal"),
            style = MaterialTheme.typography.titleLarge
        )
        if (profile) Text(
            tr(
                "Пол, дата рождения, рост и вес нужны для приблизительной " +
                    "оценки основного обмена — энергии, которую организм " +
                    "расходует в покое. Это не рекомендация по питанию. Все " +
                    "поля необязательны.",
                "Sex, birth date, height and weight are needed for an approximate estimate of the basal " +
                    "metabolism — the energy the body spends at rest. This is not a nutrition " +
                    "recommendation. Every field is optional."
            ),
            style = MaterialTheme.typography.bodyMedium
        )
        // The canonical string is parsed again on every recomposition, so the fields show the
        // latest update.
        val value = JSONObject(values.value)
        if (profile) {
            Text(tr("Пол для расчёта", "Sex for estimates"), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the selected chip stores "", which clears sex; patchedPersonalBody later
                // turns that into JSON null.
                listOf("MALE" to tr("Мужской", "Male"), "FEMALE" to tr("Женский", "Female")).forEach { (id, label) ->
                    FilterChip(
                        selected = value.getString("sex") == id,
                        onClick = {
                            update("sex", if (value.getString("sex") == id) "" else id)
                        },
                        label = { Text(label) },
                        modifier = Modifier.testTag("profile-sex-$id")
                    )
                }
            }
            HumanDatePickerButton(
                label = tr("Дата рождения", "Birth date"),
                value = value.getString("birthDate"),
                clearable = true,
                onChange = { update("birthDate", it) },
                modifier = Modifier.testTag("profile-birthDate")
            )
            // Height and weight are kept as the raw typed text; they become numbers only in
            // patchedPersonalBody.
            OutlinedTextField(
                value.getString("height"), { update("height", it) },
                colors = entryFieldColors(),
                modifier = Modifier.fillMaxWidth().testTag("profile-height"),
                label = { Text(tr("Рост", "Height")) },
                leadingIcon = { Text(tr("см", "cm")) },
                singleLine = true
            )
            OutlinedTextField(
                value.getString("weight"), { update("weight", it) },
                colors = entryFieldColors(),
                modifier = Modifier.fillMaxWidth().testTag("profile-weight"),
                label = { Text(tr("Вес", "Weight")) },
                leadingIcon = { Text(tr("кг", "kg")) },
                singleLine = true
            )
            if (onboarding) OutlinedButton(
                onSources, Modifier.fillMaxWidth().testTag("onboarding-sources")
            ) { Text("Источники") }
        } else {
            OutlinedTextField(
                value.getString("text"), { update("text", it) },
                colors = entryFieldColors(),
                modifier = Modifier.fillMaxWidth().testTag("goal-text"),
                label = { Text(tr("Цель", "Goal")) },
                minLines = 3
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "WEEK" to tr("Неделя", "Week"),
                    "MONTH" to tr("Месяц", "Month"),
                    "YEAR" to tr("Год", "Year")
                )
                    .forEach { (p, label) ->
                        FilterChip(value.getString("period") == p, {
                            // Each update call publishes its own draft, so choosing a period on a
                            // new goal emits up to three drafts in a row.
                            update("period", p)
                            // A new goal gets the dates of the chosen period.
                            if ((e.rev == 0L && e.generation == 0L) && referenceDay != null) {
                                // PersonalStore.period returns a pair for the reference day and
                                // period code, and its first and second values are stored as the
                                // start and end strings.
                                val range = PersonalStore.period(referenceDay, p)
                                update("start", range.first.toString()); update("end", range.second.toString())
                            }
                        }, { Text(label) })
                    }
            }
            HumanDatePickerButton(
                label = tr("Начало периода", "Start date"),
                value = value.getString("start"),
                onChange = { update("start", it) },
                modifier = Modifier.testTag("goal-start")
            )
            HumanDatePickerButton(
                label = tr("Конец периода", "End date"),
                value = value.getString("end"),
                onChange = { update("end", it) },
                modifier = Modifier.testTag("goal-end")
            )
            // Completion can be toggled only on a goal that already has a revision or generation.
            if (e.rev > 0 || e.generation > 0) CheckRow(
                value.getBoolean("completed"), tr("Выполнена", "Completed")
            ) { update("completed", it) }
        }
        // These statuses set stale during composition, so the compare button shows even when no
        // save has failed.
        if (e.status in setOf("conflict", "retired", "blocked")) {
            Text(
                tr(
                    "Отправка требует сверки. Локальная правка сохранена.",
                    "Sending requires review. Your local edit is kept."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            stale.value = true
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // loadPersonalComparison receives the conflict holder; a non-null value in it opens the
        // dialog below.
        if (stale.value) TextButton({
            scope.launch {
                loadPersonalComparison(g, e, conflict)
            }
        }) { Text("Сравнить") }
        Button(
            { save() },
            Modifier.fillMaxWidth().testTag("personal-save"),
            enabled = !busy.value
        ) { Text(if (onboarding) tr("Продолжить", "Continue") else tr("Сохранить", "Save")) }
        if (profile) {
            Text(
                tr(
                    "Без полного профиля используется условная средняя оценка " +
                        "2000 ккал в сутки. Заполните профиль для персонального " +
                        "расчёта. Для пользователей младше 18 лет взрослая оценка " +
                        "не применяется.",
                    "Without a complete profile a conventional average of 2000 kcal a day is used. " +
                        "Fill in the profile for a personal estimate. The adult estimate is not " +
                        "applied to users under 18."
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (onboarding) {
            // Skip saves with skip set, while Later only closes the form without saving.
            TextButton(
                { save(skip = true) },
                Modifier.testTag("onboarding-skip"),
                enabled = !busy.value
            ) { Text("Пропустить") }
            TextButton(
                onClose,
                Modifier.testTag("onboarding-later"),
                enabled = !busy.value
            ) { Text("Позже") }
        }
        // For existing goals the button deletes or restores depending on e.deleted; delete is
        // drawn in the error colour.
        if (!profile && (e.rev > 0 || e.generation > 0)) OutlinedButton(
            { save(action = if (e.deleted) "restore" else "delete") },
            Modifier.fillMaxWidth(), enabled = !busy.value, shape = RoundedCornerShape(14.dp),
            colors = if (e.deleted) ButtonDefaults.outlinedButtonColors()
            else ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text(if (e.deleted) tr("Вернуть цель", "Restore goal") else tr("Удалить цель", "Delete goal")) }
        // History needs at least one stored revision and is hidden during onboarding.
        if (e.rev > 0 && !onboarding) TextButton({ showHistory.value = !showHistory.value }) { Text("История") }
        if (showHistory.value) PersonalHistory(g, e)
        if (!profile) TextButton(onClose, Modifier.fillMaxWidth()) { Text("Закрыть") }
        Spacer(Modifier.height(8.dp))
    }
    // Comparison dialog. Confirming calls save with the server editor as fresh; dismissing only
    // closes the dialog and leaves the draft in the form. The upper summary uses the server's
    // canonicalBody when present, and the lower one uses server.body.
    conflict.value?.let { server ->
        AlertDialog(
            { conflict.value = null },
            confirmButton = {
                TextButton({ conflict.value = null; save(fresh = server) }) { Text("Да") }
            },
            dismissButton = {
                TextButton({ conflict.value = null }) { Text("Отмена") }
            },
            title = { Text("Конфликт") },
            text = {
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(tr("На сервере", "On server"), style = MaterialTheme.typography.titleSmall)
                    Text(personalDescription(server.canonicalBody ?: server.body))
                    Text(tr("Сохранено локально", "Saved locally"), style = MaterialTheme.typography.titleSmall)
                    Text(personalDescription(server.body))
                    Text(
                        tr("Ваш черновик остаётся в форме.", "Your draft stays in the form."),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/**
 * Builds the body to store: a copy of body in which each touched key is overwritten from values,
 * while untouched keys keep their stored value. For profiles, a blank height, weight, birthDate or
 * sex becomes JSON null, and non-blank height and weight go through numeric().bits(). For example,
 * dirty "sex,height" with sex "" and height "180" sets sex to null and height to the converted
 * number. Goal keys are copied as they are.
 */
internal fun patchedPersonalBody(
    profile: Boolean,
    onboarding: Boolean,
    values: MutableState<String>,
    dirty: MutableState<String>,
    body: JSONObject,
    reconcileOnboarding: Boolean = false
): JSONObject {
    // The copy goes through a string round trip, so body itself is never changed.
    val result = JSONObject(body.toString())
    val updates = JSONObject(values.value)
    // A touched key that is missing from values makes get throw.
    dirty.value.split(',').filter(String::isNotEmpty).forEach { key ->
        result.put(key, when {
            profile && key in setOf("height", "weight") ->
                updates.get(key).toString().takeIf(String::isNotBlank)
                    ?.let { it.numeric().bits() } ?: JSONObject.NULL
            profile && key == "birthDate" ->
                updates.get(key).toString().takeIf(String::isNotBlank) ?: JSONObject.NULL
            profile && key == "sex" ->
                updates.get(key).toString().takeIf(String::isNotBlank) ?: JSONObject.NULL
            else -> updates.get(key)
        })
    }
    // The onboarding flag is only ever set to true here, never cleared.
    if (reconcileOnboarding || onboarding) result.put("onboarding", true)
    return result
}

/**
 * Lists earlier revisions as text lines loaded on the IO dispatcher and reloaded when the editor
 * id changes. The section stays empty until they arrive.
 */
@Composable
private fun PersonalHistory(g: PreviewGraph, editor: PersonalEditor) {
    val items by produceState<List<String>>(emptyList(), editor.id) {
        value = withContext(Dispatchers.IO) { personalRevisionLines(g, editor) }
    }
    DetailSection(tr("Прежние редакции", "Earlier revisions")) {
        items.forEachIndexed { index, item ->
            Text(item, style = MaterialTheme.typography.bodySmall)
            // Dividers go only between lines, not after the last one.
            if (index < items.lastIndex) HorizontalDivider()
        }
    }
}
