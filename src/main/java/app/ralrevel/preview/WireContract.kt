/*
 * Loads a JSON Schema wire contract and a metrics table from raw bytes, then checks parsed JSON
 * values against a limited set of schema keywords. The constructor adjusts the parsed defs before
 * any lookup: it can drop storageKey from File and it adds export defs built from existing ones.
 * resolve and matches look up each $ref by the text after its last slash. matches recurses through
 * combinators, object properties and array items, and returns false at the first keyword that
 * fails. Compiled patterns are cached in one map shared by all calls and guarded by a lock.
 */
package app.ralrevel.preview

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.regex.Pattern

class WireContract(wire: ByteArray, metricsJson: ByteArray, replicaFiles: Boolean = false) {
    /**
     * Schema defs keyed by def name; the constructor adds to and edits this map, and every $ref
     * lookup reads it.
     */
    val defs: LinkedHashMap<String, Any?>
    /**
     * Cache of compiled patterns keyed by their source text, so each pattern is compiled once per
     * instance.
     */
    private val patterns = HashMap<String, Pattern>()
    /**
     * Per metric name: its encoding, the number of its components, and whether
     * importDecimalAllowed is exactly the boolean true.
     */
    val metrics: Map<String, Triple<String, Int, Boolean>>

    init {
        val root = jObj(parseJson(wire))!!
        defs = jObj(root["\$defs"])!!
        // storageKey is removed from both properties and required, so required never demands a key
        // that is no longer declared.
        if (!replicaFiles) {
            jObj(defs["File"])!!.let { file ->
                jObj(file["properties"])!!.remove("storageKey")
                jArr(file["required"])!!.remove("storageKey")
            }
        }
        // Export variants of the metric defs, with points bounded like external metric writes
        defs["ExportExternalMetricState"] =
            (clone(defs["MetricState"]) as LinkedHashMap<String, Any?>).also { state ->
                jObj(jObj(state["properties"])!!["points"])!!["maxItems"] =
                    clone(jObj(jObj(jObj(defs["ExternalMetricWrite"])!!["properties"])!!["points"])!!["maxItems"])
            }
        // The packet's records items point at the bounded export state, so each record in an
        // export packet gets the points limit from ExternalMetricWrite; cloning first leaves
        // MetricStatePacket and MetricState unchanged.
        defs["ExportExternalMetricPacket"] =
            (clone(defs["MetricStatePacket"]) as LinkedHashMap<String, Any?>).also { packet ->
                jObj(jObj(packet["properties"])!!["records"])!!["items"] =
                    linkedMapOf<String, Any?>("\$ref" to "#/\$defs/ExportExternalMetricState")
            }
        // Under oneOf an export entity must match exactly one kind's def; getValue throws if an
        // external kind has no entry in KIND_DEFS.
        defs["ExportExternalEntity"] = linkedMapOf<String, Any?>(
            "oneOf" to ArrayList(EXTERNAL_KINDS.map { linkedMapOf<String, Any?>("\$ref" to "#/\$defs/${KIND_DEFS.getValue(it)}") }),
        )
        val metricJson = jObj(parseJson(metricsJson))!!
        // A metric whose encoding is not a string or whose components is not an array makes !!
        // throw. For example, components with three entries gives 3, and importDecimalAllowed
        // given as the string "true" gives false.
        metrics = metricJson.mapValues { (_, value) ->
            val metric = jObj(value)!!
            Triple(
                jStr(metric["encoding"])!!,
                jArr(metric["components"])!!.size,
                metric["importDecimalAllowed"] == true,
            )
        }
    }

    /**
     * Fails with an IllegalStateException naming the def when it is absent or not an object.
     */
    fun def(name: String) = jObj(defs[name]) ?: error("schema def $name")

