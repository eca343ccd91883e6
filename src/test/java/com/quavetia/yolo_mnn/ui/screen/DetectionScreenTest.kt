/*
 * Drives DetectionScreen end to end. A model file is registered through ModelManager, images are
 * delivered by answering the GET_CONTENT request Robolectric records, and results are read back
 * from DetectionDatabase. The tests cover a confirmed single capture saved with a pending training
 * sample, a corrected second capture added to the same record, the no-model prompt that clears
 * once a model change is signalled, and an unreadable image that offers retry. The tests record
 * what the screen's three callbacks do, and the second callback receives a record id.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.resetDatabase
import com.quavetia.yolo_mnn.showInTheme
import com.quavetia.yolo_mnn.sync.TrainingSampleManager
import com.quavetia.yolomnn.detector.squaresImage
import com.quavetia.yolomnn.detector.testSquares
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The detection screen in the app theme with the real view model, the detector on the native
 * stand-in, and gallery answers given as the system picker would give them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetectionScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database get() = DetectionDatabase.getDatabase(context)

    @Before
    fun setUp() {
        // Tables are cleared first, so getRecentRecords(10).single() and the pending-sample list
        // see only this test's rows.
        resetDatabase()
        // The sample manager keeps the database it first opened, and the default view-model factory
        // the first test's Application (with its files folder): forget both.
        TrainingSampleManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }
            .set(null, null)
    }

    /**
     * Writes a small file named test.mnn into yolomnn_models and registers it as current model 1,
     * unencrypted.
     */
    private fun setModel() {
        File(context.filesDir, "yolomnn_models").mkdirs()
        File(context.filesDir, "yolomnn_models/test.mnn").writeText("model")
        ModelManager(context).setCurrentModel(1, "test.mnn", isEncrypted = false)
    }

    /**
     * With a null bitmap the file holds plain text that cannot be decoded as an image; otherwise
     * it is a lossless PNG of the given squares.
     */
    private fun imageFile(name: String, bitmap: Bitmap? = squaresImage()) = File(context.cacheDir, name).apply {
        if (bitmap == null) writeText("not an image") else outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps 从相册选择 and answers the GET_CONTENT request with [file], as the picker would. */
    private fun pick(activity: ComponentActivity, file: File) {
        waitFor("从相册选择")
        rule.onNodeWithText("从相册选择").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers the recorded request directly, so the activity's result callback receives the
        // file URI.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Waits up to 30 seconds until some node contains the text; substring matching lets labels
     * with counts or prefixes match.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun pickedImageShowsItsBoxesAndFinishingSavesTheRecordWithATrainingSample() {
        setModel()
        var detailId: Long? = null
        val activity = showInTheme { DetectionScreen({}, { detailId = it }, {}) }

        pick(activity, imageFile("squares.png"))
        // Detection on the default squares image must report as many boxes as testSquares holds.
        waitFor("检测数量: ${testSquares.size}")
        rule.onNodeWithText("确认无误").performClick()
        waitFor("图1")
        rule.onNodeWithText("完成").performClick()
        rule.waitUntil(30_000) { detailId != null }

        val record = runBlocking { database.detectionDao().getRecordWithCaptures(detailId!!) }!!
        // The saved record has a single capture holding three results.
        assertEquals(listOf(3), record.captures.map { it.results.size })
        val samples = runBlocking { database.trainingSampleDao().getPendingSamples() }
        // Finishing created exactly one pending training sample, tied to that capture, and its
        // compressed image exists on disk.
        assertEquals(listOf(record.captures[0].capture.id), samples.map { it.captureId })
        assertTrue(File(samples[0].compressedImagePath!!).exists())
    }

    @Test
    fun correctedSecondCaptureLandsInTheSameRecordAsImageTwo() {
        setModel()
        val activity = showInTheme { DetectionScreen({}, {}, {}) }

        pick(activity, imageFile("first.png"))
        waitFor("确认无误")
        rule.onNodeWithText("确认无误").performClick()
        waitFor("图1")
        // The second image draws only the first two squares, so detection reports 2.
        pick(activity, imageFile("second.png", squaresImage(testSquares.take(2))))
        waitFor("检测数量: 2")
        rule.onNodeWithText("修正").performClick()
        // The correction field is the only text input on screen, and 5 replaces the detected 2.
        rule.onNode(hasSetTextAction()).performTextReplacement("5")
        rule.onNodeWithText("确认修正").performClick()
        waitFor("图2：5个")

        // A single recent record shows the second capture joined the first record. The correction
        // sets the record's count to 5, while the capture still holds its 2 detected results.
        val record = runBlocking { database.detectionDao().getRecentRecords(10) }.single()
        assertEquals(5, record.userCorrectedCount)
        val captures = runBlocking { database.detectionDao().getRecordWithCaptures(record.id) }!!.captures
        assertEquals(listOf(1 to 3, 2 to 2), captures.map { it.capture.captureIndex to it.results.size })
    }

    @Test
    fun withoutAModelThePromptLeadsToSettingsAndLeavesOnceAModelIsLoaded() {
        var settings = false
        showInTheme { DetectionScreen({}, {}, { settings = true }) }

        rule.onNodeWithText("未找到检测模型").assertExists()
        rule.onNodeWithText("前往设置").performClick()
        assertTrue(settings)

        // A finished download stores the model and signals the change, as ModelDownloadService does.
        setModel()
        ModelManager(context).notifyModelChanged()
        waitFor("从相册选择")
        rule.onNodeWithText("未找到检测模型").assertDoesNotExist()
    }

    @Test
    fun unreadableImageShowsTheErrorWithRetry() {
        setModel()
        val activity = showInTheme { DetectionScreen({}, {}, {}) }

        pick(activity, imageFile("broken.jpg", null))
        waitFor("无法加载图片")
        rule.onNodeWithText("重试").performClick()
        rule.waitForIdle()
        // Retry opens the picker again, so a new GET_CONTENT request is recorded.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
