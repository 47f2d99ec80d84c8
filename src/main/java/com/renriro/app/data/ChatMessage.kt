/*
 * Gson-mapped chat message whose snake_case JSON keys map to camelCase properties. Every property
 * has a default; mediaData is the only nullable one and mediaType starts as "text".
 */
package com.renriro.app.data

import com.google.gson.annotations.SerializedName

data class ChatMessage(
    val id: String = "",
    @SerializedName("room_id") val roomId: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    val username: String = "",
    val message: String = "",
    val timestamp: String = "",
    @SerializedName("media_type") val mediaType: String = "text",
    @SerializedName("media_data") val mediaData: String? = null,
    val caption: String = "",
    @SerializedName("is_saved") val isSaved: Boolean = false
)
