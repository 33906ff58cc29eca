/*
 * Draw callback that draws nothing, leaving the given DrawScope untouched when invoked.
 */
package app.ralrevel.preview

import androidx.compose.ui.graphics.drawscope.DrawScope

private object ProgressIndicatorDrawScope : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {}
}
