package app.ralrevel.preview

/** A proven refusal; [code] is a code from the closed refusal table. */
class ReturnRefused(val code: String) : IllegalStateException("return_refused:$code")
