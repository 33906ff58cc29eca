/*
 * Holds one record as a plain data class: an id, a rev and a fields value, then optional byte,
 * string and paired Long values.
 */
package app.ralrevel.preview

/**
 * The generated equals and hashCode compare the ByteArray properties by reference, so two copies
 * holding equal bytes are not equal.
 */
data class CoreCore(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val legacy_key: ByteArray?,
    val title: ByteArray?,
    val text: ByteArray?,
    val start_s: Long?,
    val start_n: Long?,
    val end_s: Long?,
    val end_n: Long?,
    val zone: String?,
    val origin: ByteArray?,
    val source_record: ByteArray?,
    val source_package: ByteArray?,
    val source_device: ByteArray?,
    val modified_s: Long?,
    val modified_n: Long?,
    val source_version: Long?,
    val source_revision: Long?,
    val updated_s: Long?,
    val updated_n: Long?,
    val received_s: Long?,
    val received_n: Long?,
    val start_offset: Long?,
    val end_offset: Long?,
)
