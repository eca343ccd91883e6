/*
 * Runs two-pass object detection on one image and saves the outcome. An image from a Uri or a
 * Bitmap is compressed, then saved as a full JPEG and a thumbnail under the app's files directory.
 * The shared detector is initialized on first use and run twice, keeping detections at 0.5 and
 * then at 0.3 confidence. Each step is published through dualDetectionState, and the image paths
 * and both result lists are written to the database. The detector is built from ModelManager's
 * current model and replaced whenever ModelManager.modelChanged emits, so yoloDetector and
 * isModelInitialized are read and written from the main, IO and Default dispatchers.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.utils.ImageUtils
import com.quavetia.yolomnn.detector.YoloDetector
import com.quavetia.yolomnn.detector.config.DetectorConfig
import com.quavetia.yolomnn.detector.model.Detection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Extends AndroidViewModel so getApplication() can supply the context used for the database,
 * ModelManager and the files directory.
 */
class EnhancedDetectionViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * The single DAO handles both writes: new records with their results, and later user
     * corrections.
     */
    private val database = DetectionDatabase.getDatabase(application)
    private val dao = database.detectionDao()
    /**
     * Volatile because reloadModel swaps this on an IO thread, while detection calls read it on
     * the main and Default dispatchers.
     */
    @Volatile
    private var yoloDetector: YoloDetector? = null
    /**
     * Supplies the current model path, or null when none is downloaded, and whether that model is
     * encrypted. It is read at construction and again on every reload.
     */
    private val modelManager = ModelManager(
        application.applicationContext
    )
    /**
     * Becomes true only after initializeSync() succeeds, either in initializeModel or in
     * reloadModel. reloadModel sets it back to false when the model is removed, so the next
     * detection initializes again.
     */
    @Volatile
    private var isModelInitialized = false

    private val _dualDetectionState = MutableStateFlow<DualDetectionState>(DualDetectionState.Idle)
    val dualDetectionState: StateFlow<DualDetectionState> = _dualDetectionState.asStateFlow()

    private val _currentBitmap = MutableStateFlow<Bitmap?>(null)
    val currentBitmap: StateFlow<Bitmap?> = _currentBitmap.asStateFlow()

    /**
     * These hold the outcome of the latest run and are cleared by reset(). Within this class they
     * are only written, never read back.
     */
    private var currentFirstDetections: List<Detection> = emptyList()
    private var currentSecondDetections: List<Detection> = emptyList()
    private var currentImagePath: String = ""
    private var currentThumbnailPath: String = ""

    // 第一次识别参数 (较严格)
    private val firstConfidenceThreshold = 0.5f
    /**
     * Stored on each record along with the second-pass values. The detector is created with the
     * looser second-pass confidence, so its output holds what either pass keeps.
     */
    private val firstNmsThreshold = 0.3f
    
    // 第二次识别参数 (较宽松)
    private val secondConfidenceThreshold = 0.3f
    /**
     * The second pass filters the same detect() output at 0.3 instead of 0.5. Anything kept at 0.5
     * also passes 0.3, so the second result holds at least as many detections as the first. Both
     * passes use the detector's NMS, which equals both NMS values here.
     */
    private val secondNmsThreshold = 0.3f

    /**
     * The detector is only built here, not initialized. Loading the model waits for the first
     * detection, through initializeModel, so construction does not block.
     */
    init {
        // 从ModelManager获取当前下载的模型路径（如果已下载）
        val downloadedModelPath = modelManager.getCurrentModelPath()
        
        // With a model present, the state stays Idle. Without one, it becomes NoModel, and both
        // detection entry points then return early.
        if (downloadedModelPath != null) {
            // 使用下载的模型路径
            val config = DetectorConfig(
                confidenceThreshold = secondConfidenceThreshold,
                nmsThreshold = firstNmsThreshold
            )
            
            // 检查模型是否加密
            val isEncrypted = modelManager.isCurrentModelEncrypted()
            
            Log.i("EnhancedDetectionViewModel", "使用下载的模型: $downloadedModelPath (encrypted=$isEncrypted)")
            
            // The encryption flag picks the factory. Both factories get the same config and
            // application context.
            yoloDetector = if (isEncrypted) {
                YoloDetector.createWithEncryptedModelPath(
                    context = application.applicationContext,
                    encryptedPath = downloadedModelPath,
                    config = config
                )
            } else {
                YoloDetector.createWithModelPath(
                    context = application.applicationContext,
                    modelPath = downloadedModelPath,
                    config = config
                )
            }
        } else {
            // 未找到下载的模型
            Log.i("EnhancedDetectionViewModel", "未找到已下载的模型")
            _dualDetectionState.value = DualDetectionState.NoModel
        }
        
        // 监听模型变化事件，自动热重载
        viewModelScope.launch {
            // The collector lives as long as viewModelScope. Each emission starts a separate
            // reload coroutine, so model changes in quick succession start overlapping reloads.
            com.quavetia.yolo_mnn.manager.ModelManager.modelChanged.collect {
                reloadModel()
            }
        }
    }

    /**
     * 执行双次识别
     */
    fun performDualDetection(uri: Uri) {
        // Checked before launching, so with no model nothing is loaded, saved or set to Loading.
        if (yoloDetector == null) {
            _dualDetectionState.value = DualDetectionState.NoModel
            return
        }

        // The states normally run Loading, FirstDetectionComplete, SecondDetectionComplete, then
        // Complete. Any exception thrown along the way replaces them with Error.
        viewModelScope.launch {
            _dualDetectionState.value = DualDetectionState.Loading

            try {
                // 1. 加载并压缩图片（在IO线程执行）
                val compressedBitmap = withContext(Dispatchers.IO) {
                    ImageUtils.loadAndCompressImage(getApplication(), uri)
                }
                
                // A Uri that cannot be decoded ends the run here, before any file is written.
                if (compressedBitmap == null) {
                    _dualDetectionState.value = DualDetectionState.Error("无法加载图片")
                    return@launch
                }
                
                _currentBitmap.value = compressedBitmap

                // 2. 保存图片到本地（在IO线程执行）
                val (imagePath, thumbnailPath) = withContext(Dispatchers.IO) {
                    // The files are written before the model is initialized and before detection
                    // runs. If a later step fails, the image and thumbnail stay on disk with no
                    // database record pointing to them.
                    saveImageLocally(compressedBitmap)
                }
                currentImagePath = imagePath
                currentThumbnailPath = thumbnailPath
                
                // 3. 初始化模型（在IO线程执行）
                initializeModel()
                
                // 4. 第一次识别（在Default线程执行YOLO推理）
                val firstResult = performSingleDetection(
                    compressedBitmap, firstConfidenceThreshold, firstNmsThreshold
                )
                // The 0.5 pass runs first, so the UI can show preliminary boxes while the 0.3 pass
                // is still running.
                currentFirstDetections = firstResult

                // 5. 发送第一次完成状态（包含初步结果）
                _dualDetectionState.value = DualDetectionState.FirstDetectionComplete(
                    compressedBitmap, firstResult
                )
                
                // 6. 第二次识别
                val secondResult = performSingleDetection(
                    compressedBitmap, secondConfidenceThreshold, secondNmsThreshold
                )
                currentSecondDetections = secondResult
                
                // 7. 发送第二次完成状态（包含两次结果）
                _dualDetectionState.value = DualDetectionState.SecondDetectionComplete(
                    compressedBitmap, firstResult, secondResult
                )

                // 8. 保存到数据库（在IO线程执行）
                val record = saveDetectionRecord(imagePath, thumbnailPath, firstResult, secondResult)

                // Unlike the earlier states, Complete carries the record returned by the database,
                // with its generated id and recalculated stats.
                _dualDetectionState.value = DualDetectionState.Complete(
                    record, firstResult, secondResult
                )

            } catch (e: Exception) {
                // The exception message is shown to the user in the Error state. Without a
                // message, it appears as "null".
                Log.e("EnhancedDetectionViewModel", "双次识别失败", e)
                _dualDetectionState.value = DualDetectionState.Error("识别失败: ${e.message}")
            }
        }
    }

    /**
     * 直接从Bitmap执行双次识别（用于裁剪后的图片）
     */
    fun performDualDetectionFromBitmap(bitmap: Bitmap) {
        // This entry point follows the same steps as performDualDetection but skips the Uri
        // decode.
        if (yoloDetector == null) {
            _dualDetectionState.value = DualDetectionState.NoModel
            return
        }

        viewModelScope.launch {
            _dualDetectionState.value = DualDetectionState.Loading

            try {
                // This compression has no withContext, so it runs on viewModelScope's main
                // dispatcher rather than on IO.
                val compressedBitmap = ImageUtils.compressImage(bitmap)
                _currentBitmap.value = compressedBitmap

                val (imagePath, thumbnailPath) = withContext(Dispatchers.IO) {
                    saveImageLocally(compressedBitmap)
                }
                currentImagePath = imagePath
                currentThumbnailPath = thumbnailPath

                initializeModel()

                val firstResult = performSingleDetection(
                    compressedBitmap, firstConfidenceThreshold, firstNmsThreshold
                )
                currentFirstDetections = firstResult

                _dualDetectionState.value = DualDetectionState.FirstDetectionComplete(
                    compressedBitmap, firstResult
                )

                val secondResult = performSingleDetection(
                    compressedBitmap, secondConfidenceThreshold, secondNmsThreshold
                )
                currentSecondDetections = secondResult

                _dualDetectionState.value = DualDetectionState.SecondDetectionComplete(
                    compressedBitmap, firstResult, secondResult
                )

                val record = saveDetectionRecord(imagePath, thumbnailPath, firstResult, secondResult)

                _dualDetectionState.value = DualDetectionState.Complete(
                    record, firstResult, secondResult
                )

            } catch (e: Exception) {
                Log.e("EnhancedDetectionViewModel", "双次识别失败", e)
                _dualDetectionState.value = DualDetectionState.Error("识别失败: ${e.message}")
            }
        }
    }

    /**
     * 执行单次检测
     */
    private suspend fun performSingleDetection(
        bitmap: Bitmap,
        confidenceThreshold: Float,
        nmsThreshold: Float
    ): List<Detection> {
        // The volatile field is copied to a local, so a reload that swaps detectors mid-call
        // cannot change which instance this pass uses.
        val detector = yoloDetector
        if (detector == null) {
            // The callers' catch turns this into an Error state. That happens when initializeModel
            // returned early because the detector was null.
            throw IllegalStateException("模型未加载")
        }
        
        // 使用Default调度器（CPU密集型操作）
        return withContext(Dispatchers.Default) {
            // Each pass calls detect() on its own, so one dual run does two inferences on the same
            // bitmap.
            val result = detector.detect(bitmap)
            // Thresholds are applied per call, so both passes can share one detector built with
            // the looser second-pass confidence.
            result.filterByConfidence(confidenceThreshold)
        }
    }

    /**
     * 初始化模型
     * 注意：在IO线程执行，因为涉及模型加载
     */
    private suspend fun initializeModel() {
        // After the first success, every later run skips initialization.
        if (isModelInitialized) return
        
        // A null detector returns without error, leaving performSingleDetection to raise the
        // missing-model exception.
        val detector = yoloDetector ?: return
        
        withContext(Dispatchers.IO) {
            try {
                // 使用同步初始化方法
                val success = detector.initializeSync()
                // On failure, the flag stays false and the exception is rethrown after logging.
                // The run ends in Error, and the next run tries initialization again.
                if (success) {
                    isModelInitialized = true
                    Log.i("EnhancedDetectionViewModel", "模型初始化成功")
                } else {
                    throw IllegalStateException("模型初始化失败")
                }
            } catch (e: Exception) {
                Log.e("EnhancedDetectionViewModel", "模型初始化失败", e)
                throw e
            }
        }
    }
    
    /**
     * 重新加载模型（模型变化时调用）
     */
    fun reloadModel() {
        // The whole reload runs on IO, because building and initializing a detector blocks.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val application = getApplication<Application>()
                    val newModelPath = modelManager.getCurrentModelPath()
                    
                    // A removed model releases and drops the current detector, then reports
                    // NoModel. A detection already past its null check then fails and ends in
                    // Error.
                    if (newModelPath == null) {
                        // 删除了模型，返回无模型状态
                        yoloDetector?.release()
                        yoloDetector = null
                        isModelInitialized = false
                        Log.i("EnhancedDetectionViewModel", "模型已被删除，进入无模型状态")
                        _dualDetectionState.value = DualDetectionState.NoModel
                        return@withContext
                    }
                    
                    val config = DetectorConfig(
                        confidenceThreshold = secondConfidenceThreshold,
                        nmsThreshold = firstNmsThreshold
                    )
                    
                    // The factory is chosen the same way as in init, using the current encryption
                    // flag.
                    val newDetector = if (modelManager.isCurrentModelEncrypted()) {
                        YoloDetector.createWithEncryptedModelPath(
                            context = application.applicationContext,
                            encryptedPath = newModelPath,
                            config = config
                        )
                    } else {
                        YoloDetector.createWithModelPath(
                            context = application.applicationContext,
                            modelPath = newModelPath,
                            config = config
                        )
                    }
                    
                    // 初始化检测器
                    val success = newDetector.initializeSync()
                    // A ViewModel cleared during the blocking load already released its detector.
                    if (success && isActive) {
                        // 释放旧实例
                        yoloDetector?.release()
                        // The swap happens only after the new detector is ready, so detections
                        // started during the load keep using the old instance until this point.
                        yoloDetector = newDetector
                        isModelInitialized = true
                        Log.i("EnhancedDetectionViewModel", "模型热重载成功")
                    } else {
                        // A detector that failed to initialize, or loaded after the ViewModel was
                        // cleared, is released here and never assigned.
                        newDetector.release()
                        // On failure, both yoloDetector and isModelInitialized keep their previous
                        // values.
                        Log.e("EnhancedDetectionViewModel", "新模型初始化失败，保留当前模型")
                    }
                } catch (e: Exception) {
                    // Reload errors are only logged. dualDetectionState is not changed, so the UI
                    // gets no notice.
                    Log.e("EnhancedDetectionViewModel", "模型热重载失败", e)
                }
            }
        }
    }

    /**
     * 保存图片到本地
     * 注意：在IO线程执行，因为涉及文件操作
     */
    private fun saveImageLocally(bitmap: Bitmap): Pair<String, String> {
        // Both directories live in the app's internal files directory, and mkdirs() is harmless
        // when they already exist.
        val context = getApplication<Application>()
        
        // 创建图片存储目录
        val imageDir = File(context.filesDir, "images")
        imageDir.mkdirs()
        
        val thumbDir = File(context.filesDir, "thumbnails")
        thumbDir.mkdirs()

        // The file name comes from the current millisecond. Two saves in the same millisecond get
        // the same name, and the second overwrites the first.
        val timestamp = System.currentTimeMillis()
        val fileName = "img_$timestamp.jpg"
        val imagePath = File(imageDir, fileName).absolutePath
        val thumbPath = File(thumbDir, "thumb_$fileName").absolutePath

        // 保存原图
        ImageUtils.saveBitmapToFile(bitmap, File(imagePath))
        
        // 保存缩略图
        val thumbnail = ImageUtils.createThumbnail(bitmap)
        // For a timestamp t, the files are images/img_t.jpg and thumbnails/thumb_img_t.jpg.
        ImageUtils.saveBitmapToFile(thumbnail, File(thumbPath))

        // The pair is the full image path first, then the thumbnail path, as destructured by both
        // callers.
        return Pair(imagePath, thumbPath)
    }

    /**
     * 保存检测记录到数据库
     * 注意：在IO线程执行，因为涉及数据库操作
     */
    private suspend fun saveDetectionRecord(
        imagePath: String,
        thumbnailPath: String,
        firstDetections: List<Detection>,
        secondDetections: List<Detection>
    ): DetectionRecord = withContext(Dispatchers.IO) {
        // 创建检测记录
        val record = DetectionRecord.createFromDetections(
            imagePath = imagePath,
            thumbnailPath = thumbnailPath,
            firstResults = firstDetections,
            secondResults = secondDetections,
            firstConfidenceThreshold = firstConfidenceThreshold,
            firstNmsThreshold = firstNmsThreshold,
            secondConfidenceThreshold = secondConfidenceThreshold,
            secondNmsThreshold = secondNmsThreshold
        )

        // 插入到数据库
        val recordId = dao.insertRecord(record)

        // 创建检测结果列表
        val firstResults = firstDetections.mapIndexed { index, detection ->
            DetectionResult.fromDetection(detection, recordId, 0L, index + 1)
        }
        
        // Both lists number their entries from 1. For example, 3 first-pass and 5 second-pass
        // detections become rows 1–3 and 1–5, all tied to the same recordId and inserted together
        // as 8 rows.
        val secondResults = secondDetections.mapIndexed { index, detection ->
            DetectionResult.fromDetection(detection, recordId, 0L, index + 1)
        }

        // 批量插入检测结果
        dao.insertDetectionResults(firstResults + secondResults)

        // 返回带ID的记录（copy 不带统计数，按结果重新计算）
        record.copy(id = recordId).apply { calculateStats(firstResults, secondResults) }
    }

    /**
     * 更新用户修正
     */
    fun updateUserCorrection(recordId: Long, correctedCount: Int, notes: String? = null) {
        // Failures are only logged, and dualDetectionState is not touched.
        viewModelScope.launch {
            try {
                val record = dao.getRecordById(recordId)
                // An unknown recordId is ignored silently.
                if (record != null) {
                    // copy keeps every other field. Passing null for notes clears any earlier
                    // notes.
                    val updatedRecord = record.copy(
                        userCorrectedCount = correctedCount,
                        userNotes = notes
                    )
                    dao.updateRecord(updatedRecord)
                }
            } catch (e: Exception) {
                Log.e("EnhancedDetectionViewModel", "更新用户修正失败", e)
            }
        }
    }

    /**
     * 重置状态
     */
    fun reset() {
        // Only cached values are cleared. The detector stays loaded, and a detection coroutine
        // still running can later replace Idle with its own state.
        _dualDetectionState.value = DualDetectionState.Idle
        _currentBitmap.value = null
        currentFirstDetections = emptyList()
        currentSecondDetections = emptyList()
        currentImagePath = ""
        currentThumbnailPath = ""
    }

    /**
     * The detector is released when the ViewModel is cleared. Cancelling viewModelScope at that
     * point is also what turns off isActive in reloadModel, so a load still in progress releases
     * its new detector instead of assigning it.
     */
    override fun onCleared() {
        super.onCleared()
        yoloDetector?.release()
    }
}
