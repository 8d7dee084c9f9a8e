/*
 * Registers the app installation as a guest and hands out guest credentials by wrapping a
 * GuestSessionRegistry built from the constructor arguments. The registry gets an auth client, the
 * value store, an installation-id supplier and a device-description supplier. Each public suspend
 * method switches to the IO dispatcher and delegates to the registry. registerSafely runs require
 * but turns non-cancellation failures into a warning log, while renewRejected invalidates a token
 * and then requests a new credential.
 */
package com.caldelia.sdk.core.guest

import android.content.Context
import android.os.Build
import android.util.Log
import com.caldelia.sdk.core.CoreFailure
import com.caldelia.sdk.core.GuestClient
import com.caldelia.sdk.core.GuestCredential
import com.caldelia.sdk.core.GuestDevice
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import com.caldelia.sdk.security.ValueStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestRegistration(
    context: Context,
    private val application: String,
    clientId: String,
    authUrl: String,
    installationId: (() -> UUID)? = null,
    values: ValueStore = SecureValues(context.applicationContext,
        DataScope(application, "guest-session")),
) {
    private val app = context.applicationContext
    private val registry = GuestSessionRegistry(
        application = application,
        clientId = clientId,
        client = GuestClient.auth(authUrl, application, clientId),
        values = values,
        installationId = installationId ?: {
            // Unless a supplier is passed in, the id is read from the store under "installation".
            // On first use a random UUID is generated and stored, so later calls return that same
            // id.
            values.get("installation")?.let(UUID::fromString) ?: UUID.randomUUID().also {
                values.put("installation", it.toString())
            }
        },
        device = {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            GuestDevice(
                platform = "Android",
                manufacturer = Build.MANUFACTURER.clean(80),
                model = Build.MODEL.clean(120),
                osVersion = Build.VERSION.RELEASE.clean(40),
                appVersion = info.versionName.orEmpty().clean(40),
            )
        },
    )

    suspend fun require(minRemainingSeconds: Long = 60): GuestCredential =
        withContext(Dispatchers.IO) { registry.require(minRemainingSeconds) }

    suspend fun cachedToken(): String? =
        withContext(Dispatchers.IO) { registry.cachedToken() }

    /**
     * The token is passed to invalidate before require runs, so the new credential is requested
     * only after the rejected one has been handed to the registry.
     */
    suspend fun renewRejected(token: String): GuestCredential = withContext(Dispatchers.IO) {
        registry.invalidate(token)
        registry.require()
    }

    suspend fun registerSafely() {
        try {
            require()
        } catch(cause: CancellationException) {
            throw cause
        } catch(cause: Exception) {
            // A CoreFailure contributes its own code, and any other exception is logged as
            // NETWORK_OR_STORAGE.
            val code = (cause as? CoreFailure)?.code ?: "NETWORK_OR_STORAGE"
            Log.w("CaldeliaGuests", "evento=invitado_registro_pendiente " +
                "aplicacion=$application codigo=$code")
        }
    }

    // Drops control characters and caps the length of device fields.
    private fun String.clean(maximum: Int) =
        filterNot(Char::isISOControl).take(maximum)
}
