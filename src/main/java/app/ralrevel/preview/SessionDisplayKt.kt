/*
 * Chooses which session apps appear in details, with phone layouts keeping visible apps unless
 * none are visible, and tests a seconds threshold.
 */
@file:JvmName("SessionDisplayKt")

package app.ralrevel.preview

internal fun sessionAppsForDetails(entry: DayEntry): List<SessionApp> =
    if (entry.layout != TimelineKind.PHONE) entry.appTotals else entry.appTotals.filter { it.visible }.ifEmpty { entry.appTotals }
internal fun meetsAppThreshold(activeMillis: Long, thresholdSeconds: Int): Boolean = activeMillis >= thresholdSeconds * 1_000L
