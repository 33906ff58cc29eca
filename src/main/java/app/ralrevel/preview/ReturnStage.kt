/*
 * Coarse stages of a return, with UNKNOWN before any is known.
 */
package app.ralrevel.preview

enum class ReturnStage { UNKNOWN, PREPARING, PAGES, FINISHING }
