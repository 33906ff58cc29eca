package app.ralrevel.preview

fun personalSheetProfile(graph: PreviewGraph): PersonalEditor =
    graph.personal.profile()
