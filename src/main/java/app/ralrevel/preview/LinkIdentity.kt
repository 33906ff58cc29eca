package app.ralrevel.preview

/** Identity of a linked installation: device, kind, owner and writer. */
data class LinkIdentity(val installation: String, val device: String, val kind: String,
                        val owner: String, val writer: String)
