package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 训练数据上传相关的数据模型
 */

/**
 * 模型信息
 */
data class TrainingModelInfo(
    @SerializedName("modelName")
    val modelName: String,
    @SerializedName("inputSize")
    val inputSize: List<Int>
)
