/*
 * Shows one switch for each health and sport source package and saves each toggle into the
 * settings JSON. withHealthSource writes a package's rule into the "sources" array and
 * healthSourceOn reads it back, so both depend on the same rules and "sourceMode". HealthSources
 * loads a settings snapshot on the IO dispatcher and loads it again when the store changes or a
 * save fails. It saves each toggle with retries, and a shared busy flag lets only one save run at
 * a time.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Works on a copy made by serializing the body again, so the caller's object is not changed.
 * Earlier rules for pkg are dropped and one new rule is appended, so the package ends with one
 * rule, placed last. Example: a device-less rule a:on, mode "all", pkg b set off gives sources
 * [a:on, b:off], mode "overrides" and sourceRaw {"a":true,"b":false}.
 */
internal fun withHealthSource(body: JSONObject, pkg: String, enabled: Boolean): JSONObject {
    val out = JSONObject(body.toString())
    val rules = out.getJSONArray("sources")
    val sources = rules.objects()
    val mode = out.getString("sourceMode")
    val next = JSONArray()
    sources.filter { it.nullable("package") != pkg }.forEach(next::put)
    next.put(json(
        "origin" to "HEALTH_CONNECT",
        "package" to pkg,
        "device" to null,
        "enabled" to enabled,
    ))
    out.put("sources", next)
    // healthSourceOn returns true for every package in "all" and "unknown", so without this switch
    // a source turned off would still read as on.
    if (mode in setOf("all", "unknown")) out.put("sourceMode", "overrides")
    // Only rules with no device and a package go into the map; for a repeated package, the later
    // rule overwrites the earlier one.
    val raw = JSONObject()
    next.objects()
        .filter { it.isNull("device") && !it.isNull("package") }
        .forEach { raw.put(it.getString("package"), it.getBoolean("enabled")) }
    return out.put("sourceRaw", raw.toString())
}

/**
 * In "selected" mode a package with no enabled rule is off, unlike the override branch below.
 */
internal fun healthSourceOn(body: JSONObject, pkg: String): Boolean {
    val rules = body.getJSONArray("sources").objects()
    return when (body.getString("sourceMode")) {
        "selected" -> rules.any { it.nullable("package") == pkg && it.getBoolean("enabled") }
        "all" -> true
        "unknown" -> true
        // Otherwise the last rule for the package wins; without one the source stays on.
        else -> rules.lastOrNull { it.nullable("package") == pkg }?.getBoolean("enabled") ?: true
    }
}

@Composable
internal fun HealthSources(
    g: PreviewGraph,
    save: (SettingsEditor, JSONObject) -> Unit = { base, body ->
        g.settings.save(base, body, false)
    },
) {
    val en = english()
    val scope = rememberCoroutineScope()
    val local by g.store.changes.collectAsState()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    // Pairs the settings editor with the provided package names and is reloaded whenever local or
    // refresh changes; a failed load leaves null, which keeps the progress indicator shown.
    val data by produceState<Pair<SettingsEditor, List<String>>?>(
        null,
        local,
        refresh,
    ) {
        value = withContext(Dispatchers.IO) {
            runCatching { g.loadSettingsSnapshot() }.getOrNull()
        }
    }
    val stale = tr(
        "Настройки ждут сверки версий. Откройте настройки, завершите сверку и повторите выбор.",
        "The settings wait for a version comparison. Open the settings, finish it and repeat the choice.",
    )
    val failed = tr(
        "Не сохранено. Выбор не изменён; повторите.",
        "Not saved. The choice is unchanged; repeat.",
    )
    Text(tr("Источники здоровья и спорта", "Health and sport sources"),
        style = MaterialTheme.typography.titleLarge)
    Text(
        tr("Выбор действует на сон, активности и измерения. Выключение не удаляет сохранённые записи и ваши комментарии.",
            "The choice applies to sleep, activities and measurements. Turning a source off deletes neither saved entries nor your comments."),
        style = MaterialTheme.typography.bodySmall,
    )
    // Returns early while nothing is loaded, so no switch is drawn without a snapshot.
    val value = data ?: run {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    val (base, provided) = value
    val body = base.body
    // Provided packages come first, then those known only from stored rules; distinct leaves one
    // switch and one key per package.
    val sources = (provided + body.getJSONArray("sources").objects().mapNotNull { it.nullable("package") })
        .distinct()
    if (sources.isEmpty()) Text(
        tr(
            "Источники появятся после первого чтения Health Connect.",
            "Sources appear after the first Health Connect read.",
        ),
        Modifier.testTag("health-sources-empty"),
    )
    sources.forEach { source ->
        key(source) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(sourceLabel(source, en). take(120), Modifier.weight(1f))
                Switch(
                    checked = healthSourceOn(body, source),
                    onCheckedChange = { enabled ->
                        if (!busy) {
                            busy = true
                            message = null
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        var current = base
                                        // Settings that moved meanwhile are reloaded and the change is applied again.
                                        repeat(2) {
                                            try {
                                                val next = withHealthSource(current.body, source, enabled)
                                                save(current,
                                                    SettingsStore.patch(
                                                        current.body,
                                                        next,
                                                        SettingsStore.difference(current.body, next),
                                                    ))
                                                return@withContext
                                            } catch (error: Exception) {
                                                if (!SaveRebase.moved(error)) throw error
                                                current = g.settings.load()
                                            }
                                        }
                                        val next = withHealthSource(current.body, source, enabled)
                                        save(current,
                                            SettingsStore.patch(
                                                current.body,
                                                next,
                                                SettingsStore.difference(current.body, next),
                                            ))
                                    }
                                    // Reached only after a save succeeds.
                                    g.enqueue()
                                } catch (error: CancellationException) {
                                    // Cancellation is passed on rather than shown as a failed
                                    // save.
                                    throw error
                                } catch (error: Exception) {
                                    // The message "stale_settings" gets the version comparison
                                    // hint, and any other error gets the generic text. Increasing
                                    // refresh reloads the snapshot, so the switch shows the stored
                                    // state again.
                                    message = if (error.message == "stale_settings") stale else failed
                                    refresh += 1
                                } finally {
                                    // Cleared on every outcome, so the switches can be used again.
                                    busy = false
                                }
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("health-source-$source"),
                )
            }
        }
    }
    // Stays under the list until the next toggle clears it.
    message?.let {
        Text(
            it,
            Modifier.testTag("health-sources-message"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
