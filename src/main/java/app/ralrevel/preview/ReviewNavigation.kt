/*
 * Remembers the open review day in private shared preferences. day returns it only while the open
 * flag is set, and yields null for a missing or unparsable date. close clears only the flag.
 */
package app.ralrevel.preview

import android.content.Context
import java.time.LocalDate

class ReviewNavigation(context: Context) {
    private val prefs = context.getSharedPreferences("preview-review-navigation", Context.MODE_PRIVATE)

    fun day(): LocalDate? =
        if (prefs.getBoolean("open", false)) prefs.getString("day", null)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } else null
    fun open(day: LocalDate) = check(prefs.edit().putString("day", day.toString()).putBoolean("open", true).commit())
    fun close() = check(prefs.edit().putBoolean("open", false).commit())
}
