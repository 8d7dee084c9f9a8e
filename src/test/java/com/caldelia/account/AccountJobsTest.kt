/*
 * Drives the account screen end to end under Robolectric. Most tests build an AccountStand, which
 * pairs stub auth and payments servers with a controller for a fresh app code. They then show the
 * screen, tap and type through the Compose rule, and check the on-screen text, the controller's
 * state and the repository. Every wait goes through until or waitFor, which idle the main looper
 * so coroutine results can reach the UI. One test instead starts MainActivity against the groups
 * stub server and reaches the account tab from the app itself.
 */
package com.caldelia.account

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldelia.gastoscompartidosmejorada.MainActivity
import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.sdk.security.AesGcm
import com.caldelia.sdk.security.AndroidKeys
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import com.caldelia.stubs.AndroidKeyStoreStub
import com.caldelia.stubs.GastosServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The account jobs of the app and of CaldeliaAccountScreen against the Auth and Payments stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * An empty rule attaches to whatever activity the test starts, so each test builds its own
     * activity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The account tab must show the incomplete-configuration notice, and continuing as guest must
     * land on the empty groups list that the stub serves.
     */
    @Test fun appAccountTabExplainsMissingConfigurationAndReturnsToGroups(): Unit = GastosServer().use { groups ->
        AndroidKeyStoreStub.install()
        GastosApi.baseUrl = groups.url
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("Cuenta").performClick()
        // onFirst is used because the notice, matched as a substring, may appear in more than one
        // node.
        rule.onAllNodesWithText("Configuración de cuenta incompleta", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Continuar como invitado").performClick()
        rule.waitFor("Sin grupos todavía")
    }

    @Test fun registerAsksForConfirmation(): Unit = AccountStand().use { s ->
        s.show(rule)
        rule.tap("Crear")
        rule.type("Nombre", "Ana")
        rule.type("Correo", EMAIL)
        rule.type("Contraseña", "corta")
        // With the five-character password the create button must stay disabled; the longer
        // password typed next enables it.
        rule.onNode(hasText("Crear cuenta") and hasClickAction()).assertIsNotEnabled()
        rule.type("Contraseña", PASSWORD)
        rule.tap("Crear cuenta")
        rule.waitFor("Revisa tu correo y confirma el código de 4 dígitos.")
    }

    @Test fun confirmEmailWithResentCode(): Unit = AccountStand().use { s ->
        s.show(rule)
        // Registering through the controller skips the form, so the test starts straight from the
        // confirmation step.
        s.controller.register(EMAIL, PASSWORD, "Ana")
        s.settle(rule)
        rule.tap("Tengo código")
        rule.type("Correo", EMAIL)
        rule.tap("Reenviar código")
        rule.waitFor("Si corresponde, recibirás un nuevo código.")
        // The code is read after the resend, so confirmation uses whatever code the auth stub
        // holds for EMAIL at that point.
        rule.type("Código", s.auth.codeFor(EMAIL))
        rule.tap("Confirmar")
        rule.waitFor("Correo confirmado. Ya puedes iniciar sesión.")
    }

    @Test fun logInShowsProfileAndWrongPasswordFails(): Unit = AccountStand().use { s ->
        s.auth.account(EMAIL, PASSWORD, "Ana Pérez")
        s.show(rule)
        rule.type("Correo", EMAIL)
        rule.type("Contraseña", "otra-clave-123")
        rule.tap("Iniciar sesión")
        s.settle(rule)
        // The error is read from state and then looked up on screen; ifBlank swaps a blank error
        // for a text that is not on screen, so an empty error fails the check.
        val error = s.controller.state.value.error
        rule.onNodeWithText(error.ifBlank { "sin error" }).assertExists()
        // A wrong password must leave neither the UI state nor the repository with a session.
        assertFalse(s.controller.state.value.signedIn || s.controller.repository.hasSession)
        rule.type("Contraseña", PASSWORD)
        rule.tap("Iniciar sesión")
        rule.waitFor("Ana Pérez")
        rule.onNodeWithText(EMAIL).assertExists()
    }

    @Test fun logOutRevokesTheToken(): Unit = AccountStand().use { s ->
        s.show(rule)
        val subject = s.signIn(rule)
        // The access token is read by reflection from the repository, so the auth stub can be
        // asked whose token it is before and after logout.
        val token = AccountRepository::class.java.getDeclaredField("access")
            .apply { isAccessible = true }.get(s.controller.repository) as String
        assertEquals(subject, s.auth.subject(token))
        rule.tap("Cerrar sesión")
        rule.waitFor("Sesión cerrada. Tu trabajo local sigue disponible.")
        assertFalse(s.controller.state.value.signedIn)
        // Revocation may finish after the message appears, so the test polls until the stub
        // rejects the token.
        rule.until { runCatching { s.auth.subject(token) }.isFailure }
    }

    @Test fun forgottenPasswordIsResetAndUsed(): Unit = AccountStand().use { s ->
        s.auth.account(EMAIL, PASSWORD)
        s.show(rule)
        rule.tap("Recuperar")
        rule.type("Correo", EMAIL)
        rule.tap("Enviar código")
        rule.waitFor("Si la cuenta existe, recibirás un código de recuperación.")
        rule.tap("Nueva clave")
        rule.type("Código", s.auth.codeFor(EMAIL))
        rule.type("Contraseña", "nueva-clave-segura")
        rule.tap("Cambiar contraseña")
        rule.waitFor("Contraseña actualizada. Ya puedes iniciar sesión.")
        rule.tap("Entrar")
        rule.type("Contraseña", "nueva-clave-segura")
        rule.tap("Iniciar sesión")
        // Only the password is retyped here, so the email field must still hold EMAIL from the
        // recovery step.
        rule.waitFor("Sesión iniciada. Tus archivos permanecen en este dispositivo.")
    }

    @Test fun continueAsGuestResetsStateButKeepsPlans(): Unit = AccountStand().use { s ->
        s.show(rule, onContinue = { s.controller.continueAsGuest() })
        s.signIn(rule)
        rule.tap("Continuar como invitado")
        val state = s.controller.state.value
        // Comparing with a fresh AccountState that holds only the loaded plans checks in one step
        // that every other field went back to its default.
        assertEquals(AccountState(plans = state.plans), state)
        assertNotNull(state.plans)
        assertFalse(s.controller.repository.hasSession)
        rule.waitFor("Entrar")
    }

    @Test fun premiumFollowsPaymentsAndLapsesAtItsEnd(): Unit = AccountStand().use { s ->
        s.show(rule)
        val subject = s.signIn(rule)
        rule.tap("Actualizar plan")
        s.settle(rule)
        rule.onNodeWithText("Premium no está confirmado").assertExists()
        // The grant ends five seconds from now; the test sleeps past that end plus 200 ms, then
        // idles the looper for ten seconds so main-thread work due in that window runs before the
        // label is expected to lapse.
        val end = Instant.now().plusSeconds(5)
        s.pay.grantPremium(subject, end)
        rule.tap("Actualizar plan")
        rule.waitFor("Premium confirmado en Payments")
        Thread.sleep(Duration.between(Instant.now(), end).toMillis() + 200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        rule.waitFor("Premium no está confirmado")
    }

    @Test fun checkoutAndPortalOpenOnlyTrustedHosts(): Unit = AccountStand(checkout = true).use { s ->
        val activity = s.show(rule)
        s.signIn(rule)
        listOf("Pagar de forma segura" to "checkout.pagos.test", "Gestionar suscripción" to "portal.pagos.test")
            .forEach { (button, host) ->
                s.pay.urlHost = null
                rule.tap(button)
                s.settle(rule)
                // nextStartedActivity also removes the intent from the queue, so the null check
                // below sees only the second tap.
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(host, opened.data?.host)
                s.pay.urlHost = "otro.example"
                rule.tap(button)
                s.settle(rule)
                assertNull(shadowOf(activity).nextStartedActivity)
                rule.onNodeWithText("Destino de pago no autorizado.").assertExists()
            }
    }

    @Test fun googleSignInWithoutCredentialProviderShowsAnError(): Unit = AccountStand().use { s ->
        // Robolectric's credential service never answers; like this host, it offers no provider at all.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // With a client id set, the screen offers the Google button, which the test waits for
        // before tapping.
        s.auth.googleClientId = "web-client.apps.example"
        s.show(rule)
        rule.waitFor("Continuar con Google")
        rule.tap("Continuar con Google")
        s.settle(rule)
        // Any non-blank error passes, as long as it is shown on screen and the user stays signed
        // out.
        val error = s.controller.state.value.error
        assertTrue(error.isNotBlank())
        rule.onNodeWithText(error).assertExists()
        assertFalse(s.controller.state.value.signedIn)
    }

    @Test fun guestIsRegisteredOnceAndOwnsDataUntilSignIn(): Unit = AccountStand().use { s ->
        val guest = SecureValues(s.context, DataScope(s.code, "guest-session"))
        val controller = s.controller
        // Reading s.controller above creates the controller, which registers the guest by itself;
        // the test waits until the credential is stored.
        rule.until { guest.get("credential") != null }
        val credential = guest.get("credential")
        // A second registration must reuse the stored credential rather than write a new one.
        runBlocking { controller.repository.registerGuest() }
        assertEquals(credential, guest.get("credential"))
        // The owner key carries the guest id until signIn returns, and the signed-in subject after
        // that.
        assertEquals("guests/${controller.getOrCreateGuestId()}", controller.ownerKey())
        assertEquals("accounts/${s.signIn(rule)}", controller.ownerKey())
    }

    @Test fun sessionSurvivesRestartAndLegacyValuesMigrate(): Unit = AccountStand().use { s ->
        AndroidKeyStoreStub.install()
        val legacyId = UUID.randomUUID().toString()
        // The old guest id is written as an AES-GCM file under noBackupFilesDir with a key alias
        // built from the app code. Reading the guest id must move the value into SecureValues and
        // delete the file.
        val legacy = File(s.context.noBackupFilesDir, "caldelia-account/${s.code}/guest-id")
        legacy.parentFile!!.mkdirs()
        legacy.writeBytes(AesGcm(AndroidKeys("caldelia-account-${s.code}-aes")::get).encrypt(legacyId.toByteArray(), ""))
        assertEquals(legacyId, s.controller.getOrCreateGuestId())
        assertEquals(legacyId, SecureValues(s.context, DataScope(s.code, "account")).get("guest-id"))
        assertFalse(legacy.exists())
        val subject = s.signIn(rule)
        // A new repository on the same context and config acts as a restart: it must find the
        // session and fetch the same profile.
        val restarted = AccountRepository(s.context, s.config)
        assertTrue(restarted.hasSession)
        assertEquals(subject, runBlocking { restarted.profile() }.id)
    }
}
