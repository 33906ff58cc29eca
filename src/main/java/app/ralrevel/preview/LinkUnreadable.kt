package app.ralrevel.preview

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import org.json.JSONException

/**
 * Связка не прочитана.
 */
class LinkUnreadable(cause: Throwable) : ReplacementHold("link_unreadable", cause) {
    /** Имя класса причины или «error», если оно пустое. */
    val detail: String = cause::class.java.simpleName.ifEmpty { "error" }

    /**
     * ProviderException is unchecked and is not a GeneralSecurityException, so it is listed on its
     * own. Anything else, such as NullPointerException, is returned unwrapped for the caller to
     * throw.
     */
    companion object {
        /** Ошибки чтения связки оборачивает в [LinkUnreadable], прочие возвращает как есть. */
        fun of(e: Exception): Exception = when (e) {
            is IOException,
            is GeneralSecurityException,
            is ProviderException,
            is JSONException,
            is IllegalArgumentException,
            is IllegalStateException -> LinkUnreadable(e)
            else -> e
        }
    }
}
