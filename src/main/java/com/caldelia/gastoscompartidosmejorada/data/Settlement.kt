package com.caldelia.gastoscompartidosmejorada.data

import java.math.BigDecimal

/**
 * One payment needed to settle a balance, from fromUser to toUser.
 */
data class Settlement(
    val id: Long,
    val fromUser: String,   // quien paga
    val toUser: String,     // a quien se le paga
    val amount: BigDecimal
)
