/*
 * Counts sessions: advance starts a new one, and withCurrent runs a block only while the caller's
 * number still matches, otherwise throwing SupersededSession.
 */
package com.caldelia.account

import java.util.concurrent.atomic.AtomicLong

class SessionBoundary(private val monitor: Any = Any()) {
    private val value = AtomicLong(0)
    fun current() = value.get()
    fun advance(): Long = synchronized(monitor) { value.incrementAndGet() }
    fun <T> withCurrent(expected: Long, block: () -> T): T = synchronized(monitor) { requireCurrent(expected); block() }
    fun requireCurrent(expected: Long) {
        if (expected != current()) throw SupersededSession()
    }
}
