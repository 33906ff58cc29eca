/*
 * Saves a personal editor and returns the save call's result. A given fresh record is saved once,
 * with no retry. Otherwise the save can run up to three times: whenever it is rejected because the
 * record moved, the latest stored record is reloaded and the body is rebuilt from it. A skip saves
 * the body as it is, with onboarding set to true. Any other save patches the body from the values
 * and dirty state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun savePersonalEditor(
    fresh: PersonalEditor?,
    e: PersonalEditor,
    expectedRevState: MutableLongState,
    expectedGenState: MutableLongState,
    baseState: MutableState<String>,
    graph: PreviewGraph,
    skip: Boolean,
    action: String,
    profile: Boolean,
    onboarding: Boolean,
    valuesState: MutableState<String>,
    dirtyState: MutableState<String>
): String {
    // Without a fresh record, the save starts from the editor, using the expected revision and
    // generation and the parsed base text as its body.
    var current = fresh ?: e.copy(
        rev = expectedRevState.longValue,
        generation = expectedGenState.longValue,
        body = JSONObject(baseState.value)
    )
    if (fresh != null) {
        val body = if (skip) {
            // The body is parsed again from its text, so setting onboarding leaves current.body as
            // it was.
            JSONObject(current.body.toString()).put("onboarding", true)
        } else {
            patchedPersonalBody(profile, onboarding, valuesState, dirtyState, current.body)
        }
        return graph.personal.save(current, body, action, true)
    }
    // A save rejected because the record moved on is retried against the latest stored version.
    repeat(2) { attempt ->
        try {
            val body = if (skip) {
                JSONObject(current.body.toString()).put("onboarding", true)
            } else {
                patchedPersonalBody(profile, onboarding, valuesState, dirtyState, current.body)
            }
            // The first try passes false and the retry passes true.
            return graph.personal.save(current, body, action, attempt > 0)
        } catch (failure: Exception) {
            // Any other failure goes straight to the caller.
            if (!SaveRebase.moved(failure)) throw failure
            current = graph.personal.comparison(e.id, e.kind)
        }
    }
    // After two moved failures, a third save runs with no catch, so its failure reaches the
    // caller.
    val body = if (skip) {
        JSONObject(current.body.toString()).put("onboarding", true)
    } else {
        patchedPersonalBody(profile, onboarding, valuesState, dirtyState, current.body)
    }
    return graph.personal.save(current, body, action, true)
}
