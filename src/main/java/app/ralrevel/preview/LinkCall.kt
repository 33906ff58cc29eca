package app.ralrevel.preview

import org.json.JSONObject

/** Transport response contract. */
interface LinkCall { @Throws(HttpFault::class) fun response(): JSONObject }
