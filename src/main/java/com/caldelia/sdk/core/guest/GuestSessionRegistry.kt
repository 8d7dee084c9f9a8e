package com.caldelia.sdk.core.guest

import com.caldelia.sdk.core.GuestClient
import com.caldelia.sdk.core.GuestCredential
import com.caldelia.sdk.core.GuestDevice
import com.caldelia.sdk.security.ValueStore
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one guest credential per application and client in [values]; a new one is created
 * through [client] only when none is stored or the stored one is about to expire.
 */
class GuestSessionRegistry(
    private val application: String,
    private val clientId: String,
    private val client: GuestClient,
    private val values: ValueStore,
    private val installationId: () -> UUID,
    private val device: () -> GuestDevice,
    private val now: () -> Instant = Instant::now,
) {
    private val gson = Gson()
    // Concurrent callers wait for one registration instead of each creating a credential.
    private val lock = Mutex()

    suspend fun require(minRemainingSeconds: Long = 60): GuestCredential = lock.withLock {
        cached(minRemainingSeconds) ?: client.create(installationId(), device()).also {
            values.put(KEY, gson.toJson(it))
        }
    }

    /** Token of the stored credential while it has not expired. */
    fun cachedToken(): String? = cached(0)?.token

    /** Drops the stored credential only if it still carries the rejected [token]. */
    suspend fun invalidate(token: String) = lock.withLock {
        if (stored()?.token == token) values.put(KEY, null)
    }

    // An unreadable stored value counts as missing and is replaced on the next require.
    private fun stored(): GuestCredential? = values.get(KEY)?.let {
        runCatching { gson.fromJson(it, GuestCredential::class.java) }.getOrNull()
    }

    private fun cached(minRemainingSeconds: Long): GuestCredential? = stored()?.takeIf {
        it.application == application && it.clientId == clientId && runCatching {
            Instant.parse(it.expiresAt).isAfter(now().plusSeconds(minRemainingSeconds))
        }.getOrDefault(false)
    }

    private companion object {
        const val KEY = "credential"
    }
}
