package app.ralrevel.preview.calc

object HealthSourceNames {
    /**
     * Ranks a package name: one listed name gets 0, another gets 2, and null or anything else gets
     * 1.
     */
    fun rank(pkg: String?): Int = when (pkg) { "com.huami.watch.hmwatchmanager" -> 0; "com.google.android.apps.fitness" -> 2; else -> 1 }
}
