/*
 * Lists four memory modes; only NEW and DRAFT count as editing.
 */
package app.ralrevel.preview

enum class MemoryMode {
    NEW,
    DRAFT,
    VIEW,
    DELETED,
    ;

    val editing: Boolean get() = this == NEW || this == DRAFT
}
