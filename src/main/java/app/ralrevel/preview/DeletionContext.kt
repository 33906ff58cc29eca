/*
 * Holds the user, installation, origin and database identifiers for a deletion.
 */
package app.ralrevel.preview

data class DeletionContext(val userId: String, val installationId: String, val origin: String, val db: String)
