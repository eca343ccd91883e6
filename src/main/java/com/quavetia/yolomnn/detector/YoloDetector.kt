/*
 * Wraps a native MNN-backed YOLO detector behind a Kotlin API in which a factory picks one model
 * source, initialization turns that source into a file on disk, and the detect methods run
 * inference once loading has succeeded. The factories set at most one of three nullable source
 * fields, and every later step reads them in the same order of precedence: encrypted path, plain
 * path, asset name, then the bundled default. Two atomic flags and one IO coroutine scope are
 * shared by all methods; async work runs on that scope and delivers callbacks on the main
 * dispatcher. Calls must go create, then initialize or initializeSync, then detect, with release
 * last.
 */
package com.quavetia.yolomnn.detector

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.quavetia.yolomnn.detector.callback.DetectionCallback
import com.quavetia.yolomnn.detector.callback.ModelLoadCallback
import com.quavetia.yolomnn.detector.callback.SimpleDetectionCallback
import com.quavetia.yolomnn.detector.config.DetectorConfig
import com.quavetia.yolomnn.detector.internal.NativeDetector
import com.quavetia.yolomnn.detector.model.DetectionResult
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * YOLO MNN 检测器主类
 *
 * 提供基于 MNN 框架的 YOLO 目标检测功能
 * 支持同步和异步检测，支持自定义模型路径
 *
 * @property context Application Context（必须是 ApplicationContext）
 * @property config 检测器配置
 */
