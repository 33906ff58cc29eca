package app.ralrevel.preview

/** Порт удаления поверх канала: запись, контекст, начало и продвижение удаления для базы [db]. */
class LinkDeletionPort(private val link: DeviceLink, private val db: String,
                       private val hydrated: () -> Boolean) : DeletionLink {
    /**
     * record is not scoped to a database, while context, begin and advance always use this port's
     * db.
     */
    override fun record(): DeletionRecord? = link.deletion()
    override fun context(): DeletionContext? = link.deletionContext(db)
    /**
     * The fixed db and the hydrated check travel with the caller's precheck and factory.
     */
    override fun begin(precheck: () -> String?, make: (DeletionContext) -> DeletionRecord) =
        link.beginDeletion(db, precheck, hydrated, make)
    override fun advance(op: String, next: (DeletionRecord) -> DeletionRecord) =
        link.advanceDeletion(op, db, next)
}
