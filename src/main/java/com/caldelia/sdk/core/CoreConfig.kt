/*
 * Checks SDK settings as a CoreConfig is built, and joins base URLs with request paths. The init
 * block runs each service URL through validate, so a bad value throws IllegalArgumentException at
 * construction. The endpoint function checks only the path, not the base.
 */
package com.caldelia.sdk.core

import java.net.URI
import java.net.URLDecoder

data class CoreConfig(
    val product: String,
    val clientId: String,
    val authUrl: String,
    val paymentsUrl: String,
    val notificationsUrl: String,
    val errorsUrl: String,
    val businessUrl: String = "",
    val allowLocalHttp: Boolean = false
) {
    init {
        // Both identifiers must be 1 to 80 letters, digits, underscores or hyphens.
        require(product.matches(Regex("[a-zA-Z0-9_-]{1,80}")))
        require(clientId.matches(Regex("[a-zA-Z0-9_-]{1,80}")))
        listOf(authUrl, paymentsUrl, notificationsUrl, errorsUrl).forEach(::validate)
        if (businessUrl.isNotBlank()) validate(businessUrl)
    }

    private fun validate(value: String) {
        val uri = URI(value)
        require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null)
        // Plain http passes only when allowLocalHttp is true and the host is one of the listed
        // local names.
        require(uri.scheme == "https" || (allowLocalHttp && uri.scheme == "http" && uri.host in setOf("localhost", "", "10.0.2.2", "[::1]", "::1"))) { "Usa HTTPS o un destino local explícito" }
    }
}

fun endpoint(base: String, path: String): String {
    require(path.startsWith("/") && !path.startsWith("//") && !path.contains('#'))
    // Reject backslashes and dot segments in the decoded path to prevent traversal
    val decodedPath = URLDecoder.decode(path.substringBefore('?'), "UTF-8")
    require(!decodedPath.contains('\\'))
    require(decodedPath.split('/').none { it == ".." || it == "." })
    return base.trimEnd('/') + path
}
