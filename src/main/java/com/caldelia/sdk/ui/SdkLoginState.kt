/*
 * Login progress snapshot; by default loading is false and every other field null.
 */
package com.caldelia.sdk.ui

data class SdkLoginState(
    val loading: Boolean = false,
    val error: String? = null,
    val traceId: String? = null,
    val message: String? = null,
    val googleStage: String? = null,
    val nextStep: SdkLoginStep? = null,
)
