/*
 * Requests a recovery code for the trimmed email and moves the flow to the reset step.
 */
package com.caldelia.sdk.ui

import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.json

/** Solicita código de recuperación. */
internal suspend fun requestPasswordReset(core: CoreClients, email: String): SdkLoginState {
    core.session.authenticate(
        "password/request",
        json("email" to email.trim()),
    )
    // The message is the same whether or not the email is registered, and RESET leads to
    // resetPassword.
    return SdkLoginState(
        message = "Si el correo está registrado, recibirás un código de recuperación.",
        nextStep = SdkLoginStep.RESET,
    )
}
