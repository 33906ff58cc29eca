package app.ralrevel.preview

/** A deletion refusal identified by its [code]. */
class DeletionRefused(val code: String) : IllegalStateException("deletion_refused:$code")
