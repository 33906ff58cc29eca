/*
 * Returns true only when value equals stamp, as plain Long equality.
 */
package app.ralrevel.preview

internal suspend fun matchesStamp(
    value: Long,
    stamp: Long,
): Boolean = value == stamp
