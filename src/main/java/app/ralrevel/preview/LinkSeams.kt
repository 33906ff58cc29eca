package app.ralrevel.preview

/** Replaceable link dependencies: keys, storage and transport. */
class LinkSeams(val keys: InstallationIdentity? = null,
                val storage: LinkStorage? = null,
                val net: LinkHttp? = null)
