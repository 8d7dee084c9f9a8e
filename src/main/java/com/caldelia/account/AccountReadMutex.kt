/*
 * Runs a suspend block while holding a coroutine Mutex, and unlocks in finally even when the block
 * throws.
 */
package com.caldelia.account

import kotlinx.coroutines.sync.Mutex

class AccountReadMutex {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T {
        mutex.lock()
        return try { block() } finally { mutex.unlock() }
    }
}
