/*
 * Runs as a WorkManager coroutine job that pushes every pending training sample through the shared
 * TrainingSampleManager and turns the returned counts into the job outcome. Only a pass with zero
 * failures cleans up uploaded samples and reports success. Any failure, or an exception thrown
 * during the upload, asks WorkManager to retry later.
 */
package com.quavetia.yolo_mnn.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager 上传任务
 */
class TrainingUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.d(TAG, "开始执行训练样本上传任务")

        return try {
            val manager = TrainingSampleManager.getInstance(applicationContext)
            val result = manager.uploadAllPending()

            Log.d(TAG, "上传完成: 成功=${result.successCount}, 失败=${result.failedCount}, 总计=${result.totalCount}")

            // With 3 total and 1 failed, cleanup is skipped, so uploaded samples stay until a pass
            // with no failures.
            if (result.failedCount == 0) {
                // 上传成功，清理已上传的样本
                manager.cleanupUploadedSamples()
                Result.success()
            } else {
                // 存在失败，重试
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "上传任务异常: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "TrainingUploadWorker"
        const val WORK_NAME = "training_upload"
        const val ONE_TIME_WORK_NAME = "training_upload_once"
    }
}
