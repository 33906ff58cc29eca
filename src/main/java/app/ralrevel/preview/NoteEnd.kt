package app.ralrevel.preview

import java.time.Instant
import org.json.JSONObject

object NoteEnd {
    // An end is valid when it is absent or strictly after the start.
    fun valid(start: Instant, end: Instant?): Boolean = end == null || end.isAfter(start)

    // The wire spelling of the end: omitted when not set, JSON null to clear, an object to set.
    fun put(body: JSONObject, set: Boolean, seconds: Long?, nanos: Int?) {
        if (!set) return
        // Seconds go out as a decimal string and a missing nanos as 0. Seconds 90 with nanos null
        // gives {"s":"90","n":0}.
        body.put("end", seconds?.let { json("s" to it.toString(), "n" to (nanos ?: 0)) } ?: JSONObject.NULL)
    }

    // The request's end field. Untouched leaves an existing end as it is; Set writes an explicit end,
    // and a null Set clears it.
    sealed interface Edit {
        object Untouched : Edit
        data class Set(val at: Instant?) : Edit
    }
}
