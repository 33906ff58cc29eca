/*
 * Suspending contract for a health data source, offering per-kind permission checks, paged
 * time-window reads, and token-based change queries.
 */
package app.ralrevel.preview

import java.time.Instant

interface HealthSourcePort{suspend fun permitted(kind:String):Boolean;suspend fun read(kind:String,start:Instant,end:Instant,page:String?):HealthPage;suspend fun token(kind:String):String?;suspend fun changes(kind:String,token:String):HealthPage}
