/*
 * Named optional string storage; SecureValues implements it, treating a null put as deletion.
 */
package com.caldelia.sdk.security

interface ValueStore {
    fun get(name: String): String?
    fun put(name: String, value: String?)
}
