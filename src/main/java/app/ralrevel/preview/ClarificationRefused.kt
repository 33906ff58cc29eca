package app.ralrevel.preview

/// A refusal carrying its named code.
class ClarificationRefused(val code: String) : IllegalStateException(code)
