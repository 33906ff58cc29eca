/*
 * Keeps each story id's last slide index and a viewed flag in a private preferences file per
 * namespace, and read falls back to the given initial index.
 */
package app.ralrevel.preview

import android.content.Context
import android.content.SharedPreferences

class StoryPosition(context: Context, namespace: String = "primary") {
    private val prefs = context.getSharedPreferences("preview-story-position-$namespace", Context.MODE_PRIVATE)

    fun read(id: String, initial: Int): Int =
        prefs.getInt("slide:$id", initial)

    fun viewed(id: String): Boolean = prefs.getBoolean("viewed:$id", false)

    fun save(id: String, index: Int) {
        check(index >= 0)
        // commit writes synchronously and returns false on failure, which makes the check below
        // throw IllegalStateException.
        val committed = prefs.edit()
            .putInt("slide:$id", index)
            .putBoolean("viewed:$id", true)
            .commit()
        check(committed)
    }
}
