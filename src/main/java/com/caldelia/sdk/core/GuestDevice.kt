/*
 * Holds the device details that GuestClient serializes with Gson as the device object in the
 * registration request body.
 */
package com.caldelia.sdk.core

import com.google.gson.annotations.SerializedName

data class GuestDevice(
    @SerializedName("platform") val platform: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("appVersion") val appVersion: String,
)
