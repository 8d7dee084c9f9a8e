/*
 * Immutable account state for profile, premium status, plans and busy/error/notice text; signedIn
 * is true exactly when a profile is present.
 */
package com.caldelia.account

data class AccountState(
    val profile: AccountProfile? = null,
    val premium: Boolean = false,
    val validThrough: String = "",
    val plans: PlanCatalog? = null,
    val googleEnabled: Boolean = false,
    val busy: Boolean = false,
    val error: String = "",
    val notice: String = ""
) {
    val signedIn: Boolean get() = profile != null
}
