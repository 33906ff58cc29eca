/*
 * Replaces one fixed API origin with another; other origins pass unchanged.
 */
package app.ralrevel.preview

fun savedApiOrigin(origin: String) =
    if (origin == "https://next-api.service.example/") "https://api.service.example/" else origin
