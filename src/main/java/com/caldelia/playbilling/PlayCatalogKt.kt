@file:JvmName("PlayCatalogKt")

package com.caldelia.playbilling

/**
 * Turns a period such as "P3M" into "3 meses"; zero counts, leading zeros or combined periods get
 * the generic label.
 */
fun billingPeriodLabel(period: String): String {
    val match = Regex("""P([1-9][0-9]*)([DWMY])""").matchEntire(period) ?: return "periodo del plan"
    // Digits too long for Int overflow to null here.
    val amount = match.groupValues[1].toIntOrNull() ?: return "periodo del plan"
    val unit = when (match.groupValues[2]) {
        "D" -> if (amount == 1) "día" else "días"
        "W" -> if (amount == 1) "semana" else "semanas"
        "M" -> if (amount == 1) "mes" else "meses"
        else -> if (amount == 1) "año" else "años"
    }
    return "$amount $unit"
}
