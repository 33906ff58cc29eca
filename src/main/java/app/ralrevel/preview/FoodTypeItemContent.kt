/*
 * Adds one clickable row per food type to a lazy list, showing the type's image beside its English
 * or Russian label as chosen by en; tapping a row hands that type's code to onChoose.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Пункты выбора типа еды: иконка и подпись на выбранном языке.
internal fun LazyListScope.foodTypeItems(
    types: List<FoodType>,
    onChoose: (code: String) -> Unit,
    en: Boolean,
) {
    // No key is given, so rows are keyed by position in the list.
    items(types) { type ->
        Row(
            Modifier.fillMaxWidth().clickable { onChoose(type.code) }.padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description marks the icon as decorative; the text next to it names the type.
            Image(painterResource(type.image), contentDescription = null, modifier = Modifier.size(36.dp))
            // When en is false, the Russian label is shown.
            Text(if (en) type.en else type.ru)
        }
    }
}
