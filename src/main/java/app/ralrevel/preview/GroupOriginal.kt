/*
 * Holds one original member row of a group: its id, time span and flags.
 */
package app.ralrevel.preview

import java.time.Instant

data class GroupOriginal(val id:ByteArray,val pkg:String?,val start:Instant,val end:Instant?,val deleted:Boolean,val accepted:Boolean,val representative:Boolean,val status:String?)
