/*
 * Adapts the runtime's `resume` into a `(String) -> Boolean` function by delegation.
 */
package app.ralrevel.preview

internal class ReviewAnalysisResume(owner: AssistantRuntime) : (String) -> Boolean by owner::resume
