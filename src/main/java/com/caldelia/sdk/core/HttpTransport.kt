/*
 * Suspending interface that executes one HttpCall. GuestClient accepts any implementation through
 * its constructor.
 */
package com.caldelia.sdk.core

interface HttpTransport {
    suspend fun execute(call: HttpCall): HttpResult
}
