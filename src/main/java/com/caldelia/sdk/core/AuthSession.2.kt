package com.caldelia.sdk.core

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun json(vararg values: Pair<String, Any?>): JsonObject {
    val gson = Gson()
    return JsonObject().apply {
        values.forEach { (k, v) -> add(k, gson.toJsonTree(v)) }
    }
}

fun parseJson(result: HttpResult): JsonElement {
    val element = runCatching { JsonParser.parseString(result.body) }.getOrNull()
    if (result.status !in 200..299) {
        val error = element?.takeIf { it.isJsonObject }?.asJsonObject
        throw CoreFailure(
            status = result.status,
            code = error?.get("code")?.asString ?: "HTTP_${result.status}",
            message = error?.get("message")?.asString ?: error?.get("detail")?.asString ?: "No se pudo completar la operación",
            traceId = error?.get("traceId")?.asString
        )
    }
    if (result.body.isBlank()) return JsonObject()
    return element ?: throw CoreFailure(0, "INVALID_JSON", "El servicio devolvió una respuesta inválida")
}

fun parse(result: HttpResult): JsonObject {
    val parsed = parseJson(result)
    if (!parsed.isJsonObject) throw CoreFailure(0, "INVALID_CONTRACT", "Se esperaba un objeto JSON")
    return parsed.asJsonObject
}
