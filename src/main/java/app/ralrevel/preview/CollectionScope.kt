package app.ralrevel.preview

/** Флаг потока: выставляется на время выполнения тела [CollectionAdmission.pass]. */
object CollectionScope {
    /**
     * Unset reads as null, not false, on threads never inside pass.
     */
    val active = ThreadLocal<Boolean>()
}
