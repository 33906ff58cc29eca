package app.ralrevel.preview

/** A parsed JSON object: keys in their written order, values as parseJson gives them. */
typealias JObj = LinkedHashMap<String, Any?>
