/*
 * Chooses the route from an entry's kind and strips the kind: prefix from its style key.
 */
package app.ralrevel.preview

fun entryRoute(e: DayEntry): EntryRoute =
    if (e.kind == "measurement") EntryRoute.Measurement(uuid(e.id), e.styleKey.removePrefix("kind:"))
    else EntryRoute.Detail(uuid(e.id))
