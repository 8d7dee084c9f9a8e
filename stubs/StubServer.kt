/*
 * Common ground of the stand-ins for the SDK's outside services (AuthServer, PaymentsServer,
 * NotificationsServer, ErrorsServer, BusinessServer) and of the groups backend (GastosServer), which
 * can't be had here. Each is a small in-memory JSON server on 127.0.0.1 at an ephemeral port, reached
 * as [url] on "localhost" (the only plain-HTTP host CoreConfig accepts). Failures answer with the shape the callers parse:
 * {"code", "message"} unless a stand-in overrides [error].
 */
package com.caldelia.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class StubServer(context: String = "/") : AutoCloseable {
    class Failure(val status: Int, val code: String, message: String) : Exception(message)

    /** One request as a route sees it; a route may set [status] (200 unless it does). */
    class Call(val method: String, val path: String, val query: Map<String, String>, val bearer: String?,
               val key: String?, val body: JsonObject) {
        val parts = path.split("/").filter(String::isNotEmpty)
        var status = 200
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(context) { exchange -> synchronized(this@StubServer) { answer(exchange) } }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    protected abstract fun route(call: Call): JsonObject

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val raw = exchange.requestBody.readBytes().decodeToString()
            val call = Call(
                exchange.requestMethod, exchange.requestURI.path,
                exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") },
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                exchange.requestHeaders.getFirst("Idempotency-Key"),
                if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).asJsonObject,
            )
            route(call).let { call.status to it }
        } catch (e: Failure) {
            e.status to error(e.code, e.message)
        } catch (e: Exception) {
            400 to error("BAD_REQUEST", "Solicitud inválida")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    protected open fun error(code: String, message: String?) =
        JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    protected fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

    protected fun notFound(): Nothing = fail(404, "NOT_FOUND", "Ruta no encontrada")

    protected fun text(body: JsonObject, name: String): String =
        body[name]?.takeUnless(JsonElement::isJsonNull)?.asString.orEmpty()

    /** Path of an application's route: "/apps/{application}/rest" gives "rest", another application 404. */
    protected fun appPath(call: Call, prefix: String, application: String) =
        call.path.removePrefix("$prefix/$application/").takeIf { it != call.path } ?: notFound()
}
