package com.caldelia.sdk.security

import java.security.MessageDigest

/**
 * Names one application's store; [id] keeps scopes of different applications apart.
 */
data class DataScope(val application: String, val name: String) {
    val id: String get() = "$application/$name"
}

/** SHA-256 in lowercase hex: safe as a file name and as a keystore alias. */
fun String.digestName(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
