package app.ralrevel.preview
