/*
 * Ranks previously used foods from meal history and adds small helpers for meal positions.
 * pastFoods reads inside one store snapshot, gathers meal ids, resolves each through
 * g.authors.single, and folds every named position into a map keyed by its normalized name.
 */
package app.ralrevel.preview

/**
 * Past foods keyed by exact name across committed and pending meals, ordered by use count, then
 * most recent use, then name.
 */
fun pastFoods(g: PreviewGraph, exclude: String): List<PastFood> = g.store.readSnapshot {
  // UNION removes duplicates, so an id in several tables is visited once.
  val ids =
    g.store
      .query(
        """SELECT id FROM entity WHERE kind='meal' AND deleted=0 AND hidden=0
        UNION SELECT target FROM author_pending WHERE kind='meal'
        UNION SELECT id FROM source_pending WHERE kind='meal' AND deleted=0""",
      )
      .use { c -> buildList {
        while (c.moveToNext()) add(c.getBlob(0)) } }
  val out = mutableMapOf<String, PastFood>()
  for (id in ids) {
    val hex = id.uuid()
    if (hex == exclude) continue
    val e = g.authors.single(id)
    // A non-null hidden flag on the value overrides the one on the source.
    if (e.source.deleted || (e.value.hidden ?: e.source.hidden)) continue
    val m = e.value.meal ?: e.source.meal ?: continue
    val positions = m.items.orEmpty()
    val photo = m.positionPhoto()
    positions.forEach {
      val k = foodNameKey(it.name.orEmpty())
      if (k.isEmpty()) return@forEach
      val old = out[k]
      // A newer use replaces the stored food, time and photo but keeps counting; for example,
      // stored at 10 with count 2 plus a meal at 20 gives the new food with count 3.
      out[k] = if (old != null && old.at >= e.time.start) old.copy(count = old.count + 1)
      else PastFood(it, e.time.start, (old?.count ?: 0) + 1, photo)
    }
  }
  out.values.sortedWith(compareByDescending<PastFood> { it.count }.thenByDescending { it.at }.thenBy { it.food.name })
}

fun AuthorMealValue.withPositions(positions: List<AuthorFoodValue>): AuthorMealValue =
  AuthorNutrition.items(this, positions)

fun AuthorFoodValue.from(source: String?): AuthorFoodValue =
  copy(foodType = foodType ?: FoodTypes.fromName(name)?.code ?: "other", inputSource = source)

/**
 * The meal's only photo, when the meal has exactly one position.
 */
fun AuthorMealValue.positionPhoto(): AuthorPhotoValue? = photos?.singleOrNull()?.takeIf { items?.size == 1 }
