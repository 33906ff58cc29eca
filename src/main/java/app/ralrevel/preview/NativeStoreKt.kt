/*
 * Converts identifiers and JSON records for storage. UUID text packs into 16 bytes and back, and
 * byte arrays hash to lowercase SHA-256 hex. JSONObject readers turn JSON null into Kotlin null.
 * canonical writes JSON deterministically by sorting keys and escaping strings through
 * canonicalString. It rejects unpaired surrogates, non-ASCII keys and longs beyond ±(2^53−1). The
 * @JvmName wrappers exist because each plain function and its extension twin would otherwise
 * compile to the same JVM signature.
 */
package app.ralrevel.preview

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the most significant 64 bits, then the least, big-endian.
 */
fun uuid(s: String): ByteArray = UUID.fromString(s).let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }
/**
 * Reads two longs in order. Fewer than 16 bytes throws BufferUnderflowException, and extra bytes
 * are ignored.
 */
fun uuid(b: ByteArray): String = ByteBuffer.wrap(b).let { UUID(it.long, it.long).toString() }
/**
 * Negative bytes format as unsigned, so the result is always 64 hex characters.
 */
fun sha(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
@JvmName("uuidBytes") fun String.uuid(): ByteArray = uuid(this)
@JvmName("uuidText") fun ByteArray.uuid(): String = uuid(this)
@JvmName("shaOf") fun ByteArray.sha(): String = sha(this)
@JvmName("nullableOf") fun nullable(o: JSONObject, key: String): String? = o.nullable(key)
@JvmName("bytesOf") fun bytes(o: JSONObject, key: String): ByteArray? = o.bytes(key)
@JvmName("longOrNullOf") fun longOrNull(o: JSONObject, key: String): Long? = o.longOrNull(key)
@JvmName("timeOf") fun time(o: JSONObject, key: String): List<Any?> = o.time(key)
@JvmName("objectsOf") fun objects(a: JSONArray): List<JSONObject> = a.objects()
@JvmName("canonicalOf") fun Any?.canonical(): String = canonical(this)
fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)
/**
 * String.toByteArray encodes as UTF-8.
 */
fun JSONObject.bytes(key: String): ByteArray? = nullable(key)?.toByteArray()
/**
 * The value is read as a string and then parsed, so non-numeric text throws NumberFormatException.
 */
fun JSONObject.longOrNull(key: String): Long? = nullable(key)?.toLong()
/**
 * Yields [s as Long, n as Int]. An absent or non-object key yields [null, null], so callers always
 * get two values.
 */
fun JSONObject.time(key: String): List<Any?> = optJSONObject(key)?.let { listOf(it.getString("s").toLong(), it.getInt("n")) } ?: listOf(null,null)
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
/**
 * Kotlin null becomes JSONObject.NULL because put with null would remove the key.
 */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
fun canonicalString(value:String):String=buildString{append('"');var index=0;while(index<value.length){val unit=value[index];when{Character.isHighSurrogate(unit)->require(index+1<value.length&&Character.isLowSurrogate(value[index+1])){"Invalid UTF-16"};Character.isLowSurrogate(unit)->require(index>0&&Character.isHighSurrogate(value[index-1])){"Invalid UTF-16"};else->{}};when(unit){'"'->append("\\\"");'\\'->append("\\\\");'\b'->append("\\b");'\u000C'->append("\\f");'\n'->append("\\n");'\r'->append("\\r");'\t'->append("\\t");else->if(unit.code<0x20)append("\\u").append(unit.code.toString(16).padStart(4,'0'))else append(unit)};index++};append('"')}
/**
 * For example, {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}. Doubles and other types
 * throw.
 */
fun canonical(value: Any?): String = when (value) {
  null, JSONObject.NULL -> "null"
  is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",","{","}"){ require(it.all{c->c.code<0x80});"${canonicalString(it)}:${canonical(value[it])}" }
  is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value[it]) }
  is String -> canonicalString(value)
  is Boolean, is Int -> value.toString()
  is Long -> { val number=value.toLong(); require(number in -0x1fffffffffffffL..0x1fffffffffffffL); number.toString() }
  else -> error("Unsupported canonical number")
}
