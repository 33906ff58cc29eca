/*
 * Decides whether to offer cold-start onboarding from four inputs: whether the link is fresh, the
 * hold reason, the editor profile's onboarding flag, and any dismissal recorded for this database
 * and dataset scope.
 */
package app.ralrevel.preview

import kotlinx.coroutines.CoroutineScope

internal class ColdStartOffer(private val graph: PreviewGraph) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val editor = graph.personal.profile()
        // An unreadable link counts as not fresh.
        val fresh = try {
            graph.link.mode == "new" || graph.replicaHydrated
        } catch (unreadable: LinkUnreadable) {
            false
        }
        // If reading the hold reason throws, link_unreadable is used instead, so the check still
        // returns a result.
        val reason = runCatching { graph.hold.reason() }.getOrDefault("link_unreadable")
        // The database name and dataset scope are joined with a bar, so a dismissal counts only
        // for that exact pair.
        val dismissKey = "${graph.databaseName}|${datasetScope(graph.store)}"
        return shouldOfferColdStartOnboarding(
            fresh,
            reason,
            editor.body.getBoolean("onboarding"),
            graph.onboardingDismissals.isDismissed(dismissKey),
        )
    }
}
