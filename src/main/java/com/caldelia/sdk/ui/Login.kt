/*
 * Signs in, copies the new session subject into owner, then notifies listeners through the current
 * callback.
 */
package com.caldelia.sdk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldelia.sdk.core.CoreClients

/** Inicia sesión con correo y contraseña. */
internal suspend fun login(core: CoreClients, email: String, password: String, owner: MutableState<String>, sessionChanged: State<() -> Unit>): SdkLoginState {
    // Only the email is trimmed, since spaces in a password may be meaningful.
    core.session.login(email.trim(), password)
    owner.value = core.session.subject
    // The callback is read from the State at call time, so the latest one runs after owner is
    // updated.
    sessionChanged.value.invoke()
    return SdkLoginState()
}
