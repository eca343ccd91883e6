/*
 * Tests the training-sample upload path end to end against a local backend. A helper saves a gray
 * 2000x1000 photo, a record, a capture with a user correction and one detection, then asks
 * TrainingSampleManager for a pending sample. One test runs TrainingUploadWorker through
 * WorkManager's test driver until the sample's compressed image path is cleared, then inspects
 * what the backend stored. The other runs the worker once with the backend stopped and checks the
 * retry bookkeeping. Each test resets the database and the manager singleton first, so nothing
 * carries over from an earlier test.
 */
package com.quavetia.yolo_mnn.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import com.quavetia.yolo_mnn.entity.TrainingSample
import com.quavetia.yolo_mnn.manager.DeviceManager
import com.quavetia.yolo_mnn.resetDatabase
import com.quavetia.yolo_mnn.startBackend
import com.quavetia.yolo_mnn.utils.ImageUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrainingUploadTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * These are getters, so every use calls getDatabase again instead of holding an instance from
     * before resetDatabase.
     */
    private val db get() = DetectionDatabase.getDatabase(context)
    private val samples get() = db.trainingSampleDao()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        resetDatabase()
        // Clears the singleton's INSTANCE field through reflection, so getInstance builds a new
        // manager on the reset database.
        TrainingSampleManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        backend = startBackend(context)
    }

    @After
    fun tearDown() = backend.stop()

    /** A saved single-mode record whose 2000x1000 photo has one box, and its pending training sample. */
    private fun createSample(): TrainingSample = runBlocking {
        // The 2000x1000 size makes the box from (200,100) to (1000,500) come out as the fractions
        // 0.1, 0.1, 0.5 and 0.5 of width and height.
        val photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val file = File(context.filesDir, "photo.jpg").also { ImageUtils.saveBitmapToFile(photo, it) }
        val dao = db.detectionDao()
        val record = DetectionRecord(imagePath = file.path, thumbnailPath = file.path, captureMode = "single")
            .let { it.copy(id = dao.insertRecord(it)) }
        val capture = Capture(recordId = record.id, captureIndex = 1, imagePath = file.path, thumbnailPath = file.path,
            userCorrectedCount = 2, userNotes = "漏检一个").let { it.copy(id = dao.insertCapture(it)) }
        dao.insertDetectionResult(DetectionResult(recordId = record.id, captureId = capture.id, className = "nail",
            confidence = 0.9f, boundingBoxLeft = 200, boundingBoxTop = 100, boundingBoxRight = 1000, boundingBoxBottom = 500))
        TrainingSampleManager.getInstance(context).createSampleOnly(record, capture, photo)
    }

    @Test
    fun workerUploadsPendingSampleThenCleansUp() {
        val sample = createSample()
        val image = File(sample.compressedImagePath!!).readBytes()
        val deviceId = DeviceManager(context).getDeviceId()

        // Enqueued as MainActivity.scheduleTrainingUpload does, on WorkManager's test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // On the test driver this request does not run until its constraints are marked as met
        // below.
        val request = PeriodicWorkRequestBuilder<TrainingUploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("training_upload", ExistingPeriodicWorkPolicy.KEEP, request)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(request.id)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 100 ms for up to 30 seconds; a cleared compressedImagePath is the sign that
        // upload and cleanup have finished.
        while (runBlocking { samples.getById(sample.id)!!.compressedImagePath } != null) {
            check(System.currentTimeMillis() < deadline) { "upload did not finish" }
            Thread.sleep(100)
        }

        val uploaded = runBlocking { samples.getById(sample.id)!! }
        // The backend stores each upload as <uuid>.json and <uuid>.jpg. Exactly one json file must
        // exist, and its name gives the uuid the row should hold.
        val uuid = backend.dataDir.resolve("uploads").list()!!.single { it.endsWith(".json") }.removeSuffix(".json")
        assertEquals(listOf("uploaded", "1", uuid), listOf(uploaded.uploadStatus, uploaded.serverSampleId, uploaded.serverUuid))
        assertFalse(File(sample.compressedImagePath!!).exists())
        assertArrayEquals(image, backend.dataDir.resolve("uploads/$uuid.jpg").readBytes())
        val json = JsonParser.parseString(backend.dataDir.resolve("uploads/$uuid.json").readText()).asJsonObject
        val box = json["detections"].asJsonArray.single().asJsonObject["boundingBox"].asJsonObject
        // Rounded to four decimals to absorb float error: 200/2000, 100/1000, 1000/2000 and
        // 500/1000.
        assertEquals(listOf(0.1, 0.1, 0.5, 0.5), listOf("left", "top", "right", "bottom").map { Math.round(box[it].asDouble * 1e4) / 1e4 })
        val captureInfo = json["captureInfo"].asJsonObject
        // The uploaded image is 1280x640, which is the 2000x1000 photo scaled to a 1280 long side
        // with its 2:1 ratio kept. The reported byte size must equal the compressed file's length.
        assertEquals(listOf(1280, 640, image.size), listOf("uploadedWidth", "uploadedHeight", "imageSizeBytes").map { captureInfo[it].asInt })
        assertEquals("漏检一个", json["correction"].asJsonObject["userNotes"].asString)
        assertEquals(deviceId, json["deviceInfo"].asJsonObject["deviceId"].asString)

        // Marked again after upload: a new pending row, the uploaded one stays.
        runBlocking { TrainingSampleManager.getInstance(context).markForReupload(sample.recordId, sample.captureId) }
        val pending = runBlocking { samples.getPendingSamples() }.single()
        assertEquals(listOf(sample.recordId, sample.captureId, null), listOf(pending.recordId, pending.captureId, pending.serverUuid))
        assertEquals("uploaded", runBlocking { samples.getById(sample.id)!!.uploadStatus })
    }

    @Test
    fun serverDownCountsRetriesAndAsksForRetry() {
        val first = createSample()
        // The second sample is set to failed with 9 retries, so the failure below is its tenth.
        val tenth = createSample().copy(uploadStatus = "failed", retryCount = 9).also { runBlocking { samples.update(it) } }
        backend.stop()

        // Runs the worker once directly, without WorkManager scheduling.
        val result = runBlocking { TestListenableWorkerBuilder<TrainingUploadWorker>(context).build().doWork() }

        assertEquals(ListenableWorker.Result.retry(), result)
        val rows = runBlocking { listOf(samples.getById(first.id)!!, samples.getById(tenth.id)!!) }
        // The fresh sample goes from 0 to 1 failure and stays retryable. The one at 9 reaches 10
        // and is marked permanently_failed.
        assertEquals(listOf("failed" to 1, "permanently_failed" to 10), rows.map { it.uploadStatus to it.retryCount })
        // A failed upload keeps its compressed file for the next attempt and gets no server uuid.
        assertFalse(rows[0].compressedImagePath.isNullOrEmpty())
        assertNull(rows[0].serverUuid)
    }
}
