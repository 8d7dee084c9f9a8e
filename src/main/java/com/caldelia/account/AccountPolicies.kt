package com.caldelia.account

object AccountPolicies {
    /** Drops premium and its end date; the error is replaced only when a message is given. */
    fun denyPremium(state: AccountState, message: String = state.error) =
        state.copy(premium = false, validThrough = "", error = message)

    /** Hosts listed by the Payments catalog together with those the configuration allows. */
    fun paymentHosts(catalog: Set<String>, allowed: Set<String>) = catalog + allowed
}
