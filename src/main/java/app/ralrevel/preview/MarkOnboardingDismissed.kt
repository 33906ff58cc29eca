package app.ralrevel.preview

/**
 * Records the onboarding as dismissed for this database and dataset scope;
 * failures are ignored.
 */
internal fun markOnboardingDismissed(graph: PreviewGraph) {
    runCatching {
        // The key joins database name and scope with "|", so each pair is dismissed on its own.
        graph.onboardingDismissals.markDismissed(
            graph.databaseName + "|" + datasetScope(graph.store),
        )
    }
}
