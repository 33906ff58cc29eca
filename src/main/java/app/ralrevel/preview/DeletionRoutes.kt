package app.ralrevel.preview

/** Deletion routes; [PHONE] lists the requests the phone may send. */
object DeletionRoutes {
  const val PREPARE = "/v1/account/deletion/prepare"
  const val CONFIRM = "/v1/account/deletion"
  const val CANCEL = "/v1/account/deletion/cancel"
  const val STATUS = "/v1/public/account-deletion/status"
  const val INSTALLATION = "/v1/installation"

  /**
   * STATUS is left out, so the phone never sends the public status request.
   */
  val PHONE = setOf("POST $PREPARE", "POST $CONFIRM", "POST $CANCEL", "GET $INSTALLATION")
}
