package app.ralrevel.preview

import org.json.JSONObject

/** Transport response contract. */
fun interface LinkCall { @Throws(HttpFault::class) fun response(): JSONObject }
