/*
 * Holds optional text with page, page count, start and end positions, size and digest.
 */
package app.ralrevel.preview

data class MedicalSpan(val text:String?,val page:Int,val pages:Int,val start:Int,val end:Int,val bytes:Int,val sha256:String?)
