/*
 * Within one readSnapshot block, reads the header, versions(address, before) and the details, and
 * returns them in that order.
 */
package app.ralrevel.preview

internal suspend fun medicalViewerTriple(
    graph: PreviewGraph,
    address: MedicalAddress,
    before: Long,
): Triple<MedicalHeader, List<Long>, List<Pair<String, String>>> =
    graph.store.readSnapshot {
        MedicalNative(graph.store).run {
            Triple(header(address), versions(address, before), details(address))
        }
    }
