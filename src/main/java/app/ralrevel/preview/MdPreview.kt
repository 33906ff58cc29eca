package app.ralrevel.preview

/** Parsed markdown: a sequence of blocks plus whether the source was truncated. */
data class MdPreview(val blocks: List<MdBlock>, val truncated: Boolean)
