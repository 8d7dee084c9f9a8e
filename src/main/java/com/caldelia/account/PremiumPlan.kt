/*
 * Formats a plan's minor-unit price as es-MX currency text with a monthly or yearly suffix.
 */
package com.caldelia.account

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

data class PremiumPlan(val priceMinor: Long, val currency: String, val interval: String) {
    /**
     * Nonpositive prices or other intervals give the pending text; an unknown currency code
     * throws, yielding the fallback; 9900 becomes 99.0.
     */
    fun displayPrice() = runCatching { if (priceMinor <= 0 || setOf("month", "year").contains(interval).not()) "Precio pendiente en Payments" else NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-MX")).apply { setCurrency(Currency.getInstance(this@PremiumPlan.currency)) }.format(priceMinor / 100.0) + if (interval == "year") " / año" else " / mes" }.getOrDefault("Precio no disponible")
}
