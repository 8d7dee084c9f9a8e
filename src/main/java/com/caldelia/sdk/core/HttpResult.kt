/*
 * Holds the status, body text and multi-valued headers that an HttpTransport returns for one
 * HttpCall.
 */
package com.caldelia.sdk.core

data class HttpResult(
    val status: Int,
    val body: String,
    val headers: Map<String, List<String>> = emptyMap(),
)
