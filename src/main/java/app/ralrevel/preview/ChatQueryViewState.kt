package app.ralrevel.preview

/** UI / cache bookkeeping for one chat query page — no I/O. */
data class ChatQueryViewState(
  val cacheKey: String,
  val page: MessagePage?,
  val inFlight: Boolean,
  val error: String? = null,
) {
  val showInitialLoading: Boolean
    get() = page == null && inFlight && error == null

  val showEmptyPlaceholder: Boolean
    get() = page != null && page.rows.isEmpty()

  /** True while an already loaded page is being loaded again. */
  fun isRefreshingLoadedPage(): Boolean = page != null && inFlight

  fun onLoadStart(): ChatQueryViewState = copy(inFlight = true)

  fun onLoadSuccess(loaded: MessagePage): ChatQueryViewState =
    copy(page = loaded, inFlight = false, error = null)

  /**
   * Keeps the old page, so a failed refresh still shows stale rows.
   */
  fun onLoadFailure(message: String): ChatQueryViewState =
    copy(inFlight = false, error = message)

  /** Ends the load, keeping the current page and error. */
  fun onLoadSettledWithoutResult(): ChatQueryViewState =
    copy(inFlight = false)

  companion object {
    // A cached page shows at once with no load running; without one, the state starts in flight so
    // the initial spinner shows.
    fun forKey(cacheKey: String, cachedPage: MessagePage?): ChatQueryViewState =
      ChatQueryViewState(
        cacheKey = cacheKey,
        page = cachedPage,
        inFlight = cachedPage == null,
        error = null,
      )
  }
}
