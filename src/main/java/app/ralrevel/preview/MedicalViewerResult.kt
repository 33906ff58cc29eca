/*
 * Reads a header and its content list, which may be null, inside one readSnapshot block, with the
 * header read first.
 */
package app.ralrevel.preview

internal suspend fun medicalViewerResult(
    graph: PreviewGraph,
    address: MedicalAddress,
): Pair<MedicalHeader, List<Pair<String, String>>?> =
    graph.store.readSnapshot {
        MedicalNative(graph.store).run {
            header(address) to content(address)
        }
    }
