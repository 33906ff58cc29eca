/*
 * Click action that makes this file's path the current value of the shared selection state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.io.File

internal class SelectPhotoAction(
    private val file: File,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = file.path
    }
}
