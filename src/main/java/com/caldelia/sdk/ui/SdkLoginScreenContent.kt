package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Holds the login screen inputs and forwards them unchanged to LoginBoxBody; the MutableState
 * fields are passed by reference, so edits made inside the body update the caller's state.
 */
private class SdkLoginScreenContent(
    private val branding: SdkLoginBranding,
    private val logo: @Composable (Modifier) -> Unit,
    private val state: SdkLoginState,
    private val modeDelegate: MutableState<SdkLoginStep>,
    private val actions: SdkLoginActions,
    private val nameDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val codeDelegate: MutableState<String>,
    private val errorLocation: BringIntoViewRequester
) {

    @Composable
    fun Content() {
        // BoxWithConstraints fills all available space, giving LoginBoxBody a scope that exposes
        // the measured size limits.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // errorLocation is handed down so an error element can be scrolled into view.
            LoginBoxBody(
                branding = branding,
                logo = logo,
                state = state,
                modeDelegate = modeDelegate,
                actions = actions,
                nameDelegate = nameDelegate,
                emailDelegate = emailDelegate,
                passwordDelegate = passwordDelegate,
                codeDelegate = codeDelegate,
                errorLocation = errorLocation
            )
        }
    }
}
