/*
 * Ends the session and updates owner and listeners even when the logout call fails.
 */
package com.caldelia.sdk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldelia.sdk.core.CoreClients

/** Cierra la sesión y limpia el estado visible. */
internal suspend fun logout(core: CoreClients, owner: MutableState<String>, sessionChanged: State<() -> Unit>): SdkLoginState {
    try {
        core.session.logout()
    } finally {
        owner.value = core.session.subject
        sessionChanged.value.invoke()
    }
    return SdkLoginState()
}
