package com.quavetia.yolo_mnn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.resetDatabase
import com.quavetia.yolo_mnn.utils.ImageUtils
import com.quavetia.yolomnn.detector.squaresImage
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The detection view models on the native stand-in, with a photo of three dark squares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetectionViewModelsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = resetDatabase()

    /** Puts a model file where ModelManager keeps them and makes it current (encrypted by default). */
    private fun useModel() {
        File(app.filesDir, "yolomnn_models").apply { mkdirs() }.resolve("model.mnn").writeText("model")
        ModelManager(app).setCurrentModel(1, "model.mnn")
    }

    private fun photo(image: Bitmap = squaresImage()): Uri = File(app.cacheDir, "photo.jpg")
        .also { ImageUtils.saveBitmapToFile(image, it) }.let { Uri.fromFile(it) }

    /** Light grey with a dark square (confidence about 0.55) and a paler one (about 0.39). */
    private fun twoShadesImage(): Bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.rgb(180, 180, 180))
        canvas.drawRect(Rect(100, 100, 180, 180), Paint().apply { color = Color.rgb(40, 40, 40) })
        canvas.drawRect(Rect(400, 250, 500, 350), Paint().apply { color = Color.rgb(80, 80, 80) })
    }

    /** Runs the main looper until [done] holds for the flow's value. */
    private fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 30_000
        while (!done(flow.value)) {
            check(System.currentTimeMillis() < end) { "still ${flow.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return flow.value
    }

    @Test
    fun dualCaptureSavesTwoCapturesOfOneRecord() = runBlocking {
        useModel()
        val vm = DualCaptureDetectionViewModel(app)
        vm.processCaptureFromUri(photo())
        val first = await(vm.captureState) { it is DualCaptureState.SingleDetectionComplete || it is DualCaptureState.Error }
            as DualCaptureState.SingleDetectionComplete
        assertEquals(3, first.detections.size)

        vm.continueToSecondCapture()
        vm.processCaptureFromUri(photo())
        val second = await(vm.captureState) {
            it is DualCaptureState.SingleDetectionComplete && it.captureId != first.captureId || it is DualCaptureState.Error
        } as DualCaptureState.SingleDetectionComplete

        assertEquals(first.record!!.id, second.record!!.id)
        val saved = HistoryViewModel(app).getRecordDetailsWithCaptures(first.record!!.id)!!
        assertEquals(listOf(1, 2), saved.captures.map { it.capture.captureIndex }.sorted())
        assertEquals(listOf(3, 3), saved.captures.map { it.results.size })
    }

    @Test
    fun withoutModelTheStateIsNoModel() {
        val vm = DualCaptureDetectionViewModel(app)
        vm.processCaptureFromUri(photo())
        assertEquals(DualCaptureState.NoModel, vm.captureState.value)
    }

    @Test
    fun detectionViewModelReachesSuccessWithTheBoxes() {
        useModel()
        val vm = DetectionViewModel(app)
        vm.detectFromUri(photo())
        val state = await(vm.detectionState) { it is DetectionState.Success || it is DetectionState.Error }
        assertEquals(3, (state as DetectionState.Success).detections.size)
    }

    @Test
    fun enhancedDualDetectionKeepsThePalerSquareOnlyInTheLooserPassAndSavesItsRecord() = runBlocking {
        useModel()
        val vm = EnhancedDetectionViewModel(app)
        vm.performDualDetection(photo(twoShadesImage()))
        val state = await(vm.dualDetectionState) { it is DualDetectionState.Complete || it is DualDetectionState.Error }
            as DualDetectionState.Complete
        assertEquals(1 to 2, state.firstDetections.size to state.secondDetections.size)
        assertEquals(1 to 2, state.record.firstDetectionCount to state.record.secondDetectionCount)
        val built = DetectionRecord.createFromDetections("a.jpg", "t.jpg", state.firstDetections, state.secondDetections)
        assertEquals(1 to 2, built.firstDetectionCount to built.secondDetectionCount)
        val dao = DetectionDatabase.getDatabase(app).detectionDao()
        assertNotNull(dao.getRecordById(state.record.id))
        assertEquals(3, dao.getAllDetectionResults(state.record.id).size)
    }
}
