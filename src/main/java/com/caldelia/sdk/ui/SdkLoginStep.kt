/*
 * Lists the five steps that SdkLoginState.nextStep can name.
 */
package com.caldelia.sdk.ui

enum class SdkLoginStep {
    LOGIN,
    REGISTER,
    CONFIRM,
    RECOVER,
    RESET
}
