package app.ralrevel.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each wrapper here only reads or writes the value of the state passed in. A read through a
 * wrapper is still a snapshot read, so a composable that calls one recomposes when that state
 * changes.
 */
private fun dateState4(state: MutableState<LocalDate>): LocalDate = state.value
private fun dateState7(state: MutableState<LocalDate>): LocalDate = state.value
private fun dayViewState10(state: MutableState<DayView?>): DayView? = state.value
private fun boolState13(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState14(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState16(state: MutableState<String?>): String? = state.value
private fun boolState19(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState20(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState22(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState23(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState25(state: MutableState<String?>): String? = state.value
private fun boolState28(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState29(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState31(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState32(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState35(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState36(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState38(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState39(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState41(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState42(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState44(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState45(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState47(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState48(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState50(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState51(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState53(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState54(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState56(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState57(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState59(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState60(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState62(state: MutableState<String?>): String? = state.value
private fun stringState65(state: MutableState<String?>): String? = state.value
private fun boolState68(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState69(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState71(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState72(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState74(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState75(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState77(state: MutableState<String?>): String? = state.value
private fun boolState80(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState81(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState83(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState84(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState86(state: MutableState<String?>): String? = state.value
private fun stringState89(state: MutableState<String?>): String? = state.value
private fun boolState92(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState93(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState95(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState96(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState98(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState99(state: MutableState<Boolean>, v: Boolean) { state.value = v }
/**
 * Reads intValue from a MutableIntState, which holds a primitive Int, so no boxing happens on each
 * read.
 */
private fun intState101(state: MutableIntState): Int = state.intValue
private fun intState104(state: MutableIntState): Int = state.intValue
private fun boolState107(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState108(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState110(state: MutableState<String?>): String? = state.value
private fun stringState113(state: MutableState<String?>): String? = state.value
/**
 * Reads longValue from a MutableLongState, which holds a primitive Long, so no boxing happens on
 * each read.
 */
private fun longState116(state: MutableLongState): Long = state.longValue
private fun stringState119(state: MutableState<String?>): String? = state.value
private fun stringState122(state: MutableState<String?>): String? = state.value
private fun pairState125(state: MutableState<Pair<String, List<DayEntry>>?>): Pair<String, List<DayEntry>>? = state.value
private fun entryState128(state: MutableState<DayEntry?>): DayEntry? = state.value
private fun entryState131(state: MutableState<DayEntry?>): DayEntry? = state.value
private fun stringState134(state: MutableState<String?>): String? = state.value
private fun boolState138(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState139(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState141(state: MutableState<String?>): String? = state.value
private fun boolState147(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState148(state: MutableState<Boolean>, v: Boolean) { state.value = v }
/**
 * Unlike the String? wrappers around it, this takes a non-null String state, so it never returns
 * null.
 */
private fun stringState150(state: MutableState<String>): String = state.value
private fun stringState153(state: MutableState<String?>): String? = state.value
/**
 * Takes a non-null String state like stringState150, so it never returns null.
 */
private fun stringState156(state: MutableState<String>): String = state.value
private fun stringState159(state: MutableState<String?>): String? = state.value

/**
 * Copies one entry into the three edit fields. editId receives uuid(entry.id) rather than entry.id
 * itself, and a null name is written as is, leaving editAuthor null.
 */
private fun openAuthor(
    editId: MutableState<String?>,
    editKind: MutableState<String?>,
    editAuthor: MutableState<String?>,
    entry: DayEntry,
    name: String?,
) {
    setStringState154(editId, uuid(entry.id))
    setStringState151(editKind, entry.kind)
    setStringState157(editAuthor, name)
}
private fun boolState162(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState163(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState167(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState168(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState170(state: MutableState<String?>): String? = state.value
private fun stringState173(state: MutableState<String>): String = state.value
private fun intState177(state: MutableIntState): Int = state.intValue
private fun boolState180(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState181(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun intState183(state: MutableIntState): Int = state.intValue
private fun stringState186(state: MutableState<String?>): String? = state.value
private fun stringState189(state: MutableState<String?>): String? = state.value
private fun boolState192(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState193(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Closes the chooser, stores the picked date and clears the related text state.
private fun choose(
    showChooser: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    dateText: MutableState<String?>,
    date: LocalDate,
) {
    setBoolState181(showChooser, false)
    setDateState5(selectedDate, date)
    setStringState26(dateText, null)
}
private fun stringState195(state: MutableState<String?>): String? = state.value

/**
 * The held Set is returned by reference. A change is only observed when a new Set is assigned to
 * the state.
 */
private fun dateSetState204(state: MutableState<Set<LocalDate>>): Set<LocalDate> = state.value
private fun intState213(state: MutableIntState): Int = state.intValue
/**
 * runCatching catches every Throwable, so a failed read, a failed switch to Dispatchers.IO or a
 * cancellation all come back as null instead of propagating. Only e.id is used from the entry, and
 * the read runs on Dispatchers.IO so the calling thread is not blocked while it waits.
 */
internal suspend fun reread(graph: PreviewGraph, e: DayEntry): DayEntry? = runCatching {
    withContext(Dispatchers.IO) { graph.reader.stored(e.id) }
}.getOrNull()
