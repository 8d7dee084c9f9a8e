package com.caldelia.account

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder

fun json(vararg fields: Pair<String, Any?>) = JsonObject().apply {
    fields.forEach { (name, value) -> add(name, Gson().toJsonTree(value)) }
}

/**
 * Missing or JSON null reads as empty text; flag gives false, number 0.
 */
fun JsonObject.text(name: String) = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString.orEmpty()

fun JsonObject.flag(name: String) = get(name)?.takeUnless(JsonElement::isJsonNull)?.asBoolean == true

fun JsonObject.number(name: String) = get(name)?.takeUnless(JsonElement::isJsonNull)?.asLong ?: 0L

/**
 * Form encoding turns spaces into '+', which suits query values.
 */
fun query(value: String) = URLEncoder.encode(value, "UTF-8")
