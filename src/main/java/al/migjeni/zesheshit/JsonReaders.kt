package al.migjeni.zesheshit

import org.json.JSONArray
import org.json.JSONObject

// Required readers throw IllegalArgumentException naming the field when it is missing, null or of
// another type. Optional readers give null in those cases.

internal fun JSONObject.requiredString(key: String, at: String): String =
    required(key, at) as? String ?: throw IllegalArgumentException("$at.$key must be a string")

internal fun JSONObject.requiredInt(key: String, at: String): Int =
    requiredLong(key, at).let {
        require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "$at.$key is out of range" }
        it.toInt()
    }

internal fun JSONObject.requiredLong(key: String, at: String): Long =
    wholeNumber(required(key, at)) ?: throw IllegalArgumentException("$at.$key must be an integer")

internal fun JSONObject.requiredDouble(key: String, at: String): Double =
    (required(key, at) as? Number)?.toDouble() ?: throw IllegalArgumentException("$at.$key must be a number")

internal fun JSONObject.requiredBoolean(key: String, at: String): Boolean =
    required(key, at) as? Boolean ?: throw IllegalArgumentException("$at.$key must be a boolean")

internal fun JSONObject.optNullableDouble(key: String): Double? = (optional(key) as? Number)?.toDouble()

internal fun JSONObject.optNullableString(key: String): String? = optional(key) as? String

internal fun JSONObject.optionalInt(key: String): Int? =
    wholeNumber(optional(key))?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

internal fun JSONObject.optionalString(key: String): String? = optional(key) as? String

internal fun JSONArray.requiredDouble(index: Int, at: String): Double =
    (opt(index) as? Number)?.toDouble() ?: throw IllegalArgumentException("$at[$index] must be a number")

internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

internal fun <T> JSONArray.mapArrays(transform: (JSONArray) -> T): List<T> =
    (0 until length()).map { transform(getJSONArray(it)) }

internal fun JSONArray.mapStrings(): List<String> =
    (0 until length()).map { opt(it) as? String ?: throw IllegalArgumentException("[$it] must be a string") }

internal fun JSONArray?.orEmptyObjects(): List<JSONObject> = this?.mapObjects { it } ?: emptyList()

// Plain forms for the callers that pass the receiver as the first argument.
@JvmName("orEmptyObjectsOf")
internal fun orEmptyObjects(array: JSONArray?): List<JSONObject> = array.orEmptyObjects()

@JvmName("requiredStringOf")
internal fun requiredString(json: JSONObject, key: String, at: String): String = json.requiredString(key, at)

@JvmName("requiredIntOf")
internal fun requiredInt(json: JSONObject, key: String, at: String): Int = json.requiredInt(key, at)

private fun JSONObject.required(key: String, at: String): Any {
    require(has(key) && !isNull(key)) { "$at.$key is missing" }
    return get(key)
}

private fun JSONObject.optional(key: String): Any? = if (has(key) && !isNull(key)) get(key) else null

private fun wholeNumber(value: Any?): Long? = when (value) {
    is Int, is Long -> (value as Number).toLong()
    is Double -> value.takeIf { it % 1.0 == 0.0 && it >= Long.MIN_VALUE && it <= Long.MAX_VALUE }?.toLong()
    else -> null
}
