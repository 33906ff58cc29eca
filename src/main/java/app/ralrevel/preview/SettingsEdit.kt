/*
 * Bundles an edited JSON settings object, its base copy and the callbacks used to edit, update and
 * commit it.
 */
package app.ralrevel.preview

import org.json.JSONObject

class SettingsEdit(
    val base: JSONObject,
    val b: JSONObject,
    val busy: Boolean,
    val values: String,
    val texts: String,
    val field: (String, Any?) -> Unit,
    val safeEdit: ((JSONObject) -> JSONObject) -> Unit,
    val appearance: ((JSONObject) -> Unit) -> Unit,
    val update: (JSONObject) -> Unit,
    val commit: () -> Unit,
) {
    /**
     * Compares the key's value in the edited object b against base, each read through nullable.
     */
    fun changed(key: String) = nullable(b, key) != nullable(base, key)
}
