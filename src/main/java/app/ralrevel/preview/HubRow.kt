/*
 * Bundles a module-internal row's tag, label, icon, optional value text and an action lambda.
 */
package app.ralrevel.preview

import androidx.compose.ui.graphics.vector.ImageVector

internal class HubRow(
    val tag: String,
    val label: String,
    val icon: ImageVector,
    val value: String? = null,
    val action: () -> Unit,
)
