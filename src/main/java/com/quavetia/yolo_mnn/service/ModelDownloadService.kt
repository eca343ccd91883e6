/*
 * Runs a foreground service that downloads one model per start request and makes it the current
 * model. onStartCommand reads the model id and shows a notification. It then runs
 * downloadAndSetupModel on a plain thread, which fetches the download URL, writes the file under
 * filesDir/yolomnn_models and records it in ModelManager. Progress and outcome go out through
 * companion flows shared by the whole process, and the notification is reposted with each step.
 * Every exit path ends with stopSelf(startId).
 */
package com.quavetia.yolo_mnn.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.network.ApiService
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 模型下载前台服务
 * 支持后台继续下载、实时进度通知
 * 下载完成后自动设置为当前模型
 */
class ModelDownloadService : Service() {

    /**
     * Both are created in onCreate, which runs before any onStartCommand, so the worker thread
     * always sees them initialized.
     */
    private lateinit var modelManager: ModelManager
    private lateinit var apiService: ApiService

    companion object {
        private const val TAG = "ModelDownloadService"
        private const val CHANNEL_ID = "model_download"

        private const val EXTRA_MODEL_ID = "modelId"

        /**
         * One id serves both startForeground and updateNotification, so each update replaces the
         * foreground notification instead of adding a new one.
         */
        private const val NOTIF_ID = 1001

        // 下载进度广播
        private val _downloadProgress = kotlinx.coroutines.flow.MutableStateFlow<DownloadProgress?>(null)
        /**
         * Holds the latest progress. The success and download-failure branches set it back to
         * null.
         */
        val downloadProgress: kotlinx.coroutines.flow.StateFlow<DownloadProgress?> = _downloadProgress.asStateFlow()

        // 下载结果广播
        private val _downloadResult = kotlinx.coroutines.flow.MutableSharedFlow<DownloadResult>(extraBufferCapacity = 1)
        /**
         * With no replay, a result emitted while nobody is collecting is dropped. The one-slot
         * buffer lets emit return without waiting for a slow collector.
         */
        val downloadResult: kotlinx.coroutines.flow.SharedFlow<DownloadResult> = _downloadResult.asSharedFlow()

        data class DownloadProgress(
            val modelId: Long,
            val progress: Int // 0-100
        )

        data class DownloadResult(
            val modelId: Long,
            val success: Boolean,
            val errorMessage: String? = null
        )
    }

    override fun onCreate() {
        super.onCreate()
        modelManager = ModelManager(this)
        apiService = ApiService(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra both give -1, and that request is stopped at once.
        val modelId = intent?.getLongExtra(EXTRA_MODEL_ID, -1L) ?: -1L
        if (modelId == -1L) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Called before the thread starts, so the service is already foreground while the download
        // runs.
        startForeground(NOTIF_ID, buildNotification("准备下载...", 0, false))

        // The suspend calls are bridged with runBlocking, so they must run off the main thread.
        // Repeated starts each get their own thread, and stopSelf(startId) only stops the service
        // once the latest startId is passed.
        thread {
            try {
                downloadAndSetupModel(modelId, startId)
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                updateNotification("下载失败: ${e.message}", 0, false)
                // emit is a suspend function and this is a plain thread, so runBlocking bridges
                // it.
                kotlinx.coroutines.runBlocking {
                    _downloadResult.emit(DownloadResult(modelId, false, e.message))
                }
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    private fun downloadAndSetupModel(modelId: Long, startId: Int) {
        // 获取下载链接（通过 runBlocking 调用 suspend 函数）
        val urlResult = kotlinx.coroutines.runBlocking { apiService.getModelDownloadUrl(modelId) }
        if (urlResult.isFailure) {
            val errMsg = urlResult.exceptionOrNull()?.message
            updateNotification("获取下载链接失败", 0, false)
            kotlinx.coroutines.runBlocking {
                _downloadResult.emit(DownloadResult(modelId, false, errMsg))
            }
            stopSelf(startId)
            return
        }
        
        // This cannot throw, because the failure case has already returned.
        val downloadInfo = urlResult.getOrThrow()

        val modelsDir = File(filesDir, "yolomnn_models")
        modelsDir.mkdirs()
        val targetFile = File(modelsDir, downloadInfo.filename)
        // This rejects names that resolve outside the models directory. For example, "../x.mnn"
        // canonicalizes to filesDir/x.mnn, which lacks the prefix. The trailing separator also
        // rejects a sibling such as yolomnn_models2.
        if (!targetFile.canonicalPath.startsWith(modelsDir.canonicalPath + File.separator)) {
            val errMsg = "Invalid model filename: ${downloadInfo.filename}"
            Log.e(TAG, errMsg)
            updateNotification("下载失败", 0, false)
            kotlinx.coroutines.runBlocking {
                _downloadResult.emit(DownloadResult(modelId, false, errMsg))
            }
            stopSelf(startId)
            return
        }

        // 发布进度
        _downloadProgress.value = DownloadProgress(modelId, 0)

        // 下载文件（阻塞调用，在后台线程中执行）
        val downloadResult = kotlinx.coroutines.runBlocking {
            // Each progress callback updates both the notification bar and the progress flow with
            // the same value.
            apiService.downloadFile(downloadInfo.downloadUrl, targetFile) { progress ->
                updateNotification("正在下载... $progress%", progress, false)
                _downloadProgress.value = DownloadProgress(modelId, progress)
            }
        }

        if (downloadResult.isFailure) {
            val errMsg = downloadResult.exceptionOrNull()?.message
            updateNotification("下载失败", 0, false)
            _downloadProgress.value = null
            kotlinx.coroutines.runBlocking {
                _downloadResult.emit(DownloadResult(modelId, false, errMsg))
            }
            stopSelf(startId)
            return
        }

        // 下载成功，设置当前模型
        _downloadProgress.value = DownloadProgress(modelId, 100)
        updateNotification("下载完成，准备就绪", 100, false)

        // 保存到 ModelManager
        modelManager.setCurrentModel(modelId, downloadInfo.filename, downloadInfo.isEncrypted)

        // 通知 ModelManager 数据已变更
        modelManager.notifyModelChanged()

        // 广播下载成功
        kotlinx.coroutines.runBlocking {
            // The success result is emitted before progress is cleared, so a collector can still
            // read the final 100 value.
            _downloadResult.emit(DownloadResult(modelId, true))
        }
        _downloadProgress.value = null

        Log.i(TAG, "Model $modelId downloaded successfully")

        stopSelf(startId)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "模型下载", NotificationManager.IMPORTANCE_LOW).apply {
                description = "模型文件下载通知"
                setShowBadge(false)
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * When progress is 0 and not indeterminate, no progress bar is set, so the initial "准备下载" and
     * failure notices show only text.
     */
    private fun buildNotification(text: String, progress: Int = 0, indeterminate: Boolean = false): android.app.Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("模型下载")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setSilent(true)

        if (indeterminate) {
            builder.setProgress(0, 0, true)
        } else if (progress > 0) {
            builder.setProgress(100, progress, false)
        }

        return builder.build()
    }

    private fun updateNotification(text: String, progress: Int = 0, indeterminate: Boolean = false) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text, progress, indeterminate))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // This removes the notification, including any final completion or failure text, once the
        // service is destroyed after stopSelf.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
