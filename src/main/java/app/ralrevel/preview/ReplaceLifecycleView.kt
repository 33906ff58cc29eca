package app.ralrevel.preview

import android.database.Cursor
import java.io.Closeable

/** The durable replica lifecycle row: its state, h and released flag. */
data class ReplaceLifecycleView(val state: String, val h: Long, val released: Int) {
    companion object {
        /**
         * With no row, this returns state none, h -1 and released 0.
         */
        fun of(s: NativeStore): ReplaceLifecycleView = s.query(
            "SELECT state,coalesce(h,-1),released FROM replica_lifecycle WHERE singleton=1").use {
            if (it.moveToFirst()) ReplaceLifecycleView(it.getString(0), it.getLong(1), it.getInt(2))
            else ReplaceLifecycleView("none", -1, 0)
        }
    }
}
