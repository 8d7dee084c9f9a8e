/*
 * Holds a numeric status, an error code and an optional trace id alongside the exception message.
 */
package com.caldelia.sdk.core

class CoreFailure(val status: Int, val code: String, message: String, val traceId: String? = null) : Exception(message)
