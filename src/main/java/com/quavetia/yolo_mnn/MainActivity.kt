package com.quavetia.yolo_mnn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.quavetia.yolo_mnn.sync.TrainingUploadWorker
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }

        // 注册后台训练数据上传任务
        scheduleTrainingUpload()
    }

    private fun scheduleTrainingUpload() {
        // The worker runs only while some network is connected.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest period WorkManager allows for periodic work; a smaller
        // value is raised to it.
        val uploadWork = PeriodicWorkRequestBuilder<TrainingUploadWorker>(
            15, // 每 15 分钟检查一次
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                1,
                TimeUnit.MINUTES
            )
            .build()

        // KEEP leaves an already enqueued "training_upload" chain untouched, so calling this on
        // every onCreate never resets its schedule or creates duplicates.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "training_upload",
            ExistingPeriodicWorkPolicy.KEEP,
            uploadWork
        )
    }
}
