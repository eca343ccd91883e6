package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 用户信息模型
 */
data class UserInfo(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("role")
    val role: String,
    @SerializedName("organization")
    val organization: OrganizationInfo?,
    @SerializedName("active_until")
    val activeUntil: String?
)
