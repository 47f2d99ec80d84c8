/*
 * Holds one room's data; the SerializedName annotations let Gson map snake_case JSON keys such as
 * member_count and has_pin onto these properties.
 */
package com.renriro.app.data

import com.google.gson.annotations.SerializedName

data class Room(
    val id: String,
    val name: String,
    val icon: String = "campaign",
    @SerializedName("member_count") val memberCount: Int = 0,
    val members: List<Member> = emptyList(),
    @SerializedName("has_pin") val hasPin: Boolean = false,
    @SerializedName("created_by") val createdBy: String? = null
)
