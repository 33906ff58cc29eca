/*
 * Expands a Material 3 bottom sheet; the call suspends until the expand animation finishes.
 */
package app.ralrevel.preview

import androidx.compose.material3.SheetState

import kotlinx.coroutines.CoroutineScope

private class ExpandSheet(
    private val sheet: SheetState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        sheet.expand()
    }
}
