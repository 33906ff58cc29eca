/*
 * Renders one list entry, which must be a pair, as text: a label followed by its value.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PairLabelItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        @Suppress("UNCHECKED_CAST")
        val field = item as Pair<Any, Any>
        // The label is read from medicalLabels at the position where the pair's first element
        // appears in MedicalNative.fields.
        Text("${medicalLabels[MedicalNative.fields.indexOf(field.first)]}: ${field.second}")
    }
}
