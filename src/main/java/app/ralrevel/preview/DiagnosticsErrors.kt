/*
 * Exports the crash journal built from the given context as a string.
 */
package app.ralrevel.preview

import android.content.Context

internal suspend fun loadCrashJournal(context: Context): String =
    CrashJournal(context).export()
