/*
 * List-row data for one medical document: address, labels, receipt time, deletion flag.
 */
package app.ralrevel.preview

data class MedicalHeader(val address: MedicalAddress, val title: String, val category: String, val source: String, val received: Long, val deleted: Boolean)
