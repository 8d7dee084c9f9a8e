/*
 * Drives the SDK's Compose panels under Robolectric, clicking and typing by their visible Spanish
 * labels and then waiting for the text each result shows. Panels built on CoreClients talk to the
 * in-memory servers of SdkStands, so the test reads each mailed code back through s.auth.codeFor
 * between steps. Panels built only from values and callbacks are checked by recording which
 * callbacks fire and in what order. The host rule has order 0 and the compose rule order 1, so
 * ComponentActivity is registered with the shadow package manager before the compose rule launches
 * it.
 */
package com.caldelia.sdk

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.caldelia.sdk.SdkStands.Companion.PASSWORD
import com.caldelia.sdk.ui.SdkAccountPanel
import com.caldelia.sdk.ui.SdkAppScaffold
import com.caldelia.sdk.ui.SdkDeletionPanel
import com.caldelia.sdk.ui.SdkDrawerItem
import com.caldelia.sdk.ui.SdkProfilePanel
import com.caldelia.sdk.ui.SdkSubscriptionPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so every control of a panel is in view. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SdkScreensTest {
    /** createComposeRule hosts its content in ComponentActivity, which the app's manifest does not list. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // addActivityIfNotPresent leaves an existing entry as it is, so running this before
            // every test does no harm.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own servers,
     * accounts and codes.
     */
    private val s = SdkStands()

    /**
     * SdkStands.close wraps each server's close in runCatching, so one failing close does not
     * leave the others open.
     */
    @After fun close() = s.close()

    /**
     * Server calls finish after the click returns, so this polls for up to 60 s. With substring
     * matching, a fragment such as "código de recuperación" matches a longer sentence, and a
     * timeout fails with the message "<text>" shown.
     */
    private fun waitFor(text: String) =
        rule.waitUntil("\"$text\" shown", 60_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matching the label together with a set-text action picks the field and skips a heading or
     * hint that has the same words. performTextReplacement replaces the whole content, so typing
     * "Código" a second time overwrites the earlier code.
     */
    private fun type(label: String, value: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    /**
     * The node must also have a click action, so a button is chosen over plain text that has the
     * same label. A match of more than one node fails the action.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    @Test fun accountPanelRegistersConfirmsLogsInOutAndResets() {
        val core = s.core()
        val email = "eva@example.com"
        rule.setContent { SdkAccountPanel(core) }
        // This switches the panel to its registration form; "Crear cuenta" below submits that
        // form.
        click("Crear una cuenta")
        type("Nombre", "Eva")
        type("Correo electrónico", email)
        // PASSWORD is "clave-segura-1", 14 characters, inside the 12 to 72 characters the auth
        // server accepts for both registration and reset.
        type("Contraseña", PASSWORD)
        click("Crear cuenta")
        waitFor("Revisa tu correo")
        // codeFor gives the latest code sent to this address, so it is read only after the "Revisa
        // tu correo" step has sent one.
        type("Código", s.auth.codeFor(email))
        click("Confirmar correo")
        waitFor("Correo confirmado")
        click("Entrar")
        waitFor("Mi cuenta")
        click("Cerrar sesión")
        waitFor("Sesión cerrada.")
        // Once the session is closed, its subject reads as the empty string.
        assertEquals("", core.session.subject)
        click("¿Olvidaste tu contraseña?")
        type("Correo electrónico", email)
        click("Enviar código")
        waitFor("código de recuperación")
        // The reset request sent a new code, which replaced the confirmation code that codeFor
        // gave before.
        type("Código", s.auth.codeFor(email))
        type("Nueva contraseña", "otra-clave-segura")
        click("Cambiar contraseña")
        waitFor("Contraseña actualizada.")
        // Signing in directly with the new password checks that the reset reached the server and
        // not only the panel's message.
        runBlocking { core.session.login(email, "otra-clave-segura") }
    }

    @Test fun subscriptionPanelStartsCheckoutWhenUnpaid() {
        val core = s.core()
        // signIn creates a confirmed account on the server and logs core in without the UI. The
        // new account has no paid plan, so the panel offers checkout.
        s.signIn(core)
        rule.setContent { SdkSubscriptionPanel(core) }
        click("Gestionar Premium")
        waitFor("Checkout iniciado")
    }

    @Test fun profileAndStatusPanelsOfferTheirActions() {
        val clicked = mutableListOf<String>()
        // signedIn is Compose state, so the assignment below recomposes the profile panel into its
        // signed-in form.
        var signedIn by mutableStateOf(false)
        rule.setContent {
            Column {
                SdkProfilePanel(signedIn, displayName = "Eva", email = "eva@example.com", subscriptionStatus = "Gratis",
                    plan = "Premium", onLogin = { clicked += "entrar" }, onManageSubscription = { clicked += "gestionar" },
                    onDeleteAccount = { clicked += "eliminar" })
                SdkSubscriptionPanel("Sin plan", availablePlans = listOf("Premium anual"), isTrialAvailable = true,
                    onStartTrial = { clicked += "prueba" }, onBillingInfo = { clicked += "facturación" })
            }
        }
        rule.onNodeWithText("Sin sesión iniciada").assertExists()
        // While signedIn is false, only the login action exists, so this records "entrar" first.
        click("Iniciar sesión")
        signedIn = true
        // The finder waits for the recomposition caused by signedIn = true, so the e-mail shown
        // here proves the panel switched form.
        rule.onNodeWithText("eva@example.com").assertExists()
        rule.onNodeWithText("• Premium anual").assertExists()
        listOf("Gestionar suscripción", "Eliminar cuenta", "Empezar prueba gratuita", "Información de facturación").forEach(::click)
        // The list order matches the click order, so each label is shown to call its own callback
        // and none fires twice.
        assertEquals(listOf("entrar", "gestionar", "eliminar", "prueba", "facturación"), clicked)
    }

    @Test fun deletionPanelRequestsAndConfirms() {
        val core = s.core()
        var deleted = false
        rule.setContent { SdkDeletionPanel(core, onDeleted = { deleted = true }) }
        // Without a session the request is refused and no code entry appears.
        click("Solicitar eliminación")
        waitFor("Inicia sesión")
        assertEquals(0, rule.onAllNodesWithText("Código recibido").fetchSemanticsNodes().size)
        s.signIn(core)
        click("Solicitar eliminación")
        waitFor("Código de confirmación enviado")
        type("Código recibido", s.auth.codeFor("ana@example.com"))
        // The auth server answers 400 NOT_ACKNOWLEDGED to a confirmation without acknowledged =
        // true, so the checkbox must be ticked first.
        rule.onNode(isToggleable()).performClick()
        click("Confirmar eliminación")
        waitFor("Eliminación confirmada")
        assertTrue(deleted)
        // After deletion the server has revoked the sessions, and the local session is cleared as
        // well.
        assertEquals("", core.session.subject)
    }

    /**
     * Each callback records drawer.isClosed when it runs, so the test proves that every action
     * waits for the drawer to finish closing.
     */
    @Test fun drawerClosesBeforeEachAction() {
        val seen = mutableListOf<String>()
        lateinit var drawer: DrawerState
        lateinit var scope: CoroutineScope
        rule.setContent {
            // The drawer starts open so that the first item can be clicked without opening it.
            drawer = rememberDrawerState(DrawerValue.Open)
            scope = rememberCoroutineScope()
            SdkAppScaffold("Gastos", "Eva", listOf(SdkDrawerItem("grupos", "Grupos", Icons.Outlined.Home)),
                onNavigate = { seen += "$it:${drawer.isClosed}" }, onProfile = { seen += "perfil:${drawer.isClosed}" },
                onPremium = { seen += "premium:${drawer.isClosed}" }, drawerState = drawer, premiumLabel = "Premium",
                onLogout = { seen += "salir:${drawer.isClosed}" }) { Text("Contenido") }
        }
        // "Eva" is the user name passed to the scaffold and opens the profile. Each click closes
        // the drawer, so the loop reopens it before every action.
        listOf("Grupos", "Premium", "Eva", "Cerrar sesión").forEach {
            // open() suspends, so it is launched in the composition's scope from the idle UI
            // thread.
            rule.runOnIdle { scope.launch { drawer.open() } }
            click(it)
            // This lets the closing animation and the callback that follows it finish before the
            // next item is reopened.
            rule.waitForIdle()
        }
        // onNavigate receives the item id "grupos", not its label "Grupos".
        assertEquals(listOf("grupos:true", "premium:true", "perfil:true", "salir:true"), seen)
    }
}
