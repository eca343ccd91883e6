package com.quavetia.yolo_mnn.ui.screen

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.service.ModelDownloadService
import com.quavetia.yolo_mnn.showInTheme
import com.quavetia.yolo_mnn.startBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    // Effects resume on the test's main thread, as on the device's main thread (the refresh toast
    // needs a looper).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startBackend(context, models = mapOf("yolo_a.mnn" to ByteArray(3000), "yolo_b.mnn" to ByteArray(100)))
        runBlocking { AuthManager(context).login("13800000000", "secret").getOrThrow() }
    }

    @After
    fun tearDown() = backend.stop()

    private fun show(onLogout: () -> Unit = {}) {
        showInTheme { SettingsScreen(onLogout) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("下载").fetchSemanticsNodes().size == 2 }
    }

    private fun waitForToast(prefix: String) =
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun showsAccountAndTheServersModels() {
        show()
        rule.onNodeWithText("测试用户").assertExists()
        rule.onNodeWithText("yolo_a  v1").assertExists()
        rule.onNodeWithText("yolo_b  v2").assertExists()
        rule.onNodeWithText("使用中").assertDoesNotExist()
    }

    @Test
    fun downloadRunsTheServiceThenTheModelIsInUse() {
        show()
        rule.onAllNodesWithText("下载")[0].performClick()
        val intent = shadowOf(context).nextStartedService
        assertEquals(1L, intent.getLongExtra("modelId", -1))
        Robolectric.buildService(ModelDownloadService::class.java, intent).create().startCommand(0, 1)

        rule.waitUntil(10_000) { rule.onAllNodesWithText("使用中").fetchSemanticsNodes().size == 1 }
        waitForToast("模型下载完成")
        val file = File(context.filesDir, "yolomnn_models/yolo_a.mnn")
        assertEquals(file.absolutePath, ModelManager(context).getCurrentModelPath())
        assertEquals(3000L, file.length())
    }

    @Test
    fun refreshWithServerDownShowsFailureAndKeepsTheList() {
        show()
        backend.stop()
        rule.onNodeWithContentDescription("刷新").performClick()
        waitForToast("刷新失败")
        rule.waitForIdle()
        assertEquals(2, rule.onAllNodesWithText("下载").fetchSemanticsNodes().size)
    }

    @Test
    fun logoutClearsTheTokenThenCallsOnLogout() {
        var loggedOut = false
        show { loggedOut = true }
        rule.onNodeWithText("退出登录").performClick()
        rule.waitUntil(10_000) { loggedOut }
        assertNull(AuthManager(context).getToken())
    }
}
