package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 组织信息模型
 */
data class OrganizationInfo(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String
)
