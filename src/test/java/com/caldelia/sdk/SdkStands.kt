package com.caldelia.sdk

import android.content.Context
import com.caldelia.sdk.core.AuthSession
import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.CoreConfig
import com.caldelia.sdk.core.HttpCall
import com.caldelia.sdk.core.HttpResult
import com.caldelia.sdk.core.HttpTransport
import com.caldelia.sdk.core.UrlConnectionTransport
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import com.caldelia.stubs.AndroidKeyStoreStub
import com.caldelia.stubs.AuthServer
import com.caldelia.stubs.BusinessServer
import com.caldelia.stubs.ErrorsServer
import com.caldelia.stubs.NotificationsServer
import com.caldelia.stubs.PaymentsServer
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The SDK's stand-ins for one test and a config pointing at them. */
class SdkStands : AutoCloseable {
    val auth = AuthServer("gastos", "android-app")
    val pay = PaymentsServer(auth)
    val notes = NotificationsServer(auth)
    val errs = ErrorsServer(auth)
    val biz = BusinessServer(auth)
    val config = CoreConfig("gastos", "android-app", auth.url, pay.url, notes.url, errs.url, biz.url, allowLocalHttp = true)
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A new SecureValues on each read, always over the "gastos"/"auth" scope.
     */
    val tokens get() = SecureValues(context, DataScope("gastos", "auth"))

    /**
     * Installed before core() builds anything that uses keystore keys.
     */
    init { AndroidKeyStoreStub.install() }

    /** A client joined as CoreClients.create joins it, over [http] and with the clock [now]. */
    fun core(http: HttpTransport = UrlConnectionTransport(), now: () -> Long = System::currentTimeMillis) =
        CoreClients(config, AuthSession(config, http, tokens, now = now), http)

    /** Signs a confirmed account in on [core]; gives its subject. */
    fun signIn(core: CoreClients, email: String = "ana@example.com"): String = runBlocking {
        // Created already confirmed, so login needs no e-mailed code.
        auth.account(email, PASSWORD)
        core.session.login(email, PASSWORD)
        core.session.subject
    }

    /**
     * runCatching so one failing or already closed server still lets the others close; tests close
     * auth or biz early.
     */
    override fun close() = listOf(auth, pay, notes, errs, biz).forEach { runCatching { it.close() } }

    companion object { const val PASSWORD = "clave-segura-1" }
}

/** The real transport, recording each call's path; [hook] may hold a call or answer it itself. */
class Watch(private val hook: suspend Watch.(HttpCall) -> HttpResult? = { null }) : HttpTransport {
    val real = UrlConnectionTransport()
    // Synchronized because calls may arrive from several coroutines at once.
    val paths: MutableList<String> = Collections.synchronizedList(mutableListOf())
    fun count(suffix: String) = paths.count { it.endsWith(suffix) }

    override suspend fun execute(call: HttpCall): HttpResult {
        // Only the path is kept, so count matches whatever the host or query.
        paths += URI(call.url).path
        // A null from the hook passes the call on to the real transport.
        return hook(call) ?: real.execute(call)
    }
}
