/*
 * Sends the trimmed email, the code and the new password to "password/reset", then returns to
 * login.
 */
package com.caldelia.sdk.ui

import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.json

/** Restablece contraseña con código. */
internal suspend fun resetPassword(core: CoreClients, email: String, code: String, password: String): SdkLoginState {
    // The code and the password are sent as typed, so any stray spaces in them reach the server.
    core.session.authenticate(
        "password/reset",
        json("email" to email.trim(), "code" to code, "password" to password),
    )
    return SdkLoginState(message = "Contraseña actualizada.", nextStep = SdkLoginStep.LOGIN)
}
