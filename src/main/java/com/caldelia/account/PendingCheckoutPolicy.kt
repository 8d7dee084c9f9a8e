/*
 * EXPIRED and REJECTED are the terminal statuses. Snapshots match only when both values are equal,
 * including nulls. A confirmed terminal needs a non-blank key with a matching terminal operation.
 */
package com.caldelia.account

object PendingCheckoutPolicy {
    private val terminal = setOf("EXPIRED", "REJECTED")

    fun verifiedTerminal(status: String) = status in terminal

    fun matchesSnapshot(
        expected: Pair<String?, String?>,
        current: Pair<String?, String?>
    ) = expected == current

    fun confirmedTerminal(
        key: String?,
        operations: Iterable<Pair<String, String>>
    ) = !key.isNullOrBlank() && operations.any { (operationKey, status) ->
        operationKey == key && status in terminal
    }
}
