/*
 * Suspends while the given Material 3 sheet animates to its expanded state.
 */
package app.ralrevel.preview

import androidx.compose.material3.SheetState

internal suspend fun expandDetailSheet(detailSheet: SheetState) {
    detailSheet.expand()
}
