/*
 * Opens FullscreenImageViewer on a 100x100 bitmap with three 20x20 boxes. It taps once inside the
 * middle box and once on empty space, closes the viewer, then checks the list passed to
 * onDetectionsModified.
 */
package com.quavetia.yolo_mnn.ui.component

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.quavetia.yolo_mnn.showInTheme
import com.quavetia.yolomnn.detector.model.Detection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenImageViewerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun tapOnABoxRemovesExactlyThatBoxAndTapOnEmptySpaceAddsOneOfAverageSize() {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val small = Detection("nail", 0.9f, Rect(10, 10, 30, 30))
        val tapped = Detection("nail", 0.8f, Rect(40, 40, 60, 60))
        val other = Detection("nail", 0.7f, Rect(70, 10, 90, 30))
        // open is compose state, so the dismiss callback recomposes the content without the
        // viewer.
        var open by mutableStateOf(true)
        var edited: List<Detection>? = null
        showInTheme {
            if (open) {
                FullscreenImageViewer(bitmap, listOf(small, tapped, other), onDismiss = { open = false },
                    onDetectionsModified = { edited = it })
            }
        }
        // Converts a point in bitmap pixels to dialog coordinates using the same
        // calculateDisplayInfo as the viewer, so the tap lands on that bitmap position however the
        // image is scaled and offset.
        fun tapImageAt(x: Float, y: Float) = rule.onNode(isDialog()).performTouchInput {
            val info = calculateDisplayInfo(width, height, bitmap)
            click(Offset(info.offset.x + x * info.displayWidth / 100f, info.offset.y + y * info.displayHeight / 100f))
        }

        // (50,50) lies inside the box from 40 to 60, while (50,80) hits no box.
        tapImageAt(50f, 50f)
        tapImageAt(50f, 80f)
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitForIdle()

        val boxes = edited!!.map { it.boundingBox }
        // The two untouched boxes keep their order, and the tapped one is gone.
        assertEquals(listOf(small.boundingBox, other.boundingBox), boxes.take(2))
        // The added box is centred on the tap and is 20x20, the average size of the three original
        // boxes; each check allows 1 pixel for rounding.
        val added = boxes[2]
        assertEquals(50f, added.exactCenterX(), 1f)
        assertEquals(80f, added.exactCenterY(), 1f)
        assertEquals(20f, added.width().toFloat(), 1f)
        assertEquals(20f, added.height().toFloat(), 1f)
    }
}
