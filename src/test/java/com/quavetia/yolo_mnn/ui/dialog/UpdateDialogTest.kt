/*
 * Renders ForceUpdateDialog and ModelUpdateDialog in the app theme and checks their text and
 * buttons. The forced dialog shows version, size and changelog, opens the download URL with an
 * ACTION_VIEW intent and stays open, and its exit button calls onDismiss. The model dialog shows
 * the model's name and version, and its settings button calls onGoToDownload.
 */
package com.quavetia.yolo_mnn.ui.dialog

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavetia.yolo_mnn.network.models.AppVersionInfo
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.showInTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A click animation still running at the end would keep the next test class from idling. */
    @After
    fun settle() = rule.waitForIdle()

    /**
     * fileSize is 5 × 1024 × 1024 bytes, which the dialog must show as 5.0 MB.
     */
    private val info = AppVersionInfo(
        versionName = "2.0.0", versionCode = 20, downloadUrl = "http://127.0.0.1/app-2.0.0.apk",
        changelog = "修复若干问题", isForceUpdate = true, fileSize = 5L * 1024 * 1024
    )

    @Test
    fun forcedUpdateOpensDownloadUrlAndExitDismisses() {
        var dismissed = false
        val activity = showInTheme { ForceUpdateDialog(versionInfo = info, onDismiss = { dismissed = true }) }
        rule.onNodeWithText("最新版本：2.0.0").assertExists()
        rule.onNodeWithText("安装包大小：5.0 MB").assertExists()
        rule.onNodeWithText("修复若干问题").assertExists()

        rule.onNodeWithText("立即更新").performClick()
        // Robolectric records started activities instead of launching them; the next one is the
        // view intent sent by the update button.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(info.downloadUrl), intent.data)
        // Starting the download does not close the forced dialog.
        rule.onNodeWithText("立即更新").assertExists()

        rule.onNodeWithText("退出应用").performClick()
        assertTrue(dismissed)
    }

    @Test
    fun modelUpdateNamesModelAndGoesToSettings() {
        var goToDownload = false
        // Positional arguments; the assertions read only the name and version strings.
        val model = ModelInfo(7, "钉子检测", "1.2", "nail.mnn", 1024, "md5", null, 640, 640, 0.5f, 0.45f, 0, "2024-01-01")
        showInTheme { ModelUpdateDialog(newModelInfo = model, onDismiss = {}, onGoToDownload = { goToDownload = true }) }
        // substring matching, because the name and version appear inside longer lines of text.
        rule.onNodeWithText("钉子检测", substring = true).assertExists()
        rule.onNodeWithText("版本 1.2", substring = true).assertExists()
        rule.onNodeWithText("前往设置").performClick()
        assertTrue(goToDownload)
    }
}
