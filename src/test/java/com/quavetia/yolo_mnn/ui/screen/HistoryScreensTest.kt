package com.quavetia.yolo_mnn.ui.screen

import android.app.Application
import android.content.Context
import android.os.Looper
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.dao.DetectionDao
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import com.quavetia.yolo_mnn.entity.TrainingSample
import com.quavetia.yolo_mnn.resetDatabase
import com.quavetia.yolo_mnn.showInTheme
import com.quavetia.yolo_mnn.sync.TrainingSampleManager
import com.quavetia.yolo_mnn.viewmodel.HistoryViewModel
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var dao: DetectionDao

    @Before
    fun setUp() {
        resetDatabase()
        TrainingSampleManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        dao = DetectionDatabase.getDatabase(context).detectionDao()
    }

    /** A record whose captures hold boxes of 10 px side along the diagonal of a 100 x 100 image. */
    private fun saveRecord(vararg boxesPerCapture: Int): Long = runBlocking {
        val image = File(context.filesDir, "capture.png")
        image.outputStream().use { Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val recordId = dao.insertRecord(DetectionRecord(imagePath = image.path, thumbnailPath = image.path))
        boxesPerCapture.forEachIndexed { i, boxes ->
            val captureId = dao.insertCapture(Capture(recordId = recordId, captureIndex = i + 1, imagePath = image.path, thumbnailPath = image.path))
            dao.insertDetectionResults(List(boxes) { n ->
                DetectionResult(recordId = recordId, captureId = captureId, className = "nail", confidence = 0.9f,
                    boundingBoxLeft = 20 * n, boundingBoxTop = 20 * n, boundingBoxRight = 20 * n + 10, boundingBoxBottom = 20 * n + 10)
            })
        }
        recordId
    }

    @Test
    fun twoSavedRecordsShowAndDeletingOneAfterConfirmingLeavesOne() {
        saveRecord(1)
        saveRecord(2)
        showInTheme { HistoryListScreen(onRecordClick = {}, onNavigateToDetection = {}) }
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size == 2 }

        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.onNodeWithText("删除").performClick()

        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size == 1 }
        assertEquals(1, runBlocking { dao.getRecordCount() })
    }

    @Test
    fun refreshingTheHistoryKeepsOneLiveCollector() {
        val vm = HistoryViewModel(context as Application)
        repeat(2) { vm.refresh() }
        val job = vm.viewModelScope.coroutineContext[Job]!!
        val end = System.currentTimeMillis() + 5000
        while (job.children.count { it.isActive } > 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(1, job.children.count { it.isActive })
    }

    @Test
    fun openingARecordShowsItsCaptureTagsAndABoxRemovedInTheViewerCorrectsThatCaptureAndRequeuesItsSample() {
        val recordId = saveRecord(3, 1)
        val samples = DetectionDatabase.getDatabase(context).trainingSampleDao()
        val firstCaptureId = runBlocking { dao.getCapturesByRecordId(recordId).first().id }
        runBlocking { samples.insert(TrainingSample(recordId = recordId, captureId = firstCaptureId, imagePath = "i.jpg", uploadStatus = "failed", retryCount = 3)) }
        showInTheme { HistoryDetailScreen(recordId, onBack = {}, onNavigateToCorrection = { _, _, _ -> }) }
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("检测图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("图1").assertExists()
        rule.onNodeWithText("3个").assertExists()
        rule.onNodeWithText("图2").assertExists()
        rule.onNodeWithText("1个").assertExists()

        rule.onNodeWithContentDescription("检测图片").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isDialog()).performTouchInput {
            // the middle box (20..30) of the first capture, in a 100 px image fitted to the viewer
            val side = minOf(width, height).toFloat()
            click(Offset((width - side) / 2 + side * 0.25f, (height - side) / 2 + side * 0.25f))
        }
        rule.onNodeWithContentDescription("关闭").performClick()

        rule.waitUntil(5000) { rule.onAllNodesWithText("2个").fetchSemanticsNodes().isNotEmpty() }
        val captures = runBlocking { dao.getCapturesByRecordId(recordId) }
        assertEquals(listOf(2, null), captures.map { it.userCorrectedCount })
        assertEquals(listOf(firstCaptureId to 0), runBlocking { samples.getPendingSamples() }.map { it.captureId to it.retryCount })
    }

    @Test
    fun correctionScreenRefusesAnEmptyCountAndSavesAValidOneToTheRecord() {
        val recordId = saveRecord(3, 1)
        var saved = false
        showInTheme { CorrectionScreen(recordId, 3, 1, onBack = {}, onSaved = { saved = true }) }
        rule.onNodeWithText("差异: 2个（66%）").assertExists()

        rule.onNodeWithText("保存修正").performClick()
        rule.onNodeWithText("请输入有效的数量（不小于0的整数）").assertExists()
        assertFalse(saved)

        rule.onNodeWithText("修正数量").performTextInput("2")
        rule.onNodeWithText("备注（可选）").performTextInput("一颗重叠")
        rule.onNodeWithText("保存修正").performClick()
        rule.waitUntil(5000) { rule.waitForIdle(); runBlocking { dao.getRecordById(recordId)!!.userCorrectedCount } == 2 }
        assertEquals("一颗重叠", runBlocking { dao.getRecordById(recordId)!!.userNotes })
        assertEquals(true, saved)
    }
}
