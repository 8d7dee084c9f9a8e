/*
 * Input checks for forms, premium status, payment URLs and token subjects; malformed input gives
 * false instead of an exception.
 */
package com.caldelia.account

import java.net.URI
import java.time.Instant
import java.util.Locale

object AccountValidation {
    fun email(value: String) = value.length <= 254 && value.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
    /**
     * New passwords need 12 to 72 characters, and existing ones need 1 to 72.
     */
    fun password(value: String, existing: Boolean = false) = value.length in (if (existing) 1 else 12)..72
    fun code(value: String) = value.matches(Regex("[0-9]{4}"))
    fun name(value: String) = value.trim().length in 1..60
    /**
     * A periodEnd that cannot be parsed counts as not premium.
     */
    fun premium(plan: String, status: String, periodEnd: String, now: Instant = Instant.now()) =
        plan == "PREMIUM" && status == "ACTIVE" && runCatching { Instant.parse(periodEnd) }.getOrNull()?.isAfter(now) == true

    // Accepts only HTTPS on the default port, without user info, to one of the allowed hosts.
    fun paymentUrl(value: String, hosts: Set<String>) = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host != null && uri.userInfo == null &&
            uri.port in setOf(-1, 443) &&
            uri.host.lowercase(Locale.ROOT) in hosts.map { it.lowercase(Locale.ROOT) }.toSet()
    }.getOrDefault(false)

    /**
     * The value must be positive, have no leading zero and fit a Long, so 9223372036854775808
     * matches the pattern but fails.
     */
    fun numericSubject(value: String) = value.matches(Regex("[1-9][0-9]*")) && value.toLongOrNull() != null
}
