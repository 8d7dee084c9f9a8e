/*
 * Holds the credential returned by guest registration. Gson fills it by the SerializedName keys,
 * and GuestClient validates every field before returning it.
 */
package com.caldelia.sdk.core

import com.google.gson.annotations.SerializedName

data class GuestCredential(
    @SerializedName("guestId") val guestId: String,
    @SerializedName("clientId") val clientId: String,
    @SerializedName("application") val application: String,
    @SerializedName("token") val token: String,
    @SerializedName("expiresAt") val expiresAt: String,
)
