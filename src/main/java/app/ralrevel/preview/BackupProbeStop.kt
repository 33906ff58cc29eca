package app.ralrevel.preview

/**
 * Marker for an intentional stop at a named point. Extends [Error] so a stray
 * `catch (e: Exception)` cannot swallow the stop.
 */
class BackupProbeStop(point: String) : Error(point)
