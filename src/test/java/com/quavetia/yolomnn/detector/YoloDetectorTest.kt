package com.quavetia.yolomnn.detector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolomnn.detector.config.DetectorConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Three dark grey squares, as placed in [squaresImage]. */
val testSquares = listOf(Rect(100, 100, 180, 180), Rect(400, 250, 500, 350), Rect(640, 440, 720, 520))

/** An 800x600 white image with the given dark grey squares (also used by the view-model tests). */
fun squaresImage(rects: List<Rect> = testSquares): Bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).also {
    val canvas = Canvas(it)
    canvas.drawColor(Color.WHITE)
    rects.forEach { r -> canvas.drawRect(r, Paint().apply { color = Color.rgb(40, 40, 40) }) }
}

/** Runs the detector on the native stand-in (stubs/mnn) with images drawn here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YoloDetectorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun model() = File(context.filesDir, "model.mnn").apply { writeText("model") }.absolutePath

    @Test
    fun findsTheDarkSquaresAtTheirPlacesInOriginalPixels() {
        val detector = YoloDetector.createWithModelPath(context, model())
        assertTrue(detector.initializeSync())

        val boxes = detector.detect(squaresImage()).detections.map { it.boundingBox }.sortedBy { it.left }
        assertEquals(3, boxes.size)
        testSquares.zip(boxes).forEach { (want, got) ->
            listOf(want.left to got.left, want.top to got.top, want.right to got.right, want.bottom to got.bottom)
                .forEach { (w, g) -> assertTrue("$want vs $got", Math.abs(w - g) <= 2) }
        }
        assertTrue(detector.detect(squaresImage(emptyList())).isEmpty())

        val strict = YoloDetector.createWithModelPath(context, model(), DetectorConfig(confidenceThreshold = 0.9f))
        assertTrue(strict.initializeSync())
        assertTrue(strict.detect(squaresImage()).isEmpty())
    }

    @Test
    fun anImmutableBitmapAlreadyAtTheInputSizeStaysUsableForTheCaller() {
        val detector = YoloDetector.createWithModelPath(context, model())
        assertTrue(detector.initializeSync())
        val own = Bitmap.createScaledBitmap(squaresImage(), 736, 736, true).copy(Bitmap.Config.ARGB_8888, false)
        assertEquals(3, detector.detect(own).detections.size)
        assertFalse(own.isRecycled)
    }

    @Test
    fun missingModelFailsToInitializeAndDetectThrows() {
        val detector = YoloDetector.createWithModelPath(context, File(context.filesDir, "none.mnn").absolutePath)
        assertFalse(detector.initializeSync())
        assertThrows(IllegalStateException::class.java) { detector.detect(squaresImage()) }
    }
}
