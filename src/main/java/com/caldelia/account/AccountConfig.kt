package com.caldelia.account

import java.net.URI

/**
 * Account settings; a blank or `YOUR_...` placeholder value counts as missing, and URLs must use
 * HTTPS or plain HTTP to this machine.
 */
data class AccountConfig(
    val appToken: String,
    val compatibilityAppToken: String,
    val webLoginUrl: String,
    val paymentsApiUrl: String,
    val guestModeEnabled: Boolean,
    val appCode: String = "",
    val clientId: String = "",
    val authBaseUrl: String = "",
    val paymentsBaseUrl: String = "",
    val googleWebClientId: String = "",
    val externalCheckoutEnabled: Boolean = false,
    val allowedCheckoutHosts: Set<String> = emptySet(),
    val allowedManagementHosts: Set<String> = emptySet(),
) {
    val isConfigured get() = configurationError() == null

    /** Names what is missing or invalid, or null when the configuration is complete. */
    fun configurationError(): String? {
        val missing = listOf(
            "appToken" to appToken, "compatibilityAppToken" to compatibilityAppToken,
            "appCode" to appCode, "clientId" to clientId,
        ).filter { (_, value) -> value.isBlank() || value.startsWith("YOUR_") }.map { it.first } +
            listOf(
                "webLoginUrl" to webLoginUrl, "paymentsApiUrl" to paymentsApiUrl,
                "authBaseUrl" to authBaseUrl, "paymentsBaseUrl" to paymentsBaseUrl,
            ).filterNot { (_, value) -> validUrl(value) }.map { it.first }
        return if (missing.isEmpty()) null
        else "Configuración de cuenta incompleta: falta o no es válido ${missing.joinToString()}."
    }

    fun requireConfigured() {
        configurationError()?.let { throw AccountFailure(0, it) }
    }

    private fun validUrl(value: String) = runCatching {
        val uri = URI(value)
        uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null &&
            (uri.scheme == "https" || uri.scheme == "http" && uri.host in localHosts)
    }.getOrDefault(false)

    private companion object {
        val localHosts = setOf("localhost", "127.0.0.1", "[::1]", "::1")
    }
}
