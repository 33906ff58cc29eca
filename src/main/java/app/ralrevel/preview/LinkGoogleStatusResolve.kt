package app.ralrevel.preview

/** Resolves the Google link binding for the given owner and installation. */
private suspend fun linkGoogleStatusResolve(
    reader: GoogleLinkStatusReader,
    pass: GoogleLinkStatusReader.Pass,
    owner: String,
    installation: String,
    display: GoogleDisplayCache,
): GoogleLinkStatusReader.Bound = reader.resolve(pass, owner, installation, display)
