/*
 * Returns the source's calendars when permitted, otherwise an empty list.
 */
package app.ralrevel.preview

internal suspend fun PreviewGraph.loadCalendars(): List<SourceCalendar> =
    if (calendars.source.permitted()) calendars.source.calendars() else emptyList()
