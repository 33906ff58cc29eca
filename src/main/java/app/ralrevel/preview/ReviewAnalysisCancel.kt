/*
 * Adapts the runtime's `cancel` into a `(String) -> Boolean` function by delegation.
 */
package app.ralrevel.preview

internal class ReviewAnalysisCancel(owner: AssistantRuntime) : (String) -> Boolean by owner::cancel
