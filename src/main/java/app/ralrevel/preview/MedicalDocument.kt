/*
 * Holds document fields as raw bytes plus revision, receive time and deletion flag; equality
 * compares arrays by reference.
 */
package app.ralrevel.preview

data class MedicalDocument(val id: ByteArray, val rev: Long, val source_key: ByteArray, val category: ByteArray, val category_label: ByteArray, val title: ByteArray, val source_id: ByteArray, val source_name: ByteArray, val source_package: ByteArray, val source_date: ByteArray?, val fhir_type: ByteArray, val json: ByteArray, val received_at: Long, val source_deleted: Boolean)
