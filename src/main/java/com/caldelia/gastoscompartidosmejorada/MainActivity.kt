/*
 * Sets up the activity to draw behind the system bars and builds an AccountController from
 * AccountConfiguration. It then starts the controller's initialization and shows MainScreen with
 * that controller inside the app theme.
 */
package com.caldelia.gastoscompartidosmejorada

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.caldelia.account.AccountController
import com.caldelia.gastoscompartidosmejorada.ui.AccountConfiguration
import com.caldelia.gastoscompartidosmejorada.ui.theme.GastosCompartidosMejoradaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var account: AccountController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        account = AccountConfiguration.controller(this)
        // initialize() runs in lifecycleScope, so setContent does not wait for it to finish. The
        // coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch { account.initialize() }
        setContent {
            GastosCompartidosMejoradaTheme {
                MainScreen(account)
            }
        }
    }
}
