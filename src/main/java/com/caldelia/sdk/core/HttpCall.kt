/*
 * Describes one request for an HttpTransport, defaulting to GET with no body, no headers and fixed
 * timeout and response-size limits.
 */
package com.caldelia.sdk.core

data class HttpCall(
    val url: String,
    val method: String = "GET",
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val connectTimeout: Int = 10_000,
    val readTimeout: Int = 20_000,
    val maxResponseBytes: Int = 8 * 1024 * 1024,
)
