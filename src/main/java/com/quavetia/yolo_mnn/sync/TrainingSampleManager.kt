/*
 * Turns detection captures into training samples and uploads them. Each sample is a resized JPEG
 * of the capture, saved under filesDir/training_images, plus a row stored through the training
 * sample DAO. uploadSample moves the row's uploadStatus from "pending" to "uploading", then to
 * "uploaded", "failed" or "permanently_failed". It sends Gson-serialised metadata together with
 * the compressed image bytes. uploadAllPending rebuilds the inputs from disk and the database to
 * retry samples, markForReupload queues a capture again, and cleanupUploadedSamples deletes local
 * copies once they are uploaded.
 */
package com.quavetia.yolo_mnn.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.TrainingSample
import com.quavetia.yolo_mnn.network.ApiService
import com.quavetia.yolo_mnn.network.models.CaptureInfo
import com.quavetia.yolo_mnn.network.models.CorrectionInfo
import com.quavetia.yolo_mnn.network.models.DetectionConfig
import com.quavetia.yolo_mnn.network.models.DetectionItem
import com.quavetia.yolo_mnn.network.models.DeviceInfo
import com.quavetia.yolo_mnn.network.models.TrainingModelInfo
import com.quavetia.yolo_mnn.network.models.TrainingSampleData
import com.quavetia.yolo_mnn.utils.CoordConverter
import com.quavetia.yolo_mnn.utils.ImageUtils
import com.quavetia.yolomnn.detector.model.Detection
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 训练样本管理器
 * 负责训练样本的创建、压缩、上传和状态管理
 */
class TrainingSampleManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "TrainingSampleManager"

        @Volatile
        private var INSTANCE: TrainingSampleManager? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): TrainingSampleManager {
            // Double-checked locking: the unsynchronized read returns an existing instance
            // cheaply, and the second null check inside the lock stops two racing threads from
            // each building a manager. Only the applicationContext is kept, so the singleton never
            // holds on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TrainingSampleManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        // 压缩图片最大边长
        private const val COMPRESSED_IMAGE_MAX_SIZE = 1280

        // 上传重试最大次数
        private const val MAX_RETRY_COUNT = 10
    }

    /**
     * These fields are created once per manager, and since the manager is a singleton, every call
     * shares the same DAO, ApiService and Gson.
     */
    private val database = DetectionDatabase.getDatabase(context)
    private val dao = database.trainingSampleDao()
    private val apiService = ApiService(context)
    private val gson = Gson()

    /**
     * 仅创建训练样本记录（不上传）
     */
    suspend fun createSampleOnly(
        record: DetectionRecord,
        capture: Capture,
        originalBitmap: Bitmap
    ): TrainingSample = withContext(Dispatchers.IO) {
        // 1. 压缩图片
        val compressed = ImageUtils.compressForUpload(originalBitmap, COMPRESSED_IMAGE_MAX_SIZE)

        // 2. 保存压缩图到本地
        val compressedDir = File(context.filesDir, "training_images")
        // mkdirs also creates filesDir parents if needed; its boolean result is not checked, so a
        // failure surfaces only when the file is written.
        if (!compressedDir.exists()) {
            compressedDir.mkdirs()
        }
        // A random UUID name keeps compressed files from different samples, or repeated samples of
        // the same capture, from overwriting each other.
        val compressedFile = File(compressedDir, "${UUID.randomUUID()}.jpg")
        ImageUtils.saveBitmapToFile(compressed.first, compressedFile, quality = 85)

        // 3. 创建训练样本记录（pending状态）
        val sample = TrainingSample(
            recordId = record.id,
            captureId = capture.id,
            imagePath = capture.imagePath,
            compressedImagePath = compressedFile.absolutePath,
            uploadStatus = "pending",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        // The sample is built with the default id, and the key returned by insert is copied back
        // so callers receive a row they can later update by id.
        val id = dao.insert(sample)
        sample.copy(id = id)
    }

    /**
     * 创建并上传训练样本
     * @param record 检测记录
     * @param capture 抓拍记录
     * @param detections 检测结果列表（原图坐标）
     * @param originalBitmap 原始Bitmap（用于计算缩放比例）
     * @param processTimeMs 处理耗时
     * @return 训练样本记录
     */
    suspend fun createAndUpload(
        record: DetectionRecord,
        capture: Capture,
        detections: List<Detection>,
        originalBitmap: Bitmap,
        processTimeMs: Long
    ): TrainingSample = withContext(Dispatchers.IO) {
        // 1. 压缩图片
        val compressed = ImageUtils.compressForUpload(originalBitmap, COMPRESSED_IMAGE_MAX_SIZE)

        // 2. 保存压缩图到本地
        val compressedDir = File(context.filesDir, "training_images")
        if (!compressedDir.exists()) {
            compressedDir.mkdirs()
        }
        val compressedFile = File(compressedDir, "${UUID.randomUUID()}.jpg")
        ImageUtils.saveBitmapToFile(compressed.first, compressedFile, quality = 85)

        // 3. 创建训练样本记录（pending状态）
        val sample = TrainingSample(
            recordId = record.id,
            captureId = capture.id,
            imagePath = capture.imagePath,
            compressedImagePath = compressedFile.absolutePath,
            uploadStatus = "pending",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        // 4. 插入数据库
        val sampleId = dao.insert(sample)
        // The row is inserted before any network call, so if the upload fails or the process dies,
        // the "pending" or "failed" row stays on disk for uploadAllPending to pick up.
        val savedSample = sample.copy(id = sampleId)

        // 5. 尝试上传
        uploadSample(savedSample, detections, originalBitmap, processTimeMs)
    }

    /**
     * 上传单个训练样本
     */
    suspend fun uploadSample(
        sample: TrainingSample,
        detections: List<Detection>,
        originalBitmap: Bitmap,
        processTimeMs: Long
    ): TrainingSample = withContext(Dispatchers.IO) {
        // Any exception in this block, including a missing file, a null decode or a DAO error,
        // goes to the catch below and counts as one failed attempt, so callers get a sample back
        // instead of an exception.
        try {
            // 1. 更新状态为uploading
            dao.updateStatus(sample.id, "uploading")

            // 2. 读取压缩图字节
            val compressedPath = sample.compressedImagePath
                ?: throw Exception("压缩图片路径为空（可能已清理）")
            val compressedFile = File(compressedPath)
            if (!compressedFile.exists()) {
                throw Exception("压缩图片文件不存在: $compressedPath")
            }
            val imageBytes = compressedFile.readBytes()

            // 3. 构建JSON元数据
            val compressedBitmap = BitmapFactory.decodeFile(compressedPath)
            // decodeFile returns null for an unreadable file; the !! then throws and the catch
            // records the attempt as failed.
            val sampleData = buildSampleData(
                sample = sample,
                detections = detections,
                originalBitmap = originalBitmap,
                compressedBitmap = compressedBitmap!!,
                processTimeMs = processTimeMs,
                imageSizeBytes = imageBytes.size
            )
            // The metadata JSON and the raw compressed bytes are sent together, so
            // imageSizeBytes in the JSON equals the byte count actually sent.
            val json = gson.toJson(sampleData)

            // 4. 上传
            val result = apiService.uploadTrainingSample(json, imageBytes)

            // The onSuccess branch writes the full updated row, including serverSampleId and
            // updatedAt, to the database. The copy returned to the caller carries only the new
            // status and serverUuid.
            result.fold(
                onSuccess = { data ->
                    // 上传成功，保存服务器返回的 ID 和 UUID
                    val updatedSample = sample.copy(
                        uploadStatus = "uploaded",
                        serverSampleId = data.id.toString(),
                        serverUuid = data.uuid,
                        updatedAt = System.currentTimeMillis()
                    )
                    dao.update(updatedSample)
                    Log.d(TAG, "上传成功: ${data.uuid}")
                    sample.copy(
                        uploadStatus = "uploaded",
                        serverUuid = data.uuid
                    )
                },
                onFailure = { error ->
                    // 上传失败
                    val newRetryCount = sample.retryCount + 1
                    val newStatus = if (newRetryCount >= MAX_RETRY_COUNT) {
                        "permanently_failed"
                    } else {
                        "failed"
                    }
                    dao.updateUploadResult(sample.id, newStatus, newRetryCount, error.message)
                    Log.e(TAG, "上传失败: ${error.message}")
                    sample.copy(
                        uploadStatus = newStatus,
                        retryCount = newRetryCount,
                        lastError = error.message
                    )
                }
            )
        } catch (e: Exception) {
            // retryCount comes from the sample object passed in, not from the database, so callers
            // must pass a current row. For example, retryCount 9 becomes 10, which reaches
            // MAX_RETRY_COUNT and gives "permanently_failed", while retryCount 3 becomes 4 and
            // stays "failed".
            val newRetryCount = sample.retryCount + 1
            val newStatus = if (newRetryCount >= MAX_RETRY_COUNT) {
                "permanently_failed"
            } else {
                "failed"
            }
            dao.updateUploadResult(sample.id, newStatus, newRetryCount, e.message)
            Log.e(TAG, "上传异常: ${e.message}")
            sample.copy(
                uploadStatus = newStatus,
                retryCount = newRetryCount,
                lastError = e.message
            )
        }
    }

    /**
     * 批量上传待上传的样本
     */
    suspend fun uploadAllPending(): UploadResult = withContext(Dispatchers.IO) {
        // Which statuses and retry counts these two queries select is decided in the DAO. This
        // method only concatenates their results.
        val pendingSamples = dao.getPendingSamples()
        val retryableSamples = dao.getRetryableSamples()

        // A sample returned by both queries would appear twice in this list and be uploaded twice,
        // so totalCount counts list entries, not distinct samples.
        val allSamples = pendingSamples + retryableSamples
        var successCount = 0
        var failCount = 0

        // Samples whose original image, compressed path or compressed image cannot be loaded are
        // skipped by continue and counted neither as success nor failure, so successCount +
        // failCount can be less than totalCount.
        for (sample in allSamples) {
            // uploadSample needs the original bitmap only for its width and height, and the
            // compressed bitmap is decoded here only as a null check. Both are loaded from the
            // paths stored on the row because no in-memory bitmaps exist during a batch retry.
            try {
                // 获取原始Bitmap（需要重新加载）
                val originalBitmap = BitmapFactory.decodeFile(sample.imagePath)
                    ?: continue
                val compressedPath = sample.compressedImagePath
                    ?: continue
                val compressedBitmap = BitmapFactory.decodeFile(compressedPath)
                    ?: continue

                // 获取检测结果
                val detectionResults = database.detectionDao().getDetectionResultsByCaptureId(sample.captureId)
                // Detections are rebuilt from the stored detection results for the capture, with
                // their boxes in the coordinates they were saved in, which buildSampleData treats
                // as original-image coordinates.
                val detections = detectionResults.map { result ->
                    Detection(
                        className = result.className,
                        confidence = result.confidence,
                        boundingBox = Rect(
                            result.boundingBoxLeft,
                            result.boundingBoxTop,
                            result.boundingBoxRight,
                            result.boundingBoxBottom
                        )
                    )
                }

                // 尝试上传
                val result = uploadSample(sample, detections, originalBitmap, 0)
                // uploadSample catches its own exceptions, so most failures show up here as a
                // non-"uploaded" status rather than as a throw.
                if (result.uploadStatus == "uploaded") {
                    successCount++
                } else {
                    failCount++
                }
            } catch (e: Exception) {
                Log.e(TAG, "批量上传失败: ${e.message}")
                // This catch handles throws outside uploadSample, such as a failing detection
                // query. It counts the sample as failed without updating its row.
                failCount++
            }
        }

        // Counts are only for the caller. No status is written here beyond what uploadSample has
        // already stored for each sample.
        UploadResult(
            successCount = successCount,
            failedCount = failCount,
            totalCount = allSamples.size
        )
    }

    /**
     * 标记样本为待重传
     */
    suspend fun markForReupload(recordId: Long, captureId: Long) = withContext(Dispatchers.IO) {
        // If no row matches the record and capture, nothing happens and no sample is created.
        val sample = dao.getByRecordAndCapture(recordId, captureId)
        if (sample != null) {
            // 检查是否已上传
            if (sample.uploadStatus == "uploaded") {
                // 已上传：插入新行
                val newSample = sample.copy(
                    id = 0, // 新行
                    uploadStatus = "pending",
                    retryCount = 0,
                    lastError = null,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis(),
                    serverSampleId = null,
                    serverUuid = null
                )
                // The uploaded row is left untouched and a copy with id 0 and cleared server
                // fields is inserted, so the earlier upload keeps its server identifiers. The copy
                // keeps compressedImagePath. If cleanup has already cleared it, uploadAllPending
                // skips the new row, and uploadSample on it records a failure.
                dao.insert(newSample)
            } else {
                // 未上传/失败：就地更新
                val updatedSample = sample.copy(
                    uploadStatus = "pending",
                    retryCount = 0,
                    lastError = null,
                    updatedAt = System.currentTimeMillis()
                )
                // Resetting retryCount to 0 lets a "permanently_failed" row start a fresh set of
                // MAX_RETRY_COUNT attempts.
                dao.update(updatedSample)
            }
        }
    }

    /**
     * 清理已上传样本的本地压缩图
     */
    suspend fun cleanupUploadedSamples() = withContext(Dispatchers.IO) {
        // After this runs, compressedImagePath is null on each processed row, so those samples
        // cannot be uploaded again from their local copy.
        val uploadedSamples = dao.getUploadedWithLocalFiles()
        for (sample in uploadedSamples) {
            // Each sample is handled in its own try, so one failing delete or update is logged and
            // does not stop the rest of the loop.
            try {
                // 删除压缩图文件
                sample.compressedImagePath?.let { path ->
                    File(path).delete()
                }
                // 更新数据库记录
                dao.updateCompressedImagePath(sample.id, null)
            } catch (e: Exception) {
                Log.e(TAG, "清理失败: ${e.message}")
            }
        }
    }

    /**
     * 构建上传数据
     */
    private suspend fun buildSampleData(
        sample: TrainingSample,
        detections: List<Detection>,
        originalBitmap: Bitmap,
        compressedBitmap: Bitmap,
        processTimeMs: Long,
        imageSizeBytes: Int
    ): TrainingSampleData {
        // 使用已有 UUID 或生成新的
        val uuid = sample.serverUuid ?: UUID.randomUUID().toString()

        // 坐标转换：从提供的 Bitmap 尺寸转换到上传尺寸
        val normalizedDetections = CoordConverter.convertAllToUploadCoords(
            detections = detections,
            originalWidth = originalBitmap.width,
            originalHeight = originalBitmap.height,
            compressedWidth = compressedBitmap.width,
            compressedHeight = compressedBitmap.height
        )

        // 读取检测记录和抓拍记录
        val detectionRecord = database.detectionDao().getRecordById(sample.recordId)
        // Either lookup may return null. The defaults below then supply the capture mode and
        // thresholds, and correction info is sent as absent.
        val capture = database.detectionDao().getCaptureById(sample.captureId)

        // 构建设备信息
        val deviceInfo = DeviceInfo(
            deviceId = getDeviceId(),
            model = Build.MODEL,
            osVersion = "Android ${Build.VERSION.RELEASE}",
            appVersion = getAppVersion()
        )

        // 构建模型信息
        val modelInfo = TrainingModelInfo(
            modelName = "yolo11m-p2",
            inputSize = listOf(736, 736)
        )

        // 构建捕获信息
        val captureInfo = CaptureInfo(
            captureMode = detectionRecord?.captureMode ?: "single",
            timestamp = sample.createdAt,
            originalWidth = originalBitmap.width,
            originalHeight = originalBitmap.height,
            uploadedWidth = compressedBitmap.width,
            uploadedHeight = compressedBitmap.height,
            imageSizeBytes = imageSizeBytes,
            processTimeMs = processTimeMs
        )

        // 构建检测配置
        val detectionConfig = DetectionConfig(
            confidenceThreshold = detectionRecord?.confidenceThreshold ?: 0.5f,
            nmsThreshold = detectionRecord?.nmsThreshold ?: 0.3f
        )

        // 构建检测结果列表
        val detectionItems = detections.zip(normalizedDetections).map { (detection, box) ->
            DetectionItem(
                className = detection.className,
                confidence = detection.confidence,
                boundingBox = box
            )
        }

        // 构建修正信息
        val correctionInfo = CorrectionInfo(
            hasCorrection = capture?.userCorrectedCount != null,
            correctedCount = capture?.userCorrectedCount,
            userNotes = capture?.userNotes
        )

        // Only the detection boxes are converted to upload coordinates. The model name and input
        // size are fixed values and are not read from the sample or the record.
        return TrainingSampleData(
            uuid = uuid,
            deviceInfo = deviceInfo,
            modelInfo = modelInfo,
            captureInfo = captureInfo,
            detectionConfig = detectionConfig,
            detections = detectionItems,
            correction = correctionInfo
        )
    }

    /**
     * 获取设备ID
     */
    private fun getDeviceId(): String {
        // The value is read from the "device_config" preferences and is never generated here.
        val prefs = context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
        return prefs.getString("device_id", "") ?: ""
    }

    /**
     * 获取应用版本
     */
    private fun getAppVersion(): String {
        // Both a null versionName and a failed package lookup report "unknown", so the upload
        // metadata always has a version string.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
}
