/*
 * Asks the server to email a code to the trimmed address and returns only a message.
 */
package com.caldelia.sdk.ui

import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.json

/** Solicita un código por correo. */
internal suspend fun requestEmailCode(core: CoreClients, email: String): SdkLoginState {
    core.session.authenticate(
        "email/request",
        json("email" to email.trim()),
    )
    // No nextStep is given, so the state keeps its default step, and every successful call gets
    // the same message.
    return SdkLoginState(
        message = "Si la cuenta permite la operación, recibirás un código.",
    )
}
