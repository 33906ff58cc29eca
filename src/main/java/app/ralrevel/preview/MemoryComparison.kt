/*
 * Pairs a local and a remote MemoryEditor so that both can be examined together.
 */
package app.ralrevel.preview

data class MemoryComparison(val local:MemoryEditor,val remote:MemoryEditor)
