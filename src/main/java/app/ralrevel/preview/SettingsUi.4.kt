package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Settings form helpers: the unsaved-change check, persistence, and the edit, discard,
// leave and back handlers.
private fun settingsFormDirtyNow(base: MutableState<String>, values: MutableState<String>, texts: MutableState<String>) =
    hasUnsavedSettingsChanges(base.value, values.value, texts.value)

private fun settingsFormPersist(
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    force: Boolean = false,
) {
    // When nothing differs from base, a null tells the listener no draft is kept; force writes the
    // draft even when it matches base.
    if (!force && !settingsFormDirtyNow(base, values, texts)) {
        onChange(null)
        return
    }
    onChange(canonical(
        json(
            "base" to base.value,
            "values" to values.value,
            "rev" to rev.value,
            "gen" to gen.value,
            "section" to section.value,
            "texts" to texts.value,
        )
    ))
}

private fun settingsFormNormalizeToBaseIfEquivalent(
    base: MutableState<String>,
    obj: JSONObject,
): JSONObject {
    // An unparsable base skips normalisation and leaves obj as it is.
    val baseObj = runCatching { JSONObject(base.value) }.getOrNull()
    if (baseObj != null &&
        effectiveAppearanceEquals(baseObj.nullable("appearance"), obj.nullable("appearance")) &&
        canonical(baseObj.opt("appearance")) != canonical(obj.opt("appearance"))
    ) {
        // Appearance that differs only in form from base is replaced by base's own value, so an
        // edit that changes nothing visible leaves the form clean.
        obj.put("appearance", if (baseObj.isNull("appearance")) JSONObject.NULL else baseObj.get("appearance"))
        // Any failure here is ignored; the copied appearance stays either way.
        runCatching { portableOriginal(obj) }
        if (effectivePreferencesRawEquals(baseObj.nullable("preferencesRaw"), obj.nullable("preferencesRaw"))) {
            // preferencesRaw is only reset to base when it is also effectively equal.
            obj.put("preferencesRaw", if (baseObj.isNull("preferencesRaw")) JSONObject.NULL else baseObj.get("preferencesRaw"))
        }
    }
    return obj
}

private fun settingsFormUpdate(
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    values: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    obj: JSONObject,
) {
    // Edits that arrive while busy are dropped, not queued.
    if (busy.value) return
    values.value = canonical(settingsFormNormalizeToBaseIfEquivalent(base, obj))
    settingsFormPersist(onChange, base, values, texts, rev, gen, section)
}

private fun settingsFormField(
    values: MutableState<String>,
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    key: String,
    value: Any?,
) {
    // A null value is stored as JSONObject.NULL so the key stays present rather than being
    // removed.
    val obj = JSONObject(values.value).put(key, value ?: JSONObject.NULL)
    settingsFormUpdate(busy, base, values, onChange, texts, rev, gen, section, obj)
}

private fun settingsFormSafeEdit(
    busy: MutableState<Boolean>,
    values: MutableState<String>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    message: MutableState<String?>,
    change: (JSONObject) -> JSONObject,
) {
    if (busy.value) return
    // A parse or edit failure leaves values untouched and only sets the message.
    runCatching { JSONObject(values.value).let(change) }
        .onSuccess { settingsFormUpdate(busy, base, values, onChange, texts, rev, gen, section, it) }
        .onFailure { message.value = "Исходная строка не изменена: ${it.message}" }
}

private fun settingsFormAppearance(
    busy: MutableState<Boolean>,
    values: MutableState<String>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    message: MutableState<String?>,
    edit: (JSONObject) -> Unit,
) {
    settingsFormSafeEdit(
        busy,
        values,
        base,
        onChange,
        texts,
        rev,
        gen,
        section,
        message
    ) { changeAppearance(it, edit) }
}

private fun settingsFormDiscardDraft(
    editor: SettingsEditor,
    onChange: (String?) -> Unit,
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    values: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    texts: MutableState<String>,
    editing: MutableState<Boolean>,
    message: MutableState<String?>,
    editorState: MutableState<SettingsEditor?>,
    pending: MutableState<Boolean>,
) {
    if (busy.value) return
    // base and values get the same canonical text, so the form reads as clean after a discard.
    val canonicalBody = canonical(editor.body)
    base.value = canonicalBody
    values.value = canonicalBody
    rev.value = editor.rev
    gen.value = editor.generation
    texts.value = "{}"
    editing.value = false
    message.value = null
    editorState.value = null
    pending.value = false
    onChange(null)
}

private fun settingsFormLeave(
    onNavigate: () -> Unit,
    busy: MutableState<Boolean>,
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
) {
    if (busy.value) return
    // The draft is saved or cleared before navigating away.
    settingsFormPersist(onChange, base, values, texts, rev, gen, section)
    onNavigate()
}

internal fun settingsFormBack(
    busy: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
    section: MutableState<String>,
    onNavigate: () -> Unit,
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
) {
    if (busy.value) return
    // Back first dismisses a pending action and uses up the press.
    if (pendingAction.value != null) {
        pendingAction.value = null
        return
    }
    if (section.value.isEmpty()) {
        settingsFormLeave(onNavigate, busy, onChange, base, values, texts, rev, gen, section)
    } else {
        // The section is cleared before persisting, so a saved draft records the top level.
        section.value = ""
        settingsFormPersist(onChange, base, values, texts, rev, gen, section)
    }
}
