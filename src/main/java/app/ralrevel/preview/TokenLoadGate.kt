/*
 * start issues a fresh token and sets loading. Only finish with the latest token clears loading,
 * so results from earlier loads are ignored.
 */
package app.ralrevel.preview

class TokenLoadGate(initialLoading: Boolean = true) {
    var loading: Boolean = initialLoading; private set
    var activeToken: Long = 0L; private set
    fun start(): Long { activeToken += 1; loading = true; return activeToken }
    fun finish(token: Long): Boolean { if (token != activeToken) return false; loading = false; return true }
}
