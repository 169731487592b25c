package at.melratec.pro

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/*
 * Lenient readers for catalog and progress JSON: a missing or null key gives "", an empty list or
 * null. Callers use them as extensions and, in some files, as plain functions.
 */

private fun JsonObject.present(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

fun JsonObject.text(key: String): String = present(key)?.asString ?: ""

fun JsonObject.strings(key: String): List<String> = present(key)?.asJsonArray?.map { it.asString } ?: emptyList()

fun JsonObject.objects(key: String): List<JsonObject> = present(key)?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

fun JsonObject.objectOrNull(key: String): JsonObject? = present(key)?.takeIf { it.isJsonObject }?.asJsonObject

@JvmName("textOf") fun text(json: JsonObject, key: String): String = json.text(key)

@JvmName("stringsOf") fun strings(json: JsonObject, key: String): List<String> = json.strings(key)

@JvmName("objectsOf") fun objects(json: JsonObject, key: String): List<JsonObject> = json.objects(key)

@JvmName("objectOrNullOf") fun objectOrNull(json: JsonObject, key: String): JsonObject? = json.objectOrNull(key)
