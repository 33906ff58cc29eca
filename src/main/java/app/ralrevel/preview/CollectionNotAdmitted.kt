package app.ralrevel.preview

/** Отказ гейта с причиной [reason]. */
class CollectionNotAdmitted(val reason: String) : IllegalStateException("collection_not_admitted:$reason")
