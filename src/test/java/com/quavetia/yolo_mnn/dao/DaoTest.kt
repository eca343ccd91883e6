/*
 * Exercises the two DAOs of DetectionDatabase on Robolectric. One test builds a record with two
 * captures and their results, reads it back through the list query and the single-record query,
 * then deletes it. The other inserts training samples in several upload states and checks which
 * rows each status query returns. setUp resets the database before fetching it, so each test
 * starts from empty tables and the ids returned by the inserts can be compared directly.
 */
package com.quavetia.yolo_mnn.dao

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import com.quavetia.yolo_mnn.entity.TrainingSample
import com.quavetia.yolo_mnn.resetDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private lateinit var db: DetectionDatabase

    @Before
    fun setUp() {
        // Called before getDatabase, because exact counts asserted below, such as a list of size
        // 1, assume no rows remain from an earlier test.
        resetDatabase()
        db = DetectionDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>())
    }

    /**
     * Builds one result row with a fixed class, confidence and box, and only its capture and
     * record ids vary, so the tests count results per capture rather than compare their contents.
     */
    private fun result(captureId: Long, recordId: Long) =
        DetectionResult(recordId = recordId, captureId = captureId, className = "nail", confidence = 0.9f,
            boundingBoxLeft = 1, boundingBoxTop = 2, boundingBoxRight = 3, boundingBoxBottom = 4)

    @Test
    fun recordWithTwoCapturesReadsBackAndDeleteCascades() = runBlocking {
        val dao = db.detectionDao()
        val recordId = dao.insertRecord(DetectionRecord(imagePath = "a.jpg", thumbnailPath = "a_t.jpg"))
        val first = dao.insertCapture(Capture(recordId = recordId, captureIndex = 1, imagePath = "1.jpg", thumbnailPath = "1t.jpg"))
        val second = dao.insertCapture(Capture(recordId = recordId, captureIndex = 2, imagePath = "2.jpg", thumbnailPath = "2t.jpg"))
        // Three results go to the first capture and two to the second, so the record total is 5
        // and the per-capture sizes sorted by captureIndex are [3, 2].
        dao.insertDetectionResults(List(3) { result(first, recordId) })
        dao.insertDetectionResults(List(2) { result(second, recordId) })

        val all = dao.getAllRecordsWithCaptures().first()
        assertEquals(1, all.size)
        assertEquals(5, all[0].getTotalDetectionCount())
        val loaded = dao.getRecordWithCaptures(recordId)!!
        assertEquals(listOf(3, 2), loaded.captures.sortedBy { it.capture.captureIndex }.map { it.results.size })
        // The highest captureIndex among the two captures is 2.
        assertEquals(2, dao.getMaxCaptureIndex(recordId))

        // Only the record is deleted, yet the capture count drops to 0 and the max index becomes
        // null (an SQL MAX over no rows), so captures go with their record.
        dao.deleteRecord(loaded.record)
        assertNull(dao.getRecordWithCaptures(recordId))
        assertEquals(0, dao.getCaptureCount(recordId))
        assertNull(dao.getMaxCaptureIndex(recordId))
    }

    @Test
    fun trainingSampleQueriesPickTheRightRows() = runBlocking {
        val dao = db.trainingSampleDao()
        fun sample(status: String, retries: Int = 0, compressed: String? = null) =
            TrainingSample(recordId = 1, captureId = 1, imagePath = "i.jpg", compressedImagePath = compressed,
                uploadStatus = status, retryCount = retries)
        // Five rows: one pending, two failed with 9 and 10 retries, and two uploaded, one with and
        // one without a compressed path. Each query below must match exactly one of them, so
        // retryable stops below 10 retries and uploaded-with-local-files needs a compressed path.
        val pending = dao.insert(sample("pending"))
        val retryable = dao.insert(sample("failed", retries = 9))
        dao.insert(sample("failed", retries = 10))
        val uploadedWithFile = dao.insert(sample("uploaded", compressed = "c.jpg"))
        dao.insert(sample("uploaded"))

        assertEquals(listOf(pending), dao.getPendingSamples().map { it.id })
        assertEquals(listOf(retryable), dao.getRetryableSamples().map { it.id })
        assertEquals(listOf(uploadedWithFile), dao.getUploadedWithLocalFiles().map { it.id })
        // Clearing the compressed path takes the row out of the uploaded-with-local-files result.
        dao.updateCompressedImagePath(uploadedWithFile, null)
        assertEquals(emptyList<Long>(), dao.getUploadedWithLocalFiles().map { it.id })
    }
}