class YoloDetector private constructor(
    private val context: Context,
    private val config: DetectorConfig
) {

    /**
     * The init block runs once, when the class is first initialized, and loads libMNN before
     * libmnncore. A load failure is only logged, so a missing library shows up later as
     * UnsatisfiedLinkError when an external method is called.
     */
    companion object {
        private const val TAG = "YoloDetector"

        /** 默认模型文件名 */
        private const val DEFAULT_MODEL_NAME = "model.mnn"

        // 静态初始化块，确保 native 库已加载
        init {
            try {
                System.loadLibrary("MNN")
                Log.i(TAG, "libMNN.so loaded successfully")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load libMNN.so: ${e.message}")
            }

            try {
                System.loadLibrary("mnncore")
                Log.i(TAG, "libmnncore.so loaded successfully")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load libmnncore.so: ${e.message}")
            }
        }

        /**
         * 创建检测器实例（使用默认模型）
         *
         * @param context Application Context
         * @param config 可选的检测器配置
         * @return YoloDetector 实例
         */
        @JvmStatic
        fun create(context: Context, config: DetectorConfig = DetectorConfig.default()): YoloDetector {
            // Only the application context is kept, so holding a detector does not keep an
            // Activity alive.
            return YoloDetector(context.applicationContext, config)
        }

        /**
         * 创建检测器实例（使用自定义模型路径 - 明文模型）
         *
         * @param context Application Context
         * @param modelPath 模型文件的绝对路径
         * @param config 可选的检测器配置
         * @return YoloDetector 实例
         */
        @JvmStatic
        fun createWithModelPath(
            context: Context,
            modelPath: String,
            config: DetectorConfig = DetectorConfig.default()
        ): YoloDetector {
            // The source field is set after construction, so it is already in place before
            // initialize can read it.
            return YoloDetector(context.applicationContext, config).apply {
                customModelPath = modelPath
            }
        }

        /**
         * 创建检测器实例（使用加密模型路径）
         *
         * @param context Application Context
         * @param encryptedPath 加密模型文件的绝对路径
         * @param config 可选的检测器配置
         * @return YoloDetector 实例
         */
        @JvmStatic
        fun createWithEncryptedModelPath(
            context: Context,
            encryptedPath: String,
            config: DetectorConfig = DetectorConfig.default()
        ): YoloDetector {
            return YoloDetector(context.applicationContext, config).apply {
                customEncryptedPath = encryptedPath
            }
        }

        /**
         * 创建检测器实例（使用 assets 中的模型）
         *
         * @param context Application Context
         * @param assetModelName assets 目录下的模型文件名
         * @param config 可选的检测器配置
         * @return YoloDetector 实例
         */
        @JvmStatic
        fun createWithAssetModel(
            context: Context,
            assetModelName: String,
            config: DetectorConfig = DetectorConfig.default()
        ): YoloDetector {
            return YoloDetector(context.applicationContext, config).apply {
                this.assetModelName = assetModelName
            }
        }

        // Native 方法 - 加载加密模型
        @JvmStatic
        external fun nativeLoadModelFromEncrypted(encryptedPath: String): Boolean

        /**
         * 获取 MNN 库版本
         */
        @JvmStatic
        external fun getMNNVersion(): String
    }

    /**
     * NativeDetector owns the native model state; this class only tracks whether loading succeeded
     * and whether release has run.
     */
    private val nativeDetector = NativeDetector()
    private val isInitialized = AtomicBoolean(false)
    private val isReleased = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Dispatchers.IO
     * keeps model loading and inference off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 模型路径相关
    private var customModelPath: String? = null
    /**
     * When set, this path wins over the other two in getActivePath and prepareModel, and it is
     * handed to the native loader as a raw string.
     */
    private var customEncryptedPath: String? = null
    private var assetModelName: String? = null

    /**
     * 获取有效的模型文件路径
     */
    private fun getActivePath(): String? {
        // For an asset source, the path exists only once the cached copy is present. A detector
        // made by create() has all three fields null, so this returns null, and an early success
        // in initialize reports an empty string.
        return customEncryptedPath ?: customModelPath ?: assetModelName?.let { getCacheModelFile(it)?.absolutePath }
    }

    /**
     * 初始化检测器（异步）
     *
     * @param callback 加载回调
     */
    fun initialize(callback: ModelLoadCallback? = null) {
        // In this case the success callback runs at once on the calling thread, not through the
        // main dispatcher.
        if (isInitialized.get()) {
            callback?.onLoadSuccess(getActivePath() ?: "")
            return
        }

        scope.launch {
            try {
                val path = prepareModel()
                if (path != null) {
                    // The encrypted branch passes customEncryptedPath to native code rather than
                    // the prepared File. It calls markInitialized so NativeDetector treats itself
                    // as loaded, and there is no file-based fallback here.
                    val success = if (customEncryptedPath != null) {
                        Log.w(TAG, "Will do nativeLoadModelFromEncrypted: ${customEncryptedPath}")
                        val ok = nativeLoadModelFromEncrypted(customEncryptedPath!!)
                        if (ok) nativeDetector.markInitialized()
                        ok
                    } else {
                        nativeDetector.initialize(path.absolutePath, config)
                    }

                    // The flag is set before the callback is posted, so a success callback can
                    // call detect right away.
                    if (success) {
                        isInitialized.set(true)
                        withContext(Dispatchers.Main) {
                            callback?.onLoadSuccess(path.absolutePath)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback?.onLoadError("Failed to initialize native detector")
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        callback?.onLoadError("Failed to prepare model file")
                    }
                }
            } catch (e: Exception) {
                // Any exception from preparing or loading ends as onLoadError, with its message or
                // "Unknown error" when the message is null.
                Log.e(TAG, "Initialization error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback?.onLoadError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * 初始化检测器（同步）
     *
     * 注意：此方法会在调用线程中执行模型加载，请在非 UI 线程中调用
     *
     * @return 是否初始化成功
     */
    fun initializeSync(): Boolean {
        if (isInitialized.get()) {
            return true
        }

        return try {
            // runBlocking holds the caller's thread while prepareModel does its file work on the
            // IO dispatcher.
            val modelFile = runBlocking { prepareModel() }
            if (modelFile != null) {
                // The size is read only for the log line below.
                val fileSize = modelFile.length()
                val success = if (customEncryptedPath != null) {
                    Log.i(TAG, "Calling nativeLoadModelFromEncrypted: path=${customEncryptedPath} size=${fileSize}")
                    val ok = nativeLoadModelFromEncrypted(customEncryptedPath!!)
                    if (ok) nativeDetector.markInitialized()
                    // If the encrypted native load returns false, the same file is tried through
                    // the normal NativeDetector path, and that result becomes the outcome.
                    if (!ok) {
                        Log.w(TAG, "Encrypted load failed, trying file-based fallback: ${modelFile.absolutePath}")
                        nativeDetector.initialize(modelFile.absolutePath, config)
                    } else ok
                } else {
                    Log.i(TAG, "Calling nativeDetector.initialize: path=${modelFile.absolutePath}")
                    nativeDetector.initialize(modelFile.absolutePath, config)
                }
                // Storing the result, not a fixed true, leaves the flag false after a failed load,
                // so a later call can retry.
                isInitialized.set(success)
                success
            } else {
                Log.e(TAG, "Model file not found for: ${customEncryptedPath}${customModelPath}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sync initialization error: ${e.message}")
            false
        }
    }

    /**
     * 同步检测 Bitmap 图像
     *
     * @param bitmap 待检测的 Bitmap
     * @return 检测结果
     */
    @Synchronized
    fun detect(bitmap: Bitmap): DetectionResult {
        // This runs inside the lock, so a detect that starts after release sees the cleared flag
        // and throws IllegalStateException instead of touching released native state.
        checkInitialized()

        // The timing covers only the native call, in wall-clock milliseconds, and leaves out
        // result construction and callback delivery.
        val startTime = System.currentTimeMillis()
        val detections = nativeDetector.detect(bitmap, config)
        val processTime = System.currentTimeMillis() - startTime

        return DetectionResult(
            detections = detections,
            processTimeMs = processTime,
            imageWidth = bitmap.width,
            imageHeight = bitmap.height
        )
    }

    /**
     * 异步检测 Bitmap 图像
     *
     * @param bitmap 待检测的 Bitmap
     * @param callback 检测回调
     */
    fun detectAsync(bitmap: Bitmap, callback: DetectionCallback) {
        scope.launch {
            try {
                // Runs on the IO scope; concurrent detectAsync calls take turns in detect, which
                // is synchronized with release.
                val result = detect(bitmap)
                withContext(Dispatchers.Main) {
                    callback.onDetectionSuccess(result)
                }
            } catch (e: Exception) {
                // Both native failures and the IllegalStateException from checkInitialized end up
                // here.
                Log.e(TAG, "Detection error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback.onDetectionError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * 异步检测 Bitmap 图像（简化版回调）
     *
     * @param bitmap 待检测的 Bitmap
     * @param callback 简化的检测回调
     */
    fun detectAsync(bitmap: Bitmap, callback: SimpleDetectionCallback) {
        // Maps the two-method callback onto one: success gives (true, result, null), and an error
        // gives (false, null, message).
        detectAsync(bitmap, object : DetectionCallback {
            override fun onDetectionSuccess(result: DetectionResult) {
                callback.onComplete(true, result, null)
            }

            override fun onDetectionError(error: String) {
                callback.onComplete(false, null, error)
            }
        })
    }

    /**
     * 批量检测多张图像
     *
     * @param bitmaps Bitmap 列表
     * @param callback 检测回调
     * @return 任务 Job，可用于取消操作
     */
    fun detectBatch(
        bitmaps: List<Bitmap>,
        callback: DetectionCallback
    ): Job {
        // The returned Job is a child of the detector's scope, so the caller can cancel it, and
        // release cancels it too.
        return scope.launch {
            val allResults = mutableListOf<DetectionResult>()

            // A failing image is reported through onDetectionError and skipped, so allResults can
            // be shorter than bitmaps; the final callback merges the images that succeeded.
            bitmaps.forEachIndexed { index, bitmap ->
                try {
                    // Progress is reported before each image is detected and counts from one:
                    // three bitmaps give 1/3, 2/3 and 3/3.
                    withContext(Dispatchers.Main) {
                        callback.onDetectionProgress(index + 1, bitmaps.size)
                    }

                    val result = detect(bitmap)
                    allResults.add(result)
                } catch (e: Exception) {
                    Log.e(TAG, "Batch detection error at index $index: ${e.message}")
                    withContext(Dispatchers.Main) {
                        callback.onDetectionError(e.message ?: "Unknown error")
                    }
                }
            }

            // Detections are flattened and times summed; for example, images taking 12 ms and 15
            // ms give 27 ms. Width and height come from the first bitmap even if it failed, and an
            // empty list gives 0x0 with no detections.
            val mergedResult = DetectionResult(
                detections = allResults.flatMap { it.detections },
                processTimeMs = allResults.sumOf { it.processTimeMs },
                imageWidth = bitmaps.firstOrNull()?.width ?: 0,
                imageHeight = bitmaps.firstOrNull()?.height ?: 0
            )

            withContext(Dispatchers.Main) {
                callback.onDetectionSuccess(mergedResult)
            }
        }
    }

    /**
     * 检查是否已初始化
     */
    fun isInitialized(): Boolean = isInitialized.get()

    /**
     * 释放所有资源（等待进行中的检测结束）
     */
    @Synchronized
    fun release() {
        // compareAndSet lets only the first caller do the teardown, so a later call, such as the
        // one from finalize, does nothing.
        if (isReleased.compareAndSet(false, true)) {
            if (customEncryptedPath != null) {
                // Both model sources release through NativeDetector.
                nativeDetector.release()
            } else {
                nativeDetector.release()
            }
            // Clearing this makes checkInitialized reject later detects. Because that check comes
            // first, the error after release reads "not initialized".
            isInitialized.set(false)
            // Cancelling the scope stops queued async work but does not interrupt a thread already
            // blocked on detect's lock. That thread gets the lock after release and then throws
            // from checkInitialized.
            scope.cancel()
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 获取模型文件路径（同步版本）
     */
    private fun getModelPath(): String? {
        // Like getActivePath, but the encrypted path is ignored, and an asset is resolved only if
        // its cached copy already exists.
        return customModelPath ?: assetModelName?.let { getCacheModelFile(it) }?.absolutePath
    }

    /**
     * 准备模型文件（异步）
     */
    private suspend fun prepareModel(): File? {
        // Explicit paths must already exist, or null is returned. Asset and default models are
        // copied into the cache on demand.
        return withContext(Dispatchers.IO) {
            when {
                // 使用加密模型路径
                customEncryptedPath != null -> File(customEncryptedPath!!).takeIf { it.exists() }

                // 使用自定义路径
                customModelPath != null -> File(customModelPath!!).takeIf { it.exists() }

                // 使用 assets 中的模型
                assetModelName != null -> copyAssetModelToCache(assetModelName!!)

                // 使用默认模型
                else -> copyAssetModelToCache(DEFAULT_MODEL_NAME)
            }
        }
    }

    /**
     * 复制 assets 模型到缓存目录
     */
    private fun copyAssetModelToCache(modelName: String): File? {
        return try {
            // All cached models share this folder under the app cache, keyed only by file name.
            val modelDir = File(context.cacheDir, "yolomnn_models")
            if (!modelDir.exists()) {
                modelDir.mkdirs()
            }

            val modelFile = File(modelDir, modelName)

            // 如果模型已存在，直接返回
            if (modelFile.exists()) {
                // An existing copy is reused without comparing it to the asset, so a changed asset
                // with the same name is not copied again.
                return modelFile
            }

            // 从 assets 复制模型（先写临时文件，完整后再改名，中断的复制不会留下半个模型）
            val partFile = File(modelDir, "$modelName.part")
            // A missing asset makes open throw. The catch below turns that into null, and
            // initialize reports it as "Failed to prepare model file".
            context.assets.open(modelName).use { inputStream ->
                FileOutputStream(partFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            // The final name appears only after the full copy is written, so the exists check
            // above never returns a half-written model.
            partFile.renameTo(modelFile)

            Log.i(TAG, "Model copied to: ${modelFile.absolutePath}")
            modelFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy model: ${e.message}")
            null
        }
    }

    /**
     * 获取缓存模型文件
     */
    private fun getCacheModelFile(modelName: String): File? {
        // Only looks for an existing cached copy and never copies, so it returns null until
        // prepareModel has run for that asset.
        val modelDir = File(context.cacheDir, "yolomnn_models")
        val modelFile = File(modelDir, modelName)
        return if (modelFile.exists()) modelFile else null
    }

    /**
     * 检查初始化状态
     */
    private fun checkInitialized() {
        // The init flag is checked before the release flag, so after release the first message is
        // the one shown.
        if (!isInitialized.get()) {
            throw IllegalStateException("YoloDetector not initialized. Call initialize() first.")
        }
        if (isReleased.get()) {
            throw IllegalStateException("YoloDetector has been released.")
        }
    }

    /**
     * 确保资源被释放
     */
    protected fun finalize() {
        // Called by the garbage collector; because release can run only once, this does nothing if
        // release was already called.
        release()
    }
}
