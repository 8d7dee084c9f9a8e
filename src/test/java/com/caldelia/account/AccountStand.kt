package com.caldelia.account

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.caldelia.stubs.AndroidKeyStoreStub
import com.caldelia.stubs.AuthServer
import com.caldelia.stubs.PaymentsServer
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

const val EMAIL = "ana@correo.example"
const val PASSWORD = "clave-segura-1"

/**
 * Auth and Payments stand-ins for a fresh application code, and the controller configured for them.
 * AccountController.get keeps one controller per package and appCode in a static map that outlives a
 * Robolectric test, so every stand gets its own code.
 */
class AccountStand(checkout: Boolean = false) : AutoCloseable {
    val code = "app${System.nanoTime()}"
    val auth = AuthServer(code, "cliente")
    val pay = PaymentsServer(auth)
    val config = AccountConfig(
        appToken = "t", compatibilityAppToken = "t2", webLoginUrl = "https://a.example/l",
        paymentsApiUrl = "https://a.example/p", guestModeEnabled = false, appCode = code, clientId = "cliente",
        authBaseUrl = auth.url, paymentsBaseUrl = pay.url, externalCheckoutEnabled = checkout,
    )
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val controller by lazy { AndroidKeyStoreStub.install(); AccountController.get(context, config) }

    /** Hosts the account screen in an activity and waits for its initialization to load the plans. */
    fun show(rule: ComposeTestRule, onContinue: () -> Unit = {}): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent { CaldeliaAccountScreen(controller, onContinue) }
            // Tests start only after initialization has loaded the plans.
            rule.until { controller.state.value.plans != null }
        }

    /** Signs a confirmed account in through the controller; gives its subject. */
    fun signIn(rule: ComposeTestRule, name: String = "Ana Pérez"): String = auth.account(EMAIL, PASSWORD, name).also {
        controller.login(EMAIL, PASSWORD)
        settle(rule)
        check(controller.state.value.signedIn) { controller.state.value.error }
    }

    fun settle(rule: ComposeTestRule) = rule.until { !controller.state.value.busy }

    override fun close() {
        pay.close(); auth.close()
    }
}

/**
 * Only clickable nodes match, so a label with the same text is not hit. Scrolling first reaches
 * buttons below the fold.
 */
fun ComposeTestRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

/**
 * Replaces the whole field, so a second call overwrites the earlier value.
 */
fun ComposeTestRule.type(label: String, value: String) = onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

/** Waits for [condition], running the main looper where the controller's coroutines resume. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(60_000) { ShadowLooper.idleMainLooper(); condition() }

/**
 * Passes once at least one node shows the text, within the 60 s limit of until.
 */
fun ComposeTestRule.waitFor(text: String) = until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
