/*
 * Runs a capture-and-detect flow for one detection record at a time. Each photo, from the camera
 * or a content Uri, is compressed, written to app storage with a thumbnail, and run through a YOLO
 * detector. The results are stored through the DAO as a Capture plus its DetectionResult rows. The
 * first capture creates the DetectionRecord, and later captures are appended to it until reset
 * clears the record id. Progress is published through captureState and the record's captures
 * through captures, while the detector is built from ModelManager's current model path,
 * initialized lazily on the first capture and swapped by reloadModel on each modelChanged
 * emission.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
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

class DualCaptureDetectionViewModel(application: Application) : AndroidViewModel(application) {

    private val database = DetectionDatabase.getDatabase(application)
    private val dao = database.detectionDao()

    private val modelManager = ModelManager(application)

    /**
     * Written from the main thread and, in reloadModel, from an IO thread; MutableStateFlow
     * accepts writes from any thread.
     */
    private val _captureState = MutableStateFlow<DualCaptureState>(DualCaptureState.Idle)
    val captureState: StateFlow<DualCaptureState> = _captureState.asStateFlow()

    /**
     * Holds the captures of the open record as read back from the DAO after each save, and is
     * emptied by reset.
     */
    private val _captures = MutableStateFlow<List<Capture>>(emptyList())
    val captures: StateFlow<List<Capture>> = _captures.asStateFlow()

    /**
     * 0 means no record is open. performDetectionAndSave creates one on the next capture, and
     * later captures reuse it until reset sets it back to 0.
     */
    private var currentRecordId: Long = 0
    private var currentCaptureId: Long = 0

    /**
     * Holds the capture in progress. processCapture sets it before detection, and retryCapture,
     * continueToSecondCapture and reset clear it.
     */
    private var currentBitmap: Bitmap? = null
    private var currentDetections: List<Detection> = emptyList()
    private var currentImagePath: String = ""
    private var currentThumbnailPath: String = ""
    /**
     * Taken when processCapture starts, before the files are written, and stored on the Capture
     * row.
     */
    private var captureTime: Long = 0

    /**
     * Passed to the detector config, applied again by filterByConfidence after detection, and
     * written onto every record and capture, so saved rows carry the thresholds that produced
     * them.
     */
    private val confidenceThreshold = 0.45f
    private val nmsThreshold = 0.3f

    /**
     * Volatile because reloadModel replaces it on an IO thread while the capture calls read it on
     * the main thread.
     */
    @Volatile
    private var yoloDetector: YoloDetector? = null
    /**
     * The detector built in init starts with this false, so the first capture runs initializeSync.
     * reloadModel sets it to true because it initializes the new detector before the swap.
     */
    @Volatile
    private var isModelInitialized = false

    init {
        val context = getApplication<Application>().applicationContext

        // A null path means no model is available. The detector then stays null, and every capture
        // call answers with NoModel until a reload succeeds.
        val currentModelPath = modelManager.getCurrentModelPath()
        if (currentModelPath != null) {
            val config = DetectorConfig(
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold
            )
            val isEncrypted = modelManager.isCurrentModelEncrypted()
            android.util.Log.i("DualCaptureViewModel", "使用下载的模型: $currentModelPath (encrypted=$isEncrypted)")
            // Encrypted and plain models go through different factories but get the same
            // thresholds. Only the object is created here; loading happens later in
            // initializeModel.
            yoloDetector = if (isEncrypted) {
                YoloDetector.createWithEncryptedModelPath(
                    context = context,
                    encryptedPath = currentModelPath,
                    config = config
                )
            } else {
                YoloDetector.createWithModelPath(
                    context = context,
                    modelPath = currentModelPath,
                    config = config
                )
            }
        } else {
            android.util.Log.i("DualCaptureViewModel", "未找到已下载的模型")
            _captureState.value = DualCaptureState.NoModel
        }

        // Reload the detector whenever the active model changes
        viewModelScope.launch {
            // The collection is tied to viewModelScope, so it stops when the ViewModel is cleared.
            com.quavetia.yolo_mnn.manager.ModelManager.modelChanged.collect {
                reloadModel()
            }
        }
    }

    fun startCapture() {
        _captureState.value = DualCaptureState.WaitingCapture
    }

    fun processCapture(bitmap: Bitmap) {
        // Checked before launching, so a missing model gives NoModel at once without compressing
        // or saving the image.
        if (yoloDetector == null) {
            _captureState.value = DualCaptureState.NoModel
            return
        }

        viewModelScope.launch {
            try {
                val compressedBitmap = ImageUtils.compressImage(bitmap)

                currentBitmap = compressedBitmap
                captureTime = System.currentTimeMillis()

                // Files are written off the main thread. Both paths are kept in fields because
                // performDetectionAndSave reads them from there, not from parameters.
                val (imagePath, thumbnailPath) = withContext(Dispatchers.IO) {
                    saveImageLocally(compressedBitmap, "capture")
                }
                currentImagePath = imagePath
                currentThumbnailPath = thumbnailPath

                // Processing is set only once the files exist, so a failure while compressing or
                // saving goes straight to Error.
                _captureState.value = DualCaptureState.Processing

                // Exceptions from model initialization, detection or the DAO propagate here and
                // end in the Error state.
                performDetectionAndSave(compressedBitmap)

            } catch (e: Exception) {
                Log.e("DualCaptureViewModel", "拍摄处理失败", e)
                _captureState.value = DualCaptureState.Error("拍摄处理失败: ${e.message}")
            }
        }
    }

    private suspend fun performDetectionAndSave(bitmap: Bitmap) {
        // Calls initializeSync at most once per successful load. A false result or an exception is
        // rethrown, so processCapture reports Error.
        initializeModel()

        val detections = performSingleDetection(bitmap)
        currentDetections = detections

        // Example: with captures 1 and 2 already stored for the open record, getMaxCaptureIndex
        // gives 2 and this capture gets index 3. A null maximum becomes 0, which gives 1.
        val captureIndex = if (currentRecordId != 0L) {
            (dao.getMaxCaptureIndex(currentRecordId) ?: 0) + 1
        } else {
            1
        }

        // The record is built from the first capture's paths and detections. Later captures only
        // add Capture and DetectionResult rows and do not change it here.
        if (currentRecordId == 0L) {
            val newRecord = DetectionRecord.createFromSingleCapture(
                imagePath = currentImagePath,
                thumbnailPath = currentThumbnailPath,
                results = detections,
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold
            )
            currentRecordId = dao.insertRecord(newRecord)
        }

        val newCapture = Capture(
            recordId = currentRecordId,
            captureIndex = captureIndex,
            imagePath = currentImagePath,
            thumbnailPath = currentThumbnailPath,
            captureTime = captureTime,
            confidenceThreshold = confidenceThreshold,
            nmsThreshold = nmsThreshold
        )
        currentCaptureId = dao.insertCapture(newCapture)

        // detectionIndex counts from 1 within this capture, so three boxes get 1, 2 and 3.
        val detectionEntities = detections.mapIndexed { index, detection ->
            DetectionResult.fromDetection(
                detection = detection,
                recordId = currentRecordId,
                captureId = currentCaptureId,
                detectionIndex = index + 1
            )
        }
        dao.insertDetectionResults(detectionEntities)

        // The record is read back from the DAO rather than reused, so the UI sees the stored row
        // together with the refreshed captures list.
        val updatedRecord = dao.getRecordById(currentRecordId)
        _captures.value = dao.getCapturesByRecordId(currentRecordId)

        _captureState.value = DualCaptureState.SingleDetectionComplete(
            bitmap = currentBitmap!!,
            detections = detections,
            record = updatedRecord,
            captureId = currentCaptureId
        )
    }

    /**
     * The image is loaded and compressed on IO, then handed to processCapture. That call starts
     * its own coroutine and passes the bitmap through compressImage again.
     */
    fun processCaptureFromUri(uri: android.net.Uri) {
        if (yoloDetector == null) {
            _captureState.value = DualCaptureState.NoModel
            return
        }

        viewModelScope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    ImageUtils.loadAndCompressImage(getApplication(), uri)
                }

                // A null bitmap means the Uri could not be decoded. It becomes Error without
                // touching the detector.
                if (bitmap == null) {
                    _captureState.value = DualCaptureState.Error("无法加载图片")
                    return@launch
                }

                processCapture(bitmap)
            } catch (e: Exception) {
                Log.e("DualCaptureViewModel", "加载图片失败", e)
                _captureState.value = DualCaptureState.Error("加载图片失败: ${e.message}")
            }
        }
    }

    /**
     * Saves a standalone record built from currentImagePath, currentThumbnailPath and
     * currentDetections. It inserts no Capture row and leaves currentRecordId unchanged.
     */
    private suspend fun performSingleDetectionAndSave(bitmap: Bitmap) {
        try {
            val detections = performSingleDetection(bitmap)
            currentDetections = detections

            val record = saveSingleDetectionRecord()

            _captureState.value = DualCaptureState.SingleDetectionComplete(
                bitmap = bitmap,
                detections = detections,
                record = record
            )

        } catch (e: Exception) {
            Log.e("DualCaptureViewModel", "识别处理失败", e)
            _captureState.value = DualCaptureState.Error("识别失败: ${e.message}")
        }
    }

    /**
     * A null correctedCount confirms without touching the record, and a missing record is skipped
     * but still ends in Confirmed. A failure is only logged, so the state stays where it was.
     */
    fun confirmResult(recordId: Long, correctedCount: Int? = null) {
        viewModelScope.launch {
            try {
                if (correctedCount != null) {
                    val record = dao.getRecordById(recordId)
                    if (record != null) {
                        dao.updateRecord(record.copy(userCorrectedCount = correctedCount))
                    }
                }

                _captureState.value = DualCaptureState.Confirmed

            } catch (e: Exception) {
                Log.e("DualCaptureViewModel", "确认结果失败", e)
            }
        }
    }

    /**
     * Keeps currentRecordId, so the next capture is appended to the same record with the next
     * capture index.
     */
    fun retryCapture() {
        currentBitmap = null
        currentDetections = emptyList()
        currentImagePath = ""
        currentThumbnailPath = ""
        _captureState.value = DualCaptureState.WaitingCapture
    }

    /**
     * Does the same as retryCapture. The open record survives, so, for example, the photo taken
     * after one stored capture gets capture index 2.
     */
    fun continueToSecondCapture() {
        currentBitmap = null
        currentDetections = emptyList()
        currentImagePath = ""
        currentThumbnailPath = ""
        _captureState.value = DualCaptureState.WaitingCapture
    }

    /**
     * Reads the field into a local once, so the whole call uses one detector object. Inference
     * runs on Dispatchers.Default.
     */
    private suspend fun performSingleDetection(bitmap: Bitmap): List<Detection> {
        val detector = yoloDetector
            ?: throw IllegalStateException("模型未加载")

        return withContext(Dispatchers.Default) {
            val allDetections = detector.detect(bitmap)
            // filterByConfidence is given the same 0.45 threshold the detector config received.
            allDetections.filterByConfidence(confidenceThreshold)
        }
    }

    /**
     * Inserts the record, then its results keyed by the returned id, and returns a copy whose id
     * is set to that inserted row id.
     */
    private suspend fun saveSingleDetectionRecord(): DetectionRecord {
        return withContext(Dispatchers.IO) {
            val record = DetectionRecord.createFromSingleCapture(
                imagePath = currentImagePath,
                thumbnailPath = currentThumbnailPath,
                results = currentDetections,
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold
            )

            val recordId = dao.insertRecord(record)

            val detectionEntities = currentDetections.mapIndexed { index, detection ->
                DetectionResult.fromDetection(detection, recordId, 0, index + 1)
            }
            dao.insertDetectionResults(detectionEntities)

            record.copy(id = recordId)
        }
    }

    private suspend fun initializeModel() {
        // Returns at once after the first success. A failed attempt leaves the flag false, so the
        // next capture tries again.
        if (isModelInitialized) return

        val detector = yoloDetector
            ?: throw IllegalStateException("模型未加载")

        // initializeSync blocks, so it runs on IO. The catch only logs, and the exception still
        // reaches performDetectionAndSave's caller.
        withContext(Dispatchers.IO) {
            try {
                val success = detector.initializeSync()
                if (!success) {
                    throw IllegalStateException("模型初始化失败")
                }
                isModelInitialized = true
                Log.i("DualCaptureViewModel", "模型初始化成功")
            } catch (e: Exception) {
                Log.e("DualCaptureViewModel", "模型初始化失败", e)
                throw e
            }
        }
    }

    /**
     * Writes under filesDir/images and filesDir/thumbnails, creating them when absent. With prefix
     * capture and timestamp 123, the files are capture_123.jpg and thumb_capture_123.jpg, and the
     * two absolute paths come back in that order.
     */
    private fun saveImageLocally(bitmap: Bitmap, prefix: String): Pair<String, String> {
        val context = getApplication<Application>()

        val imagesDir = File(context.filesDir, "images").apply { mkdirs() }
        val thumbnailsDir = File(context.filesDir, "thumbnails").apply { mkdirs() }

        val timestamp = System.currentTimeMillis()
        val imageFileName = "${prefix}_$timestamp.jpg"
        val imageFile = File(imagesDir, imageFileName)
        val thumbnailFile = File(thumbnailsDir, "thumb_$imageFileName")

        ImageUtils.saveBitmapToFile(bitmap, imageFile)

        val thumbnail = ImageUtils.createThumbnail(bitmap)
        ImageUtils.saveBitmapToFile(thumbnail, thumbnailFile)

        return Pair(imageFile.absolutePath, thumbnailFile.absolutePath)
    }

    /**
     * notes defaults to null and is written as given, so a call without notes clears any stored
     * notes. A missing record ends the coroutine silently, and errors are only logged.
     */
    fun updateUserCorrection(recordId: Long, correctedCount: Int, notes: String? = null) {
        viewModelScope.launch {
            try {
                val record = dao.getRecordById(recordId) ?: return@launch
                dao.updateRecord(
                    record.copy(
                        userCorrectedCount = correctedCount,
                        userNotes = notes
                    )
                )
            } catch (e: Exception) {
                Log.e("DualCaptureViewModel", "更新用户修正失败", e)
            }
        }
    }

    /**
     * Unlike retryCapture, this zeroes currentRecordId, so the next capture opens a new
     * DetectionRecord with capture index 1.
     */
    fun reset() {
        _captureState.value = DualCaptureState.Idle
        currentBitmap = null
        currentDetections = emptyList()
        currentImagePath = ""
        currentThumbnailPath = ""
        currentRecordId = 0
        currentCaptureId = 0
        captureTime = 0
        _captures.value = emptyList()
    }

    fun reloadModel() {
        viewModelScope.launch {
            // The whole reload, including the captureState writes, runs on Dispatchers.IO.
            withContext(Dispatchers.IO) {
                try {
                    val context = getApplication<Application>().applicationContext

                    val currentModelPath = modelManager.getCurrentModelPath()

                    // When the model is gone, the old detector is released and the flag cleared,
                    // so capture calls return NoModel until a model appears.
                    if (currentModelPath == null) {
                        yoloDetector?.release()
                        yoloDetector = null
                        isModelInitialized = false
                        Log.i("DualCaptureViewModel", "模型已被删除，进入无模型状态")
                        _captureState.value = DualCaptureState.NoModel
                        return@withContext
                    }

                    val config = DetectorConfig(
                        confidenceThreshold = confidenceThreshold,
                        nmsThreshold = nmsThreshold
                    )

                    val isEncrypted = modelManager.isCurrentModelEncrypted()
                    val newDetector = if (isEncrypted) {
                        YoloDetector.createWithEncryptedModelPath(
                            context = context,
                            encryptedPath = currentModelPath,
                            config = config
                        )
                    } else {
                        YoloDetector.createWithModelPath(
                            context = context,
                            modelPath = currentModelPath,
                            config = config
                        )
                    }

                    // The new detector is fully initialized before it replaces the old one, so a
                    // failed load keeps the previous model usable instead of leaving the screen
                    // with no detector. A ViewModel cleared meanwhile gets no new detector.
                    val initSuccess = newDetector.initializeSync()
                    if (initSuccess && isActive) {
                        yoloDetector?.release()
                        yoloDetector = newDetector
                        isModelInitialized = true
                        Log.i("DualCaptureViewModel", "模型热重载成功")
                        // A screen that showed the no-model prompt is now ready to capture.
                        if (_captureState.value is DualCaptureState.NoModel) _captureState.value = DualCaptureState.Idle
                    } else {
                        // The candidate is released when its initialization fails or the coroutine
                        // is no longer active, and the current detector stays in place.
                        newDetector.release()
                        Log.e("DualCaptureViewModel", "新模型初始化失败，保留当前模型")
                    }
                } catch (e: Exception) {
                    // An exception while building or initializing the new detector is only logged,
                    // and captureState is left as it was.
                    Log.e("DualCaptureViewModel", "模型热重载失败", e)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases whichever detector is current when the ViewModel is cleared.
        yoloDetector?.release()
    }
}
