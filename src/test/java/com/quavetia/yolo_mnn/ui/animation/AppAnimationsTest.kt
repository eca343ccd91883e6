/*
 * Checks that AnimatedListItem enters from below: with the compose clock held, the item's top
 * starts below 0 dp, and after 1000 ms it sits at 0 dp.
 */
package com.quavetia.yolo_mnn.ui.animation

import androidx.compose.material3.Text
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import com.quavetia.yolo_mnn.showInTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppAnimationsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun aListItemSlidesUpIntoPlaceWhenFirstShown() {
        // Holding the clock lets the first frame be measured before the animation runs.
        rule.mainClock.autoAdvance = false
        showInTheme { AnimatedListItem<Unit>(index = 0) { Text("第一项") } }
        val top = { rule.onNodeWithText("第一项").getUnclippedBoundsInRoot().top }
        assertTrue("starts below its place", top() > 0.dp)

        rule.mainClock.advanceTimeBy(1000)
        assertEquals(0.dp, top())
    }
}
