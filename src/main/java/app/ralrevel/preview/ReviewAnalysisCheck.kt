/*
 * Adapts the runtime's `check` into a `(String) -> Boolean` function by delegation.
 */
package app.ralrevel.preview

internal class ReviewAnalysisCheck(owner: AssistantRuntime) : (String) -> Boolean by owner::check
