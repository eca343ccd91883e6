/*
 * Holds the id, uuid and image URL that Gson reads from the nullable data field of a training
 * upload response.
 */
package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

data class TrainingUploadResponseData(
    @SerializedName("id")
    val id: Long,
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("image_url")
    val imageUrl: String
)
