package com.caldelia.sdk.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Tracks whether the default network is VALIDATED.
 *
 * Exposes a [state] flow of "VALIDATED network present" and a convenience
 * [online] flow that fires whenever the state becomes online.
 *
 * Requires `ACCESS_NETWORK_STATE`.
 */
public class ValidatedConnectivity(context: Context) {

    /**
     * Using the application context keeps the manager from holding an Activity.
     */
    private val manager: ConnectivityManager =
        requireNotNull(context.applicationContext.getSystemService(ConnectivityManager::class.java)) {
            "ConnectivityManager no disponible"
        }

    /** Emits `true` while a VALIDATED network is reachable, `false` while not. Distinct-until-changed. */
    public val state: Flow<Boolean> = callbackFlow {
        // Serialises the initial seed with callback events.
        val eventLock = Any()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Last network whose capabilities were reported, so a late
            // onLost for a stale network can't overwrite a fresher answer.
            private var lastNetwork: Network? = null

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                synchronized(eventLock) {
                    lastNetwork = network
                    // trySend never suspends inside the lock; if the channel cannot accept the
                    // value, that event is dropped rather than blocking the binder thread.
                    trySend(isValidated(capabilities))
                }
            }

            override fun onLost(network: Network) {
                synchronized(eventLock) {
                    // Only the currently tracked default network going away
                    // means we are offline.
                    val last = lastNetwork
                    // A null last network means no capabilities have been seen yet, so any loss
                    // counts as going offline; a loss for some other network is ignored.
                    if (last == null || last == network) {
                        lastNetwork = null
                        trySend(false)
                    }
                }
            }
        }

        // Registering inside the lock makes any callback that fires during registration wait until
        // the seed has been sent, so the seed can never arrive after a fresher callback value.
        synchronized(eventLock) {
            manager.registerDefaultNetworkCallback(callback)
            // Seed with the current state before any callback fires.
            trySend(isOnline())
        }

        // Unregistering when the collector cancels stops the callback from outliving the flow;
        // each collector registers its own callback.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /** Emits each time connectivity transitions TO online. */
    public val online: Flow<Unit> = state.filter { it }.map { }

    /** Synchronous read of the current state. */
    public fun isOnline(): Boolean {
        // activeNetwork may be null, and then getNetworkCapabilities returns null, which
        // isValidated treats as offline.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
        return isValidated(caps)
    }

    private fun isValidated(capabilities: NetworkCapabilities?): Boolean =
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
}
