/*
 * Groups owner, installation and scope strings into one immutable value.
 */
package app.ralrevel.preview

data class BackupContext(
    val owner: String, val installation: String, val scope: String,
)
