package app.ralrevel.preview

import org.json.JSONObject

/**
 * Returns null, never throws, when raw is not JSON, lacks a string resourceType, or names a type
 * outside the seven listed. Otherwise the first row is always the document kind.
 */
fun medicalFhir(raw:String):List<Pair<String,String>>?{
 return runCatching{
  val j=JSONObject(raw); val type=j.getString("resourceType")
  val names=mapOf("Observation" to "Наблюдение","Condition" to "Состояние","DiagnosticReport" to "Результат исследования","MedicationRequest" to "Назначение","Immunization" to "Вакцинация","AllergyIntolerance" to "Аллергия","Procedure" to "Процедура")
  // This return leaves medicalFhir itself, so an unlisted type gives null rather than an empty
  // list.
  val kind=names[type]?:return null
  buildList{
   add("Документ" to kind)
   // Only string values are shown. Numbers or objects under these keys are skipped.
   listOf("status" to "Сохранённый статус","effectiveDateTime" to "Дата документа","issued" to "Выпущен","recordedDate" to "Записан","occurrenceDateTime" to "Дата").forEach{(key,label)->
    if(j.opt(key) is String) add(label to j.getString(key))
   }
   listOf("code","medicationCodeableConcept","vaccineCode").forEach{key->
    j.optJSONObject(key)?.let{code->
     code.optString("text").takeIf{it.isNotEmpty()}?.let{add("Название" to it)}
     code.optJSONArray("coding")?.let{coding->
      for(i in 0 until minOf(coding.length(),12)){
       val item=coding.optJSONObject(i)?:continue
       // Empty parts are dropped, e.g. display "Glucose", code "2345-7", no system gives "Glucose
       // · 2345-7".
       val value=listOf("display","code","system").mapNotNull{item.optString(it).takeIf{s->s.isNotEmpty()}}.joinToString(" · ")
       add("Код документа" to value)
      }
     }
    }
   }
   j.optJSONObject("valueQuantity")?.let{add("Сохранённое значение" to "${it.opt("value")?.toString().orEmpty()} ${it.optString("unit")}")}
   if(j.opt("valueString") is String) add("Сохранённое значение" to j.getString("valueString"))
   if(j.opt("conclusion") is String) add("Заключение документа" to j.getString("conclusion"))
   j.optJSONArray("note")?.let{notes->for(i in 0 until minOf(notes.length(),12)){notes.optJSONObject(i)?.optString("text")?.let{add("Примечание документа" to it)}}}
  }
 }.getOrNull()
}

/**
 * Null and empty are labelled differently. NUL, BOM and CR are escaped so they stay visible.
 */
fun medicalDisplay(text:String?):String=when{
 text==null -> "NULL · значение отсутствует"
 text.isEmpty() -> "Пустая строка"
 else -> text.replace("\u0000","\\u0000").replace("\uFEFF","\\uFEFF").replace("\r","\\r")
}
