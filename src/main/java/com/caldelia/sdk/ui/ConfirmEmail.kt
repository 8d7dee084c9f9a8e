/*
 * Sends the trimmed email and the code to the "email/confirm" endpoint, then moves the flow on to
 * login.
 */
package com.caldelia.sdk.ui

import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.json

/** Confirma el correo con el código recibido. */
internal suspend fun confirmEmail(core: CoreClients, email: String, code: String): SdkLoginState {
    // If authenticate throws, the exception propagates and no success state is returned; the code
    // is sent untrimmed.
    core.session.authenticate(
        "email/confirm",
        json("email" to email.trim(), "code" to code),
    )
    return SdkLoginState(
        message = "Correo confirmado. Ya puedes iniciar sesión.",
        nextStep = SdkLoginStep.LOGIN,
    )
}
