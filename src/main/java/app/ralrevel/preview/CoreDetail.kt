/*
 * Collects label-value line pairs with optional segments, start and end times, photo files, long
 * texts and facts; every property except lines has a default.
 */
package app.ralrevel.preview

import java.io.File

data class CoreDetail(
    val lines: List<Pair<String, String>>,
    val stages: List<SleepSegment> = emptyList(),
    val start: Long = 0L,
    val end: Long = 0L,
    val startNano: Int = 0,
    val endNano: Int = 0,
    val originalPhotos: List<File> = emptyList(),
    val long: List<CoreLongText> = emptyList(),
    val facts: CoreFacts = CoreFacts(),
)
