/*
 * Creates an account from the trimmed email and name plus the raw password, then moves the flow to
 * confirmation.
 */
package com.caldelia.sdk.ui

import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.json

/** Registra una nueva cuenta. */
internal suspend fun register(core: CoreClients, email: String, password: String, name: String): SdkLoginState {
    core.session.authenticate(
        "register",
        json(
            "email" to email.trim(),
            "password" to password,
            "displayName" to name.trim(),
        ),
    )
    // The CONFIRM step leads to confirmEmail, which takes the code that this message tells the
    // user to look for.
    return SdkLoginState(message = "Revisa tu correo para confirmar la cuenta.", nextStep = SdkLoginStep.CONFIRM)
}