    /**
     * Follows $ref hops until it reaches a schema without $ref; "#/$defs/Note" becomes the def
     * "Note".
     */
    fun resolve(schema: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?> {
        var current = schema
        while (true) {
            val ref = jStr(current["\$ref"]) ?: return current
            current = def(ref.substringAfterLast('/'))
        }
    }

    /**
     * Only the cache lookup is locked; matching runs outside the lock. find() is unanchored, so
     * the pattern abc accepts xabcx. UNIX_LINES treats only \n as a line end.
     */
    fun patternOk(pattern: String, text: String) = synchronized(patterns) {
        patterns.getOrPut(pattern) { Pattern.compile(pattern, Pattern.UNIX_LINES) }
    }.matcher(text).find()

    fun matches(value: Any?, s: LinkedHashMap<String, Any?>): Boolean {
        // An unknown keyword throws instead of being ignored, so a schema cannot pass silently on
        // a rule this code never checks.
        s.keys.forEach { check(it in KEYWORDS) { "Unsupported schema vocabulary: $it" } }
        // The $ref is checked together with the keywords next to it; it does not replace them.
        jStr(s["\$ref"])?.let { if (!matches(value, def(it.substringAfterLast('/')))) return false }
        // Every option is tested so that the count is exact: matching two options fails just as
        // matching none does.
        jArr(s["oneOf"])?.let { if (it.count { option -> matches(value, jObj(option)!!) } != 1) return false }
        jArr(s["anyOf"])?.let { if (it.none { option -> matches(value, jObj(option)!!) }) return false }
        jArr(s["allOf"])?.let { if (!it.all { option -> matches(value, jObj(option)!!) }) return false }
        jObj(s["not"])?.let { if (matches(value, it)) return false }
        // A missing then or else branch imposes nothing.
        jObj(s["if"])?.let { condition -> jObj(s[if (matches(value, condition)) "then" else "else"])?.let { if (!matches(value, it)) return false } }
        // containsKey lets const null require a null value.
        if (s.containsKey("const") && !jsonEquals(value, s["const"])) return false
        jArr(s["enum"])?.let { if (it.none { option -> jsonEquals(value, option) }) return false }
        s["type"]?.let { type ->
            val ok = when (jStr(type)) {
                "object" -> value is Map<*, *>
                "array" -> value is List<*>
                "string" -> value is String
                "integer" -> value is JNum && value.integer
                "number" -> value is JNum
                "boolean" -> value is Boolean
                "null" -> value == null
                else -> error("Schema type")
            }
            if (!ok) return false
        }
        if (value is Map<*, *>) {
            jArr(s["required"])?.let { required ->
                if (!required.all { value.containsKey(jStr(it)) }) return false
            }
            val properties = jObj(s["properties"])
            val additional = s["additionalProperties"]
            // Keys with no property schema pass when additionalProperties is absent or true; false
            // rejects them, and an object schema validates them.
            if (properties != null || s.containsKey("additionalProperties")) {
                for ((key, child) in value) {
                    val propertySchema = properties?.let { jObj(it[key as String]) }
                    when {
                        propertySchema != null -> if (!matches(child, propertySchema)) return false
                        additional == false -> return false
                        additional is Map<*, *> -> if (!matches(child, jObj(additional)!!)) return false
                    }
                }
            }
        }
        if (value is List<*>) {
            // Both bounds include their limit: with maxItems 5, five items pass and six fail.
            if (s["minItems"] != null && value.size < jInt(s["minItems"])) return false
            if (s["maxItems"] != null && value.size > jInt(s["maxItems"])) return false
            jObj(s["items"])?.let { if (!value.all { child -> matches(child, it) }) return false }
        }
        if (value is String) {
            // Length counts UTF-16 units, so one emoji outside the BMP counts as 2.
            if (s["minLength"] != null && value.length < jInt(s["minLength"])) return false
            if (s["maxLength"] != null && value.length > jInt(s["maxLength"])) return false
            jStr(s["pattern"])?.let { if (!patternOk(it, value)) return false }
            if (jStr(s["contentEncoding"]) == "base64" && !base64Ok(value)) return false
            if (!formatOk(jStr(s["format"]), value)) return false
        } else if (value is JNum) {
            // The bounds are inclusive. They are skipped when either number has no dec or when the
            // bound is not a JNum.
            value.dec?.let { decimal ->
                (s["minimum"] as? JNum)?.dec?.let { if (decimal < it) return false }
                (s["maximum"] as? JNum)?.dec?.let { if (decimal > it) return false }
            }
        }
        return true
    }

    companion object {
        const val WIRE_SHA = "8a83aadf5494ba637dcb986908c721b6d5526712b62cabe8df508393b25ae262"
        const val METRICS_SHA = "5184867f9d52f0d7342b4538482b71bbdc37be9e692d0f1a4a5fadad9a9d201a"
        /**
         * The keywords matches accepts; description and title are allowed but never checked.
         */
        private val KEYWORDS = setOf("\$ref", "type", "properties", "required", "additionalProperties", "oneOf", "anyOf", "not", "enum", "const", "items", "minItems", "maxItems", "minimum", "maximum", "minLength", "maxLength", "pattern", "format", "contentEncoding", "description", "allOf", "if", "then", "else", "title")
        val KIND_DEFS = mapOf("session" to "Session", "note" to "Note", "comment" to "Comment", "file" to "File", "override" to "Override", "boundary" to "Boundary", "sleep" to "CoreSleepBody", "exercise" to "CoreExerciseBody", "meal" to "CoreMealBody", "calendar" to "CoreCalendarBody", "mindfulness" to "CoreMindfulnessBody", "plannedExercise" to "CorePlannedExerciseBody", "coreAuthor" to "CoreAuthor", "profile" to "Profile", "goal" to "Goal", "settings" to "Settings", "dayReview" to "DayReview", "message" to "ConversationMessage", "memoryNote" to "MemoryNote", "memoryLinks" to "MemoryLinks", "memoryRevision" to "MemoryRevision", "memoryReceipt" to "MemoryReceipt", "savedReport" to "SavedReport", "medicalDocument" to "medicalDocument", "reportClarification" to "ReportClarification")
        /**
         * The kinds placed in ExportExternalEntity's oneOf, in this order.
         */
        val EXTERNAL_KINDS = listOf("sleep", "exercise", "meal", "calendar", "mindfulness", "plannedExercise", "profile", "goal", "settings", "dayReview", "message", "memoryNote", "memoryLinks", "memoryRevision", "memoryReceipt", "savedReport", "medicalDocument")
        /**
         * Any UUID version or variant in either letter case passes.
         */
        private val UUID_D = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\$")
        fun isKind(kind: String) = kind in KIND_DEFS

        /**
         * Unknown formats pass. date-time accepts text with or without an offset. date needs the
         * exact digit layout and a real calendar day, so February 30 fails because LocalDate.of
         * throws, and a year of 0000 fails the year >= 1 test.
         */
        fun formatOk(format: String?, text: String): Boolean = when (format) {
            null -> true
            "uuid" -> UUID_D.matches(text)
            "date-time" -> runCatching { OffsetDateTime.parse(text) }.isSuccess ||
                runCatching { LocalDateTime.parse(text) }.isSuccess
            "date" -> text.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) && runCatching {
                LocalDate.of(text.substring(0, 4).toInt(), text.substring(5, 7).toInt(), text.substring(8, 10).toInt())
            }.getOrNull()?.let { it.year >= 1 } == true
            else -> true
        }

        /**
         * The whole text goes to the sink in one chars call between begin and end, and the result
         * is read from its ok flag.
         */
        fun base64Ok(text: String): Boolean {
            val sink = Base64Sink()
            sink.begin(); sink.chars(text.toCharArray(), text.length); sink.end()
            return sink.ok
        }

        /**
         * Deep copy into fresh LinkedHashMap and ArrayList instances that keep key order; other
         * values are returned as is, and any non-String map key makes the cast throw.
         */
        fun clone(n: Any?): Any? = when (n) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { map -> n.forEach { (key, child) -> map[key as String] = clone(child) } }
            is List<*> -> ArrayList<Any?>().also { list -> n.forEach { list.add(clone(it)) } }
            else -> n
        }
    }
}
