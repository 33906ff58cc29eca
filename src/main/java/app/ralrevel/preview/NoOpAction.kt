/*
 * Singleton callback whose invoke does nothing and returns Unit.
 */
package app.ralrevel.preview

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
