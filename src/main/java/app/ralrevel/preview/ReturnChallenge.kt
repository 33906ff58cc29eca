/*
 * Holds a challenge id, nonce and expiry instant; toString hides all three.
 */
package app.ralrevel.preview

import java.time.Instant

class ReturnChallenge(val challengeId: String, val nonce: String, val expiresAt: Instant) {
    override fun toString(): String = "ReturnChallenge(***)"
}
