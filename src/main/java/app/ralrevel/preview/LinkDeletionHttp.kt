/*
 * Adapts DeletionHttp onto a DeviceLink: each call or status request is forwarded to the link, and
 * its reply is turned into a LinkedHashMap through objOf.
 */
package app.ralrevel.preview

import java.util.LinkedHashMap

/** Тонкая обёртка: HTTP делегирован [deletionCall]/[deletionStatus] (канал link). */
class LinkDeletionHttp(private val link: DeviceLink) : DeletionHttp {
    /**
     * deletionCall takes purpose first, and the optional body map goes through jsonOf before
     * sending.
     */
    @Throws(HttpFault::class)
    override fun call(ctx: DeletionContext, op: String, purpose: String, method: String, path: String,
                      body: LinkedHashMap<String, Any?>?): LinkedHashMap<String, Any?> =
        objOf(link.deletionCall(purpose, ctx, op, method, path, jsonOf(body)))
    override fun status(origin: String, op: String, secret: String): LinkedHashMap<String, Any?> =
        objOf(link.deletionStatus(origin, op, secret))
}
