/*
 * Gson-mapped room member; device_id and is_talking map to camelCase properties.
 */
package com.renriro.app.data

import com.google.gson.annotations.SerializedName

data class Member(
    @SerializedName("device_id") val deviceId: String,
    val username: String,
    @SerializedName("is_talking") val isTalking: Boolean = false
)
