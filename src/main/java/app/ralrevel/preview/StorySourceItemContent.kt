/*
 * Draws one story source as a bordered rounded card: it unpacks the indexed JSON at position i,
 * picks a label from its kind, formats its day, and passes these with the selection and the three
 * shared state holders to StorySourceDetail.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

class StorySourceItemContent(private val items: List<*>, private val selected: Set<*>, private val full: MutableState<JSONObject?>, private val target: MutableState<StoryTarget?>, private val day: MutableState<StoryDay?>) {
    /**
     * Each element must be an IndexedValue of JSONObject, and id is its index; a different element
     * type throws here instead of rendering.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) { @Suppress("UNCHECKED_CAST") val (id, source) = items[i] as IndexedValue<JSONObject>
        val kind = source.getString("kind")
        // The four fixed kinds get local labels, and any other kind is labelled by CoreDayReader.
        val label = when (kind) {
            "session" -> "Сеанс"; "note" -> "Заметка"; "dayReview" -> "Итог дня"; "savedReport" -> "Прежняя история"; else -> CoreDayReader.label(kind) }
        // A day that cannot be parsed is shown as stored.
        val date = source.nullable("day")?.let { raw -> runCatching { HumanDates.shortDate(LocalDate.parse(raw as CharSequence), english()) }.getOrDefault(raw) as String } ?: ""
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = .6f))) {
            StorySourceDetail(selected,id,source,date,label,full,target,day) } }
}
