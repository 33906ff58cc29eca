package app.ralrevel.preview

data class MemorySource(
    val kind: String, val field: String, val revision: Long,
    val current: Long?, val gone: Boolean, val text: String?,
    val long: LongText?, val pending: Boolean, val missing: Boolean,
) {
    /** True when the current revision is newer than the recorded one. */
    val laterEdit: Boolean get() = current != null && current > revision
}
