/*
 * Runs YOLO object detection on images for the UI and publishes progress through two StateFlows.
 * At construction it builds a detector from the model path ModelManager reports. detectFromUri and
 * detectFromBitmap set Loading, store the bitmap and hand off to performDetection, which
 * initializes the detector once before inference. The mutable yoloDetector and isModelInitialized
 * are shared by those coroutines and by reloadModel, which runs on every ModelManager change
 * signal and swaps in a new detector only after it initializes. onCleared releases the detector.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolomnn.detector.config.DetectorConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 检测 ViewModel
 * 管理 YOLO 检测的业务逻辑
 * @param application Application context
 */
class DetectionViewModel(application: android.app.Application) : AndroidViewModel(application) {

    /**
     * Built from the application context, so it holds no Activity reference.
     */
    private val modelManager = ModelManager(application.applicationContext)

    // 检测状态
    private val _detectionState = MutableStateFlow<DetectionState>(DetectionState.Idle)
    /**
     * Read-only view of the state; only this class writes it, moving through Idle, Loading,
     * Success or Error, and NoModel when no detector exists.
     */
    val detectionState: StateFlow<DetectionState> = _detectionState.asStateFlow()

    // 当前图片
    private val _currentBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds the last bitmap submitted for detection, either the decoded and rotated one or the
     * caller's own; reset sets it back to null.
     */
    val currentBitmap: StateFlow<Bitmap?> = _currentBitmap.asStateFlow()

    // 动态置信度阈值
    var confidenceThreshold: Float = 0.45f
        set(value) { field = value.coerceIn(0.01f, 1.0f) }

    // 动态 NMS 阈值
    var nmsThreshold: Float = 0.3f
        set(value) { field = value.coerceIn(0.01f, 1.0f) }

    // YOLO 检测器实例
    @Volatile
    private var yoloDetector: com.quavetia.yolomnn.detector.YoloDetector? = null

    /**
     * True only after initializeSync has succeeded on the current yoloDetector; it is cleared when
     * the detector is dropped.
     */
    @Volatile
    private var isModelInitialized = false

    /**
     * Property initializers run first, so the config built here uses the default thresholds 0.45
     * and 0.3.
     */
    init {
        // 初始化模型
        val context = application.applicationContext
        // A null path leaves yoloDetector null, so every later detection request short-circuits to
        // NoModel.
        val modelPath = modelManager.getCurrentModelPath()

        if (modelPath != null) {
            // 有已下载的模型，使用 ModelManager 路径
            val config = DetectorConfig(
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold
            )
            val encrypted = modelManager.isCurrentModelEncrypted()
            Log.i("DetectionViewModel", "使用下载的模型: $modelPath (encrypted=$encrypted)")
            // The detector is only created here; initialization is deferred to the first detection
            // through initializeModel.
            yoloDetector = if (encrypted) {
                com.quavetia.yolomnn.detector.YoloDetector.createWithEncryptedModelPath(context, modelPath, config)
            } else {
                com.quavetia.yolomnn.detector.YoloDetector.createWithModelPath(context, modelPath, config)
            }
        } else {
            // 没有可用模型，进入 NoModel 状态
            Log.i("DetectionViewModel", "未找到已下载的模型")
            _detectionState.value = DetectionState.NoModel
        }

        // 监听模型切换事件，自动热重载
        viewModelScope.launch {
            // Each emission triggers a full reload; the collection lives as long as
            // viewModelScope.
            ModelManager.modelChanged.collect {
                reloadModel()
            }
        }
    }

    /**
     * 从 Uri 加载图片并检测
     */
    fun detectFromUri(uri: Uri) {
        // Checked before launching, so NoModel is published at once without passing through
        // Loading.
        if (yoloDetector == null) {
            _detectionState.value = DetectionState.NoModel
            return
        }

        viewModelScope.launch {
            _detectionState.value = DetectionState.Loading

            try {
                // Decoding runs on the IO dispatcher; loadBitmapFromUri turns stream or decode
                // failures into null.
                val bitmap = withContext(Dispatchers.IO) {
                    loadBitmapFromUri(uri)
                }
                if (bitmap == null) {
                    _detectionState.value = DetectionState.Error("无法加载图片")
                    return@launch
                }
                _currentBitmap.value = bitmap
                // performDetection launches its own coroutine, so this call returns at once and
                // inference errors are reported from there.
                performDetection(bitmap)
            } catch (e: Exception) {
                _detectionState.value = DetectionState.Error("加载图片失败: ${e.message}")
            }
        }
    }

    /**
     * 手动触发检测
     */
    fun detectFromBitmap(bitmap: Bitmap) {
        if (yoloDetector == null) {
            _detectionState.value = DetectionState.NoModel
            return
        }

        viewModelScope.launch {
            _detectionState.value = DetectionState.Loading
            try {
                _currentBitmap.value = bitmap
                performDetection(bitmap)
            } catch (e: Exception) {
                _detectionState.value = DetectionState.Error("检测失败: ${e.message}")
            }
        }
    }

    /**
     * 初始化模型
     */
    private suspend fun initializeModel() {
        // The flag is shared, so once a reload has set it, the newly installed detector is not
        // initialized a second time.
        if (isModelInitialized) return

        val detector = yoloDetector ?: return

        withContext(Dispatchers.IO) {
            try {
                // initializeSync blocks, hence the IO dispatcher; a false result becomes an
                // exception that is logged and rethrown so performDetection reports Error.
                val success = detector.initializeSync()
                if (!success) {
                    throw IllegalStateException("模型初始化失败")
                }
                isModelInitialized = true
                Log.i("DetectionViewModel", "模型初始化成功")
            } catch (e: Exception) {
                Log.e("DetectionViewModel", "模型初始化失败: ${e.message}")
                throw e
            }
        }
    }

