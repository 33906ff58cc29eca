package app.ralrevel.preview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the user-facing name of an app from its package name using the installed-app catalog,
 * and tracks the packages that are hidden from display.
 */
object PhoneApps {
  /**
   * Stays null until attach runs. Until then, shown never uses a local catalog name.
   */
  @Volatile var names: ((String) -> String?)? = null

  /** Packages never shown: this app's own variants, the Android system and the system UI. */
  val ALWAYS_EXCLUDED: Set<String> = setOf(
    "app.ralrevel.assistant",
    "app.ralrevel.preview",
    "app.ralrevel.assistant.acceptance",
    "app.ralrevel.preview.acceptance",
    "android", "com.android.systemui"
  )

  @Volatile private var known: Set<String>? = null
  @Volatile private var homeChecked = 0L
  private val homeLock = Object()
  @Volatile var hidden: () -> Set<String> = { ALWAYS_EXCLUDED }

  /**
   * Always-excluded packages plus this app and every launcher package seen so far; the result is
   * reused for up to a minute.
   */
  fun excludedPackages(context: Context): Set<String> {
    val now = System.nanoTime()
    // Fast path without the lock. nanoTime is monotonic, so the 60 s window survives wall-clock
    // changes.
    known?.let { if (now - homeChecked < 60_000_000_000L) return it }
    return synchronized(homeLock) {
      val prefs = context.getSharedPreferences("usage-collector", Context.MODE_PRIVATE)
      val current = runCatching {
        context.packageManager.resolveActivity(
          Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName
      }.getOrNull()
      // Copied because the set returned by getStringSet must not be modified.
      var remembered = prefs.getStringSet("homes", emptySet())?.toSet().orEmpty()
      // Launchers are only ever added, never removed, so a former home app stays hidden.
      if (current != null && current !in ALWAYS_EXCLUDED && current !in remembered) {
        remembered = remembered + current
        prefs.edit().putStringSet("homes", remembered).apply()
      }
      (ALWAYS_EXCLUDED + context.packageName + remembered).also { known = it; homeChecked = now }
    }
  }

  /** True only when the display scope applies and the package is hidden. */
  fun excluded(app: String, applyDisplayScope: Boolean): Boolean =
    applyDisplayScope && app in hidden()

  private val packageRx = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
  private data class Known(val label: String?, val locale: String, val at: Long)
  private val cache = ConcurrentHashMap<String, Known>()

  /** Resolves display names through the given PackageManager. */
  fun attach(pm: PackageManager) {
    names = { label(pm, it) }
  }

  /**
   * The hidden set is recomputed through excludedPackages, which reuses its result for up to a
   * minute.
   */
  fun attach(context: Context) = context.packageManager.let { pm -> attach(pm); hidden = { excludedPackages(context) } }

  /** The stored label if usable, otherwise the local catalog name when allowed, otherwise the package. */
  fun shown(app: String, label: String?, allowLocalName: Boolean): String =
    stored(app, label) ?: (if (allowLocalName) names?.invoke(app) else null) ?: app

  /** The stored label, unless it is missing, blank or just the package name. */
  fun stored(app: String, label: String?): String? =
    label?.takeIf { it.isNotBlank() && it != app }

  /**
   * Resolve a label from the installed-app catalog; null means "show the package as-is". Resolved
   * labels are cached per locale; failed lookups are retried after five minutes.
   */
  fun label(pm: PackageManager, app: String): String? {
    // Single-segment names such as "android" fail the pattern and return null without any lookup.
    if (app.length > 255 || !packageRx.matches(app)) return null
    val locale = Locale.getDefault().toLanguageTag()
    val now = System.nanoTime()
    val cached = cache[app]
    // A found label is kept until the locale changes. A null result is kept only for 300 s.
    if (cached != null && cached.locale == locale && (cached.label != null || now - cached.at < 300_000_000_000L)) {
      return cached.label
    }
    val resolved = try {
      pm.getApplicationInfo(app, 0).loadLabel(pm).toString()
        .let { clean(it) }?.takeIf { it != app }
    } catch (e: PackageManager.NameNotFoundException) {
      null
    } catch (e: RuntimeException) {
      null
    }
    // Misses are cached too, so a missing package is not queried again within five minutes.
    cache[app] = Known(resolved, locale, now)
    return resolved
  }

  /** Replace control characters, collapse whitespace, and cap a label at 120 code points. */
  fun clean(raw: String?): String? {
    val folded = raw.orEmpty().map { if (Character.isISOControl(it)) ' ' else it }.joinToString("")
      .trim().replace(Regex("\\s+"), " ")
    if (folded.isEmpty()) return null
    // Cuts at a code-point offset so a surrogate pair is never split.
    return if (folded.codePointCount(0, folded.length) <= 120) folded else
      folded.substring(0, folded.offsetByCodePoints(0, 120))
  }
}
