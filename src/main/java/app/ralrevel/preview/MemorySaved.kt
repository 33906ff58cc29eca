/*
 * Lists four save states: not saved, on device, synced, compare.
 */
package app.ralrevel.preview

enum class MemorySaved {
    NOT_SAVED,
    ON_DEVICE,
    SYNCED,
    COMPARE,
}
