/*
 * The amount owed from one party to another, as a BigDecimal.
 */
package com.caldelia.gastoscompartidosmejorada.data

import java.math.BigDecimal

data class Debt(val from: String, val to: String, val amount: BigDecimal)
