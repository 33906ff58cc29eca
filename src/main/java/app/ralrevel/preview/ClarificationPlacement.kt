package app.ralrevel.preview

/// Where clarifications are placed relative to the anchors.
data class ClarificationPlacement<T>(
    /// Anchor key → clarifications attached to that anchor.
    val attached: Map<String, List<T>>,
    /// Anchor key → clarifications placed as earlier ones beneath that anchor.
    val earlier: Map<String, List<T>>,
    /// Clarifications attached to no anchor.
    val prior: List<T>,
)
