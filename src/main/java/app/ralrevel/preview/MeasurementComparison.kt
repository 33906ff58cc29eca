package app.ralrevel.preview

/** Повторный замер рядом с каноническим и вес из профиля. */
internal data class MeasurementComparison(
    val retry: MeasurementEditor,
    val canonical: MeasurementEditor,
    val profileWeight: Double?,
)
