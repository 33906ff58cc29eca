package app.ralrevel.preview

/** Access to the stored deletion record and its context. */
interface DeletionLink {
  fun record(): DeletionRecord?

  fun context(): DeletionContext?

  fun begin(precheck: () -> String?, make: (DeletionContext) -> DeletionRecord): DeletionRecord

  /**
   * The result is nullable, so callers cannot assume a record afterwards.
   */
  fun advance(op: String, next: (DeletionRecord) -> DeletionRecord): DeletionRecord?
}
