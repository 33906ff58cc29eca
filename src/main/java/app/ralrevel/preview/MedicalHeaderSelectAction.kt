/*
 * Selects a tapped header by writing its address id, revision and scope into three shared
 * MutableState holders, so whatever reads them recomposes.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class MedicalHeaderSelectAction(
    private val header: MedicalHeader,
    private val selected: MutableState<String?>,
    private val rev: MutableState<Long>,
    private val scopeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = header.address.id
        rev.value = header.address.rev
        scopeState.value = header.address.scope
    }
}
