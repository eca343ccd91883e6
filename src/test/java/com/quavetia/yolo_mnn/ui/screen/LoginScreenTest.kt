package com.quavetia.yolo_mnn.ui.screen

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.showInTheme
import com.quavetia.yolo_mnn.startBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    // The login coroutine resumes on the test's main thread, as on a device, so its state writes
    // never race the next test's composition.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: Backend
    private var home = false
    private var document: String? = null

    @Before
    fun setUp() {
        backend = startBackend(context)
        showInTheme { LoginScreen(onNavigateToHome = { home = true }, onNavigateToLegalDocument = { document = it }) }
    }

    /** A click animation still running at the end would keep the next test class from idling. */
    @After
    fun tearDown() {
        rule.waitForIdle()
        backend.stop()
    }

    private fun logIn(phone: String, password: String) {
        rule.onNodeWithText("手机号").performTextInput(phone)
        rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    @Test
    fun rightPasswordStoresTheTokenAndGoesHome() {
        logIn("13800000000", "secret")
        rule.waitUntil(10_000) { home }
        assertNotNull(AuthManager(context).getToken())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        logIn("13800000000", "wrong")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("手机号或密码错误").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(home)
        assertFalse(AuthManager(context).isLoggedIn())
    }

    @Test
    fun emptyPhoneIsRefusedBeforeAnyRequest() {
        logIn("", "secret")
        rule.onNodeWithText("请输入手机号").assertExists()
        // The button still reads 登录: no request is running (it would show progress).
        rule.onNodeWithText("登录").assertExists()
        assertFalse(home)
    }

    @Test
    fun linksOpenTheirDocuments() {
        rule.onNodeWithText("《用户协议》").performClick()
        assertEquals(DOCUMENT_USER_AGREEMENT, document)
        rule.onNodeWithText("《隐私政策》").performClick()
        assertEquals(DOCUMENT_PRIVACY_POLICY, document)
    }
}
