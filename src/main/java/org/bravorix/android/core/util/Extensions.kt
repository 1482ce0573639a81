/*
 * Adds null-tolerant typed getters to JsonObject and a builder that turns plain Kotlin values into
 * a JsonObject. Each getter returns null both when the key is absent and when it holds JSON null,
 * so callers can treat the two cases alike.
 */
package org.bravorix.android.core.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * content returns the raw text of any primitive, so the number 5 comes back as "5". A nested
 * object or array makes jsonPrimitive throw instead of returning null.
 */
fun JsonObject.stringOrNull(key: String): String? = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

/**
 * A primitive that doesn't parse as the requested type, such as "abc" or 1.5 for an int, yields
 * null.
 */
fun JsonObject.intOrNull(key: String): Int? = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull

fun JsonObject.longOrNull(key: String): Long? = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.longOrNull

fun JsonObject.doubleOrNull(key: String): Double? = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.doubleOrNull

fun JsonObject.boolOrNull(key: String): Boolean? = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.booleanOrNull

/**
 * Falls back to the default only when the value is missing, JSON null or not a boolean.
 */
fun JsonObject.boolOrDefault(key: String, default: Boolean = false): Boolean = boolOrNull(key) ?: default

fun JsonObject.objectOrNull(key: String): JsonObject? = this[key]?.takeIf { it !is JsonNull }?.jsonObject

fun JsonObject.arrayOrNull(key: String): List<JsonElement>? = this[key]?.takeIf { it !is JsonNull }?.jsonArray

fun buildJsonObject(vararg pairs: Pair<String, Any?>): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    for ((k, v) in pairs) {
        // Types not listed here, such as Float or a List, are stored as their toString text. A
        // later duplicate key overwrites an earlier one.
        map[k] = when (v) {
            null -> JsonNull
            is String -> JsonPrimitive(v)
            is Int -> JsonPrimitive(v)
            is Long -> JsonPrimitive(v)
            is Double -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is JsonElement -> v
            else -> JsonPrimitive(v.toString())
        }
    }
    return JsonObject(map)
}
