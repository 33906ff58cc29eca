/*
 * Keeps an entry's id, revision counters, JSON body and links, plus its deletion and sync status.
 */
package app.ralrevel.preview

import org.json.JSONObject

/**
 * If linksId is left out, it is derived from id by MemoryStore.linksId when the object is built;
 * status defaults to "synced" and deleted to false.
 */
data class MemoryEditor(val id:String,val rev:Long,val generation:Long,val linksRev:Long,val body:JSONObject,val links:JSONObject,val deleted:Boolean=false,val status:String="synced",val linksId:String=MemoryStore.linksId(id))
