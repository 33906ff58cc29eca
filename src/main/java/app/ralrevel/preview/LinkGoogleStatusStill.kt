package app.ralrevel.preview

/** Asks [reader] whether the key of [own] is still current for [pass]. */
private suspend fun linkGoogleStatusStill(
    reader: GoogleLinkStatusReader,
    pass: GoogleLinkStatusReader.Pass,
    own: OwnLink,
): Boolean = reader.still(pass, own.key)
