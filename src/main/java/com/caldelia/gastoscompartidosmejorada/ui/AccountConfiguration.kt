/*
 * Builds one AccountConfig when the object loads and hands that same instance both to callers and
 * to AccountController.get, which always receives the application context rather than the
 * caller's.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import android.content.Context
import com.caldelia.account.AccountConfig
import com.caldelia.account.AccountController

object AccountConfiguration {
    private val config = AccountConfig(
        appToken = "YOUR_APP_TOKEN",
        compatibilityAppToken = "YOUR_COMPATIBILITY_APP_TOKEN",
        webLoginUrl = "https://accounts.example/login",
        paymentsApiUrl = "https://accounts.example/pagos/api",
        guestModeEnabled = false,
    )

    fun getConfig(): AccountConfig = config

    fun controller(context: Context): AccountController =
        AccountController.get(context.applicationContext, config)
}
