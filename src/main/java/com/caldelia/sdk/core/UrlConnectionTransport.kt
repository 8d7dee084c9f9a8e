/*
 * Sends one HttpCall through the JDK's HttpURLConnection and returns the status, UTF-8 body and
 * headers as an HttpResult. execute runs executeBlocking on Dispatchers.IO, which checks the
 * limits and URL, writes a JSON body when needed, reads the response under a byte cap and always
 * disconnects.
 */
package com.caldelia.sdk.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adaptador JVM del contrato sin dependencias externas. */
class UrlConnectionTransport : HttpTransport {
    override suspend fun execute(call: HttpCall): HttpResult = withContext(Dispatchers.IO) {
        executeBlocking(call)
    }

    fun executeBlocking(call: HttpCall): HttpResult {
        // The cap must be between 1 byte and 32 MiB (33,554,432 bytes).
        require(call.maxResponseBytes in 1..32 * 1024 * 1024)
        val uri = URI(call.url)
        // Only http or https URLs with a host, no user info and no fragment pass; any other URL
        // throws before a connection opens.
        require(
            uri.scheme in setOf("https", "http") &&
                uri.host != null &&
                uri.userInfo == null &&
                uri.fragment == null,
        )
        val connection = (uri.toURL().openConnection() as HttpURLConnection)
        try {
            // A 3xx reply is returned as it is.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = call.connectTimeout
            connection.readTimeout = call.readTimeout
            connection.requestMethod = call.method
            connection.setRequestProperty("Accept", "application/json")
            call.headers.forEach(connection::setRequestProperty)
            if (call.body != null || call.method in setOf("POST", "PUT", "PATCH")) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // POST, PUT and PATCH without a body send "{}"; the fixed length sets
                // Content-Length from the UTF-8 byte count.
                val bytes = (call.body ?: "{}").toByteArray()
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // From status 400 up the error stream is read; it can be null, which gives an empty
            // body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val out = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // With a 100-byte cap and 90 bytes held, a 16-byte read fails the whole call.
                    if (out.size() + read > call.maxResponseBytes) {
                        throw CoreFailure(0, "RESPONSE_TOO_LARGE", "Respuesta demasiado grande")
                    }
                    out.write(buffer, 0, read)
                }
            }
            val responseBody = out.toString("UTF-8")
            // The status line's null key is dropped.
            val headers = connection.headerFields.filterKeys { !it.isNullOrBlank() }
            return HttpResult(status, responseBody, headers)
        } finally {
            connection.disconnect()
        }
    }
}
