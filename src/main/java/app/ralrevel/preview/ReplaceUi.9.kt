package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Card asking to confirm the replace, built from the job's shown confirmation, archive and preparations. */
@Composable
private fun ConfirmCard(
    runtime: ReplaceRuntime,
    job: ReplaceJob,
    view: ReplaceView,
    forced: Boolean
) {
    // Nothing is drawn until the job has a shown result.
    val shown = job.shown ?: return
    val confirm = shown["confirmation"].jObj()
    val archive = shown["archive"].jObj()
    val preparation = shown["preparations"].jObj()
    val c = job.c
    // A job without a base counts as zero entities before the replace.
    val before = job.base?.entities ?: 0L
    // Absent or unparsable counts become 0 rather than failing. The preparation pair stays null
    // when no preparations object was shown, so it is passed as null instead of as zeros.
    val man = ReplaceTexts.confirmation(
        c,
        (archive?.get("capturedAt") as? String),
        before, job.baseAt,
        confirm?.get("after").jObj().count("active"), confirm.count("retired"),
        job.backup?.name, (job.local.jObj()?.get("unsent") as? String)?.toLongOrNull() ?: 0L,
        (job.space.jObj()?.get("needed") as? String)?.toLongOrNull() ?: 0L,
        preparation?.let { it.count("section") to it.count("coalesced") },
        forced
    )
    Card(modifier = Modifier.fillMaxWidth().testTag("replace-confirm")) {
        ConfirmCardBody(man, shown, forced, job, archive, view, runtime)
    }
}

/** Reads [key] as a number, from a JNum's text or a numeric string; 0 when absent or unparsable. */
private fun LinkedHashMap<String, Any?>?.count(key: String): Long =
    ((this?.get(key) as? JNum)?.text?.toLongOrNull()
        ?: (this?.get(key) as? String)?.toLongOrNull() ?: 0L)
