/*
 * Four boolean flags for save, edit, delete and restore, compared by value.
 */
package app.ralrevel.preview

data class MemoryActions(val save:Boolean,val edit:Boolean,val delete:Boolean,val restore:Boolean)
