/*
 * Stores an author revision, an AuthorValue keyed by id and rev, as one row in core_author or
 * desired_author plus ordered child rows for foods, photos, estimates and estimate foods, and
 * rebuilds it from those same tables. put and read share one column layout: strings go in as UTF-8
 * blobs, doubles as raw IEEE 754 long bits, instants as separate seconds and nanos, and each
 * optional nested object gets a _set flag. read calls foods, photos and estimates for the child
 * tables. source reuses foods and photos to build an AuthorSource from live_core_event and related
 * live tables inside store.readSnapshot.
 */
package app.ralrevel.preview

import android.database.Cursor
import java.time.Instant

class AuthorNative(private val store: NativeStore){
  /**
   * Decodes a blob column as UTF-8, which matches the toByteArray calls in put; a SQL NULL gives
   * null.
   */
  private fun text(cursor:Cursor,index:Int)=if(cursor.isNull(index))null else cursor.getBlob(index).toString(Charsets.UTF_8)
  /**
   * Reverses putRaw: the stored long is the IEEE 754 bit pattern, so 1.5 written as
   * 0x3FF8000000000000 reads back as exactly 1.5, and NULL reads back as null.
   */
  private fun real(cursor:Cursor,index:Int)=if(cursor.isNull(index))null else Double.fromBits(cursor.getLong(index))
  private fun intOrNull(cursor:Cursor,index:Int)=if(cursor.isNull(index))null else cursor.getInt(index)
  /**
   * The desired flag picks the table prefix, and all child tables share it. The main row is
   * written first, then the children, each carrying the same id and rev.
   */
  fun put(id:ByteArray,rev:Long,value:AuthorValue,desired:Boolean=false){
    val table=if(desired)"desired_author" else "core_author"
    val time=value.time;val exercise=value.exercise;val meal=value.meal
    // The _set flags separate a missing object from one whose fields are all null. For example,
    // AuthorExercise(null,null) writes exercise_set true with NULL meters and energy, and read
    // rebuilds it as an object, not null. An empty items list likewise sets items_set with no food
    // rows and reads back as an empty list.
    store.insert(table,"id,rev,target,title_source,title,text_source,text,time_set,start_s,start_n,end_s,end_n,zone,start_offset,end_offset,exercise_set,meters,energy,meal_set,calories,protein,fat,carbs,portion_grams,items_set,photos_set,visibility,changed_s,changed_n,totals_manual",listOf(id,rev,
      uuid(value.target),value.titleSource,value.title?.toByteArray(),value.textSource,value.text?.toByteArray(),time!=null,time?.start?.epochSecond,time?.start?.nano,time?.end?.epochSecond,time?.end?.nano,time?.zone,time?.startOffset,time?.endOffset,exercise!=null,exercise?.meters?.putRaw(),exercise?.calories?.putRaw(),meal!=null,meal?.calories?.putRaw(),meal?.protein?.putRaw(),meal?.fat?.putRaw(),meal?.carbs?.putRaw(),meal?.portionGrams?.putRaw(),meal?.items!=null,meal?.photos!=null,value.hidden,value.changed.epochSecond,value.changed.nano,meal?.totalsManual))
    // position is the list index, which read's ORDER BY position uses to restore the original
    // order.
    meal?.items?.forEachIndexed{position,food->store.insert("${table}_food","id,rev,position,name,grams,grams_min,grams_max,calories,protein,fat,carbs,food_type,input_source",listOf(id,rev,position,food.name?.toByteArray(),food.grams.putRaw(),food.gramsMin.putRaw(),food.gramsMax.putRaw(),food.calories.putRaw(),food.protein.putRaw(),food.fat.putRaw(),food.carbs.putRaw(),food.foodType,food.inputSource))}
    meal?.photos?.forEachIndexed{position,photo->store.insert("${table}_photo","id,rev,position,file,name",listOf(id,rev,position,uuid(photo.file),photo.name?.toByteArray()))}
    // Each estimate takes its list index as position, and its foods are keyed by that position
    // plus their own item index. checkNotNull throws IllegalStateException if an estimate food has
    // no name.
    meal?.estimates?.forEachIndexed{position,estimate->store.insert("${table}_estimate","id,rev,position,request_id,role,model,prompt_version,estimated_s,estimated_n,title",listOf(id,rev,position,uuid(estimate.requestId),estimate.role,estimate.model,estimate.promptVersion,estimate.estimatedAt.epochSecond,estimate.estimatedAt.nano,estimate.title.toByteArray()))
      estimate.items.forEachIndexed{item,food->store.insert("${table}_estimate_food","id,rev,position,item,name,grams,grams_min,grams_max,calories,protein,fat,carbs",listOf(id,rev,position,item,checkNotNull(food.name).toByteArray(),food.grams.putRaw(),food.gramsMin.putRaw(),food.gramsMax.putRaw(),food.calories.putRaw(),food.protein.putRaw(),food.fat.putRaw(),food.carbs.putRaw()))}}
  }
  /**
   * Keeps null as null so optional doubles map to NULL columns.
   */
  private fun Double?.putRaw():Long?=this?.toRawBits()
  fun read(id:ByteArray,rev:Long,desired:Boolean=false):AuthorValue{val table=if(desired)"desired_author" else "core_author"
    // Throws IllegalStateException with author_revision_missing when no row matches id and rev.
    return store.query("SELECT target,title_source,title,text_source,text,time_set,start_s,start_n,end_s,end_n,zone,start_offset,end_offset,exercise_set,meters,energy,meal_set,calories,protein,fat,carbs,portion_grams,items_set,photos_set,visibility,changed_s,changed_n,totals_manual FROM $table WHERE id=? AND rev=?",id,rev).use{cursor->check(cursor.moveToFirst()){"author_revision_missing"}
      // Column indices follow the SELECT list above. visibility at 24 and totals_manual at 27 are
      // nullable booleans, where NULL gives null and any nonzero value gives true. Estimates are
      // read whatever meal_set holds.
      AuthorValue(uuid(cursor.getBlob(0)),cursor.getInt(1)!=0,text(cursor,2),cursor.getInt(3)!=0,text(cursor,4),if(cursor.getInt(5)==0)null else AuthorTime(Instant.ofEpochSecond(cursor.getLong(6),cursor.getInt(7).toLong()),if(cursor.isNull(8))null else Instant.ofEpochSecond(cursor.getLong(8),cursor.getInt(9).toLong()),cursor.getString(10),intOrNull(cursor,11),intOrNull(cursor,12)),if(cursor.getInt(13)==0)null else AuthorExercise(real(cursor,14),real(cursor,15)),if(cursor.getInt(16)==0)null else AuthorMealValue(real(cursor,17),real(cursor,18),real(cursor,19),real(cursor,20),real(cursor,21),if(cursor.getInt(22)==0)null else foods("${table}_food",id,rev),if(cursor.getInt(23)==0)null else photos("${table}_photo",id,rev),if(cursor.isNull(27))null else cursor.getInt(27)!=0,estimates(table,id,rev)),if(cursor.isNull(24)) null else cursor.getInt(24)!=0,Instant.ofEpochSecond(cursor.getLong(25),cursor.getInt(26).toLong()))}
  }
  /**
   * For meal_food, positions 8 and 9 are NULL literals, so foodType and inputSource come back
   * null. Other tables supply food_type and input_source there.
   */
  fun foods(table:String,id:ByteArray,rev:Long):kotlin.collections.List<AuthorFoodValue>{val columns=if(table=="meal_food")"NULL,NULL" else "food_type,input_source"
    return store.query("SELECT name,grams,grams_min,grams_max,calories,protein,fat,carbs,$columns FROM $table WHERE id=? AND rev=? ORDER BY position",id,rev).use{cursor->buildList{while(cursor.moveToNext())add(AuthorFoodValue(text(cursor,0),real(cursor,1),
      real(cursor,2),real(cursor,3),real(cursor,4),real(cursor,5),real(cursor,6),real(cursor,7),cursor.getString(8),cursor.getString(9)))}}}
  /**
   * Collects every estimate row into a list first, so the cursor is closed before the per-estimate
   * food queries run. row[0] is the position that links each estimate to its _estimate_food rows.
   */
  fun estimates(table:String,id:ByteArray,rev:Long):kotlin.collections.List<AuthorEstimateValue>?{val rows=store.query("SELECT position,request_id,role,model,prompt_version,estimated_s,estimated_n,title FROM ${table}_estimate WHERE id=? AND rev=? ORDER BY position",id,rev).use{buildList<List<Any?>>{while(it.moveToNext())add(listOf<Any?>(it.getInt(0),uuid(it.getBlob(1)),it.getString(2),it.getString(3),it.getString(4),Instant.ofEpochSecond(it.getLong(5),it.getInt(6).toLong()),it.getBlob(7).toString(Charsets.UTF_8)))}}
    // No rows gives null, so an empty estimates list passed to put reads back as null.
    if(rows.isEmpty())return null
    return rows.map{row->AuthorEstimateValue(row[1] as String,row[2] as String,row[3] as String,row[4] as String,row[5] as Instant,row[6] as String,store.query("SELECT name,grams,grams_min,grams_max,calories,protein,fat,carbs FROM ${table}_estimate_food WHERE id=? AND rev=? AND position=? ORDER BY item",id,rev,row[0]).use{cursor->buildList{while(cursor.moveToNext())add(AuthorFoodValue(text(cursor,0),real(cursor,1),real(cursor,2),real(cursor,3),real(cursor,4),real(cursor,5),real(cursor,6),real(cursor,7)))}})}}
  fun photos(table:String,id:ByteArray,rev:Long):kotlin.collections.List<AuthorPhotoValue>{
    return store.query("SELECT file,name FROM $table WHERE id=? AND rev=? ORDER BY position",id,rev).use{cursor->buildList{while(cursor.moveToNext())add(AuthorPhotoValue(uuid(cursor.getBlob(0)),text(cursor,1)))}}}
  /**
   * Runs the whole multi-query lookup inside store.readSnapshot and returns whatever it yields.
   */
  fun source(target:ByteArray):AuthorSource?=store.readSnapshot{sourceSnapshot(target)}
  private fun sourceSnapshot(target:ByteArray):AuthorSource?{
    // A source_pending row whose status is not 'synced' takes priority over entity for kind and
    // deleted. hidden comes only from entity, and both default to 0. The two NULL columns are
    // never read. With no live_core_event row for target, the result is null.
    return store.query("SELECT coalesce(p.kind,e.kind),c.rev,NULL,NULL,c.start_s,c.start_n,c.end_s,c.end_n,c.zone,c.start_offset,c.end_offset,coalesce(p.deleted,e.deleted,0),coalesce(e.hidden,0) FROM live_core_event c LEFT JOIN entity e ON e.id=c.id LEFT JOIN source_pending p ON p.id=c.id AND p.status<>'synced' WHERE c.id=?",target).use{cursor->
    if(!cursor.moveToFirst())return null
    val rev=cursor.getLong(1);val kind=cursor.getString(0)
    val time=AuthorTime(Instant.ofEpochSecond(cursor.getLong(4),cursor.getInt(5).toLong()),if(cursor.isNull(6))null else Instant.ofEpochSecond(cursor.getLong(6),cursor.getInt(7).toLong()),cursor.getString(8),intOrNull(cursor,9),intOrNull(cursor,10))
    // Yields null unless kind is exercise, a row exists for this rev, and exercise_type is not
    // NULL.
    val exerciseType=if(kind!="exercise")null else store.query("SELECT exercise_type FROM live_exercise_event WHERE id=? AND rev=?",target,rev).use{current->if(current.moveToFirst() && !current.isNull(0)) current.getInt(0) else null}
    val exercise=if(kind!="exercise")null else store.query("SELECT meters,calories FROM live_exercise_manual WHERE id=? AND rev=?",target,rev).use{current->if(current.moveToFirst())AuthorExercise(real(current,0),real(current,1)) else null}
    // The items and photos columns are only tested for NULL, and the lists come from meal_food and
    // meal_photo at the same id and rev. Estimates are always null here.
    val meal=if(kind!="meal")null else store.query("SELECT calories,protein,fat,carbs,portion_grams,items,photos FROM live_meal_nutrition WHERE id=? AND rev=?",target,rev).use{current->if(!current.moveToFirst())null else AuthorMealValue(real(current,0),real(current,1),real(current,2),real(current,3),real(current,4),if(current.isNull(5))null else foods("meal_food",target,rev),if(current.isNull(6))null else photos("meal_photo",target,rev),null)}
    // Throws NullPointerException when neither a pending row nor an entity supplied a kind. Before
    // this line, a null kind just makes the exercise and meal branches yield null.
    kind!!
    // Title and text both come from SourceText, read from the table it picks for this target at
    // the live rev.
    val title=SourceText.read(store,SourceText.table(store,target,"core_event"),"title",target,rev)
    val text=SourceText.read(store,SourceText.table(store,target,"core_event"),"text",target,rev)
    AuthorSource(kind,title,text,time,exerciseType,exercise,meal,cursor.getInt(11)!=0,cursor.getInt(12)!=0)
  }}
}
