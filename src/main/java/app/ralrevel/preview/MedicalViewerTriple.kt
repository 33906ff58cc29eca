package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal suspend fun medicalViewerTriple(
    graph: PreviewGraph,
    address: MedicalAddress,
    before: MutableState<Long?>,
): Triple<MedicalHeader, List<Long>, List<Pair<String, String>>> =
    graph.store.readSnapshot {
        MedicalNative(graph.store).run {
            Triple(header(address), versions(address, before.value), details(address))
        }
    }
