package app.ralrevel.preview

/** An HTTP error reply with its status, code and optional reason. */
class HttpFault(val status: Int, val code: String, val reason: String? = null) : Exception("HTTP $status $code")
