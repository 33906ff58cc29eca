/*
 * Adapts the runtime's `retry` into a `(String) -> Boolean` function by delegation.
 */
package app.ralrevel.preview

internal class ReviewAnalysisRetry(owner: AssistantRuntime) : (String) -> Boolean by owner::retry
