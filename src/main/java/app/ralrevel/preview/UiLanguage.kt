package app.ralrevel.preview

/**
 * Единая точка переключения языка интерфейса.
 */
object UiLanguage {
    /** Флаг английского интерфейса. @Volatile — для доступа из разных потоков. */
    @Volatile
    var english: Boolean = false
}
