package app.ralrevel.preview

/** Outcome of reading whether the current identity has a Google link. */
public sealed interface GoogleLinkStatus {
    /**
     * Equality still compares both fields; only the string form is masked.
     */
    public data class Linked(
        public val linkedAt: String,
        public val name: String?,
    ) : GoogleLinkStatus {
        // Keeps the display name out of logs and diagnostics.
        override fun toString(): String = "Linked(***)"
    }
    public data object NotLinked : GoogleLinkStatus
    /** The status could not be determined; [code] tells why. */
    public data class Unknown(public val code: String) : GoogleLinkStatus {
        /** Whether [code] is one of the loss codes in [LOST]. */
        public val lost: Boolean
            get() = code in LOST
        public companion object {
            public const val STALE: String = "stale"
            public const val INELIGIBLE: String = "ineligible"
            public const val CLOSED: String = "closed"

            /**
             * These are the codes the reader assigns itself; an engine code outside this set
             * leaves lost false.
             */
            public val LOST: Set<String> = setOf(STALE, INELIGIBLE, CLOSED)
        }
    }
}
