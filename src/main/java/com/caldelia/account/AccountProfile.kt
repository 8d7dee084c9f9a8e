/*
 * Account data returned by AccountRepository.profile, with an id that must match the session
 * subject.
 */
package com.caldelia.account

data class AccountProfile(val id: String, val email: String, val displayName: String)