    /**
     * 热重载模型
     * 从 ModelManager 获取最新路径并重新创建检测器
     */
    fun reloadModel() {
        // The whole reload, including the blocking initialization, runs on the IO dispatcher.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val context = getApplication<android.app.Application>().applicationContext
                    val newPath = modelManager.getCurrentModelPath()

                    // 模型已被删除：释放当前检测器，进入 NoModel 状态
                    if (newPath == null) {
                        // After this, detection requests see a null detector and publish NoModel.
                        yoloDetector?.release()
                        yoloDetector = null
                        isModelInitialized = false
                        Log.i("DetectionViewModel", "模型已被删除，进入无模型状态")
                        _detectionState.value = DetectionState.NoModel
                        return@withContext
                    }

                    // Uses the threshold values current at reload time, so threshold changes reach
                    // a detector only through a reload.
                    val config = DetectorConfig(
                        confidenceThreshold = confidenceThreshold,
                        nmsThreshold = nmsThreshold
                    )

                    // 根据模型类型选择创建方式
                    val newDetector = if (modelManager.isCurrentModelEncrypted()) {
                        com.quavetia.yolomnn.detector.YoloDetector
                            .createWithEncryptedModelPath(context, newPath, config)
                    } else {
                        com.quavetia.yolomnn.detector.YoloDetector
                            .createWithModelPath(context, newPath, config)
                    }
                    // The new detector is initialized before any swap, leaving the old one usable
                    // if this returns false or throws.
                    val ok = newDetector.initializeSync()

                    // The new detector replaces the old one only after it initializes, so a failed
                    // reload keeps the current model working. The old detector is released only
                    // once the replacement is ready, and not after the ViewModel was cleared.
                    if (ok && isActive) {
                        // 初始化成功，替换检测器
                        yoloDetector?.release()
                        // The old detector has already been released, so nothing else owns it any
                        // more.
                        yoloDetector = newDetector
                        isModelInitialized = true
                        Log.i("DetectionViewModel", "模型热重载成功")
                    } else {
                        // 初始化失败（或 ViewModel 已清除），释放新检测器，保留旧检测器
                        newDetector.release()
                        Log.e("DetectionViewModel", "新模型初始化失败，保留当前模型")
                    }
                } catch (e: Exception) {
                    // Failures are only logged; the detection state is not changed and the current
                    // detector stays in place.
                    Log.e("DetectionViewModel", "模型热重载失败", e)
                }
            }
        }
    }

    /**
     * 执行目标检测
     * @param confidenceThreshold 可选的动态置信度阈值
     * @param nmsThreshold 可选的动态NMS阈值
     */
    private fun performDetection(
        bitmap: Bitmap,
        confidenceThreshold: Float? = null,
        nmsThreshold: Float? = null
    ) {
        // Snapshot of the field, so a reload swapping yoloDetector mid-run does not change the
        // detector used for this image.
        val detector = yoloDetector
        if (detector == null) {
            _detectionState.value = DetectionState.NoModel
            return
        }

        viewModelScope.launch {
            try {
                initializeModel()

                // Inference is CPU-bound, so it runs on the Default dispatcher.
                val result = withContext(Dispatchers.Default) {
                    detector.detect(bitmap)
                }

                // Success carries the same bitmap that was detected, so the boxes refer to its
                // coordinates.
                _detectionState.value = DetectionState.Success(
                    bitmap = bitmap,
                    detections = result.detections
                )
            } catch (e: Exception) {
                _detectionState.value = DetectionState.Error("推理失败: ${e.message}")
            }
        }
    }

    /**
     * 从 Uri 加载 Bitmap
     */
    private fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return try {
            val context = getApplication<android.app.Application>()
            // A null stream gives a null result; use closes the stream after decoding.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                // 处理图片方向（某些相机拍照可能需要旋转）
                rotateBitmapIfRequired(bitmap!!, uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 根据 EXIF 信息旋转图片
     */
    private fun rotateBitmapIfRequired(bitmap: Bitmap, uri: Uri): Bitmap {
        // The Uri is opened again because the first stream was consumed by decoding.
        val context = getApplication<android.app.Application>()
        val exif = try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                ExifInterface(inputStream)
            }
        } catch (e: Exception) {
            return bitmap
        }

        // A missing EXIF block or tag falls back to NORMAL, meaning no rotation.
        val orientation = exif?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        ) ?: ExifInterface.ORIENTATION_NORMAL

        return try {
            val matrix = android.graphics.Matrix()
            // Other orientations, such as flips, leave the matrix as identity, so the bitmap is
            // returned unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            if (!matrix.isIdentity) {
                // Creates a rotated copy; for ROTATE_90 a 4000x3000 bitmap becomes 3000x4000.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else {
                bitmap
            }
        } catch (e: Exception) {
            bitmap
        }
    }

    /**
     * 重置状态
     */
    fun reset() {
        // Clears only the UI state; the detector and its initialization are kept.
        _detectionState.value = DetectionState.Idle
        _currentBitmap.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // A reload that completes after clearing sees isActive false and releases its new detector
        // instead of installing it.
        yoloDetector?.release()
    }
}
