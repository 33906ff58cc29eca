/*
 * Builds one StringResource per UI key, each with two items pointing into the same-named .cvr file
 * under the values and values-ru asset directories. The Compose resource runtime chooses between
 * the unqualified item and the item with the Russian LanguageQualifier, then reads the item's byte
 * range. All entries go through text(), so the directory prefix and the order of the numbers are
 * the same for every key.
 */
package app.ralrevel.preview

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Compose resource strings, read by stringResource from
 * assets/composeResources/app.ralrevel.preview/values[-ru]/strings.commonMain.cvr.
 * Each item gives the byte offset and size of the key's line in the English and Russian file.
 */
@OptIn(InternalResourceApi::class)
internal object Res {
    private const val DIR = "composeResources/app.ralrevel.preview/"

    object string {
        /**
         * For example, the English text is the 34 bytes at offset 213 of
         * values/strings.commonMain.cvr, and the Russian text is the 66 bytes at offset 309 of the
         * values-ru file.
         */
        val meal_food_name = text("meal_food_name", 213, 34, 309, 66)
        val action_add = text("action_add", 10, 22, 10, 42)
        val meal_history = text("meal_history", 248, 36, 376, 48)
        val meal_search_hint = text("meal_search_hint", 359, 48, 539, 84)
        val meal_first_time = text("meal_first_time", 103, 39, 167, 43)
        val meal_teach_prompt = text("meal_teach_prompt", 584, 49, 824, 53)
        val meal_teach_hint = text("meal_teach_hint", 504, 79, 740, 83)
        val meal_private_records_only = text("meal_private_records_only", 285, 73, 425, 113)
        val meal_create_draft = text("meal_create_draft", 61, 41, 97, 69)
        val meal_search_instead = text("meal_search_instead", 408, 59, 624, 67)
        val q_recent_foods_label = text("q_recent_foods_label", 634, 36, 878, 52)
        val meal_search_results = text("meal_search_results", 468, 35, 692, 47)
        val entity_food = text("entity_food", 33, 27, 53, 43)
        val meal_first_time_draft = text("meal_first_time_draft", 143, 69, 211, 97)
    }

    /**
     * The id is "string:" followed by the key. The first two numbers go to the item with no
     * qualifiers and the last two to the ru item, so a new key must list its English offset and
     * size before its Russian ones.
     */
    private fun text(key: String, offset: Long, size: Long, ruOffset: Long, ruSize: Long) =
        StringResource(
            "string:$key", key,
            setOf(
                ResourceItem(setOf(), DIR + "values/strings.commonMain.cvr", offset, size),
                ResourceItem(setOf(LanguageQualifier("ru")), DIR + "values-ru/strings.commonMain.cvr", ruOffset, ruSize),
            ),
        )
}
