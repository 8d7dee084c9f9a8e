package com.caldelia.sdk.ui

/**
 * Optional handlers are null when the login screen should not offer Google sign-in, guest access,
 * a way out or step tracking.
 */
data class SdkLoginActions(
    val onLogin: (identifier: String, password: String) -> Unit,
    val onRegister: (name: String, email: String, password: String) -> Unit,
    val onConfirm: (email: String, code: String) -> Unit,
    val onResend: (email: String) -> Unit,
    val onRecover: (identifier: String) -> Unit,
    val onReset: (email: String, code: String, password: String) -> Unit,
    val onGoogle: (() -> Unit)? = null,
    val onGuest: (() -> Unit)? = null,
    val onAbort: (() -> Unit)? = null,
    val onStepChange: ((SdkLoginStep) -> Unit)? = null,
)
