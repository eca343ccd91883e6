package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavetia.yolo_mnn.showInTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpiredScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A click animation still running at the end would keep the next test class from idling. */
    @After
    fun settle() = rule.waitForIdle()

    @Test
    fun expiredShowsItsDateAndLogsOut() {
        val expiredAt = 1_700_000_000_000L
        var loggedOut = false
        showInTheme { ExpiredScreen(ExpiredReason.EXPIRED, expiredAt, onLogout = { loggedOut = true }, onExit = {}) }
        rule.onNodeWithText("授权已过期").assertExists()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiredAt))
        rule.onNodeWithText("过期时间：$day", substring = true).assertExists()
        rule.onNodeWithText("退出登录").performClick()
        assertTrue(loggedOut)
    }

    @Test
    fun timeManipulatedShowsItsTextWithoutDate() {
        showInTheme { ExpiredScreen(ExpiredReason.TIME_MANIPULATED, null, onLogout = {}, onExit = {}) }
        rule.onNodeWithText("系统时间异常").assertExists()
        rule.onNodeWithText("过期时间", substring = true).assertDoesNotExist()
    }

    @Test
    fun legalDocumentShowsItsAssetTextAndGoesBack() {
        var back = false
        showInTheme { LegalDocumentScreen(documentType = DOCUMENT_PRIVACY_POLICY, onBack = { back = true }) }
        rule.onNodeWithText("隐私政策").assertExists()
        rule.onNodeWithText("我们收集的信息", substring = true).assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(back)
    }
}
