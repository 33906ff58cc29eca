package app.ralrevel.preview

/** Builds the account panel's view data. */
suspend fun loadAccountView(g: PreviewGraph): AccountView = accountView(g)
