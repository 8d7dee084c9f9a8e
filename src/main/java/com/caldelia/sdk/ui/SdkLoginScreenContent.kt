/*
 * Holds the login screen's form state and passes it, with the caller's state, actions and
 * branding, to LoginBoxBody for drawing. SdkLoginScreen creates the step and field holders, builds
 * a fresh SdkLoginScreenContent on each composition and calls Content, which fills the space it is
 * given and passes everything on. The same MutableState objects go all the way down, so edits made
 * below write straight into the values remembered here.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

/**
 * Login, registration, email confirmation and password recovery in one screen; the step shown
 * follows [SdkLoginState.nextStep] and the links between steps. [customIcon] replaces the default
 * logo.
 */
@Composable
fun SdkLoginScreen(
    state: SdkLoginState,
    actions: SdkLoginActions,
    branding: SdkLoginBranding = SdkLoginBranding(),
    modifier: Modifier = Modifier,
    customIcon: (@Composable (Modifier) -> Unit)? = null,
) {
    // Starts at LOGIN. rememberSaveable keeps the chosen step, like the name and email, across
    // activity recreation.
    val mode = rememberSaveable { mutableStateOf(SdkLoginStep.LOGIN) }
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    // Secrets are kept out of saved instance state.
    val password = remember { mutableStateOf("") }
    // The code is handled like the password: it is held only in memory and resets to empty when
    // this composable leaves the composition.
    val code = remember { mutableStateOf("") }
    // One requester per screen instance, passed down so the body can bring the element it is
    // attached to into view.
    val errorLocation = remember { BringIntoViewRequester() }
    Box(modifier = modifier) {
        // The default logo draws the outlined account icon with no content description, tinted
        // with the theme's primary colour, and uses the modifier that the body supplies.
        SdkLoginScreenContent(
            branding = branding,
            logo = customIcon ?: { Icon(Icons.Outlined.AccountCircle, null, it, MaterialTheme.colorScheme.primary) },
            state = state,
            modeDelegate = mode,
            actions = actions,
            nameDelegate = name,
            emailDelegate = email,
            passwordDelegate = password,
            codeDelegate = code,
            errorLocation = errorLocation,
        ).Content()
    }
}

/**
 * Bundles the screen's inputs so that Content needs no parameters. It keeps no state of its own
 * beyond these references.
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
        // Fills all the space the parent Box offers and lays out within its constraints.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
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
