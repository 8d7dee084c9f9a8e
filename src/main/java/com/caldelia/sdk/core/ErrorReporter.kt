/*
 * Sends Android diagnostics and user suggestions as JSON POSTs to one events endpoint,
 * authenticated with a Bearer token fetched just before each send. Captured failures are tagged
 * with the current identity and placed in a small in-memory channel. A background IO coroutine,
 * started at construction, drains that channel and retries each event only while the same identity
 * stays active. Suggestions skip the queue, are sent once and succeed only when the server answers
 * 201 and lists the suggestion id. close ends the drain loop and cancels the worker.
 */
package com.caldelia.sdk.core

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Envío seguro de diagnósticos. Usa Bearer efímero (access), cola en memoria y reintentos acotados.
 */
class ErrorReporter(
    private val baseUrl: String,
    private val identity: () -> String?,
    private val access: suspend () -> String?,
    private val production: Boolean,
    private val release: String,
    private val product: String,
) {
    private data class Pending(val owner: String, val event: Map<String, Any?>)
    /**
     * Holds ten entries and drops the oldest on overflow, so trySend never fails for lack of room;
     * an eleventh pending event evicts the first.
     */
    private val queue = Channel<Pending>(10, BufferOverflow.DROP_OLDEST)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    init {
        /**
         * product is placed unescaped in the request path, so only these characters are accepted.
         */
        require(Regex("[a-zA-Z0-9_-]{1,80}").matches(product))
        val url = URI(baseUrl)
        /**
         * send builds the target by appending a path to baseUrl as text, so credentials, a query
         * or a fragment would corrupt the URL.
         */
        require(url.host != null && url.userInfo == null && url.query == null && url.fragment == null)
        val local = url.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "::1", "[::1]")
        /**
         * Plain http passes only outside production and only for loopback or emulator host names.
         */
        require(url.scheme == "https" || (!production && url.scheme == "http" && local)) {
            "Los diagnósticos necesitan HTTPS; HTTP solo se permite en pruebas locales"
        }
        scope.launch {
            for (item in queue) {
                // Hasta cinco intentos mientras la sesión siga siendo del mismo usuario
                var attempt = 1
                // Allows attempts 1 through 5; if the identity changes, such as a user switch, the
                // event is dropped without further tries.
                while (attempt < 6 && identity() == item.owner) {
                    val code = try {
                        val token = access()
                        // Re-checks the owner after the suspending token fetch so one user's event
                        // is never sent with another user's token.
                        if (token == null || identity() != item.owner) break
                        send(item.event, token)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Network and parse failures become 0, which the retry logic treats like a
                        // retryable server error.
                        0
                    }
                    // 201 is success and these 4xx codes are treated as final; any other code,
                    // such as 500 or 0, is retried.
                    if (code == 201 || code in listOf(400, 403, 413, 422)) break
                    // A 429 waits 60 s and other codes wait 15 s; there is no wait after attempt
                    // 5, so an event waits at most four times.
                    if (attempt < 5) delay(if (code == 429) 60_000 else 15_000)
                    attempt++
                }
            }
        }
    }

    /** Cierra la cola y cancela las coroutines en segundo plano. */
    fun close() {
        queue.close()
        scope.cancel()
    }

    fun capture(failure: Throwable) {
        // Without an identity nothing is queued.
        val owner = identity() ?: return
        queue.trySend(Pending(owner, technicalEvent(failure, production, release)))
    }

    suspend fun submitSuggestion(id: String, occurredAt: String, message: String): Boolean =
        withContext(Dispatchers.IO) {
            val owner = identity() ?: return@withContext false
            val token = access() ?: return@withContext false
            if (identity() != owner) return@withContext false
            val clean = message.trim()
            // Runs after the token fetch, so a blank or too-long message throws
            // IllegalArgumentException instead of returning false.
            require(clean.length in 1..500)
            send(mapOf("eventId" to id, "occurredAt" to occurredAt, "source" to "ANDROID", "environment" to if (production) "production" else "pruebas", "release" to release, "errorType" to "Sugerencia", "message" to clean, "route" to "/sugerencias"), token, id) == HttpURLConnection.HTTP_CREATED
        }

    private fun send(event: Map<String, Any?>, token: String, suggestionId: String? = null): Int {
        val target = URI.create("${baseUrl.trimEnd('/')}/v1/apps/$product/errors/events").toURL()
        val connection = target.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 1_000
            connection.readTimeout = 2_500
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.doOutput = true
            val bytes = gson.toJson(mapOf("events" to listOf(event))).toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            if (suggestionId != null && code == HttpURLConnection.HTTP_CREATED) {
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> JsonParser.parseReader(reader).asJsonObject }
                // A 201 counts only if the response's suggestions array holds this id; otherwise 0
                // is returned and submitSuggestion yields false.
                val saved = body.getAsJsonArray("suggestions")?.any { it.asString == suggestionId } == true
                if (!saved) return 0
            }
            code
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** Sanea una excepción a solo datos técnicos. */
        fun technicalEvent(failure: Throwable, production: Boolean, release: String): Map<String, Any?> {
            // Keeps the first 16 frames, then caps the joined text at 4,000 characters.
            val stack = failure.stackTrace.take(16).joinToString("\n") { "at $it" }.take(4_000)
            // message stays empty, so only the exception class name and frames leave the device;
            // disallowed class-name characters become underscores, capped at 160.
            return mapOf(
                "eventId" to UUID.randomUUID().toString(),
                "occurredAt" to Instant.now().toString(),
                "source" to "ANDROID",
                "environment" to if (production) "production" else "pruebas",
                "release" to release,
                "errorType" to Regex("[^A-Za-z0-9_.$-]").replace(failure::class.java.name, "_").take(160),
                "message" to "",
                "stackTrace" to stack,
                "route" to "/",
                "method" to "",
                "status" to null,
                "traceId" to "",
            )
        }
    }
}
