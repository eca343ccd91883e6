/*
 * Robolectric tests that run the app against a local test backend started in a child process.
 * setUp clears the database singleton, starts a new backend for each test and writes a
 * forced-update version.json, and tearDown stops that backend. One test calls runStartupChecks
 * directly for three login and server states and reads the outcome from the Checks state holders.
 * The other two start the real MainActivity: one walks from login through the tabs into settings,
 * the other presses back on the login screen.
 */
package com.quavetia.yolo_mnn

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.LicenseManager
import com.quavetia.yolo_mnn.manager.ModelCheckManager
import com.quavetia.yolo_mnn.manager.VersionCheckManager
import com.quavetia.yolo_mnn.network.models.AppVersionInfo
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.ui.screen.ExpiredReason
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule does not launch anything; activities come from startActivity, and the rule is
     * only used to find nodes and wait.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: Backend
    /**
     * lazy creates the AuthManager on first use inside a test, after setUp has run.
     */
    private val auth by lazy { AuthManager(context) }

    @Before
    fun setUp() {
        // The database is reset before the backend starts, so this test does not reuse a database
        // left open by an earlier one.
        resetDatabase()
        backend = startBackend(context)
        // The server says version 2 is a forced update (the manifest's versionCode is 1).
        File(backend.dataDir, "version.json").writeText(
            """{"version_name":"2.0","version_code":2,"download_url":"${backend.baseUrl}app.apk","changelog":"必须更新","is_force_update":true,"min_supported_version":0}"""
        )
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The holders runStartupChecks writes its results into. Each starts at the value the app would
     * begin with, such as CHECKING.
     */
    private class Checks(loggedIn: Boolean) {
        val isLoggedIn = mutableStateOf(loggedIn)
        val forceUpdateInfo = mutableStateOf<AppVersionInfo?>(null)
        val startupState = mutableStateOf(StartupState.CHECKING)
        val optionalUpdateInfo = mutableStateOf<AppVersionInfo?>(null)
        val expiredReason = mutableStateOf(ExpiredReason.NO_LICENSE)
        val expiredAt = mutableStateOf<Long?>(null)
        val newModelInfo = mutableStateOf<ModelInfo?>(null)
    }

    /**
     * runBlocking waits for the suspending checks, then the filled Checks object is returned for
     * assertions.
     */
    private fun runChecks(loggedIn: Boolean) = Checks(loggedIn).also {
        runBlocking {
            runStartupChecks(VersionCheckManager(context), LicenseManager(context), auth, ModelCheckManager(context),
                it.isLoggedIn, it.forceUpdateInfo, it.startupState, it.optionalUpdateInfo, it.expiredReason,
                it.expiredAt, it.newModelInfo)
        }
    }

    @Test
    fun startupChecksFollowLoginVersionAndLicence() {
        // Logged out: ready at once; the forced version on the server was never asked for.
        val loggedOut = runChecks(loggedIn = false)
        assertEquals(StartupState.READY, loggedOut.startupState.value)
        assertNull(loggedOut.forceUpdateInfo.value)

        // Stored token and a forced version: FORCE_UPDATE, and no licence check cleared the login.
        runBlocking { auth.login("13800000000", "secret").getOrThrow() }
        val forced = runChecks(loggedIn = true)
        assertEquals(StartupState.FORCE_UPDATE, forced.startupState.value)
        assertEquals("2.0", forced.forceUpdateInfo.value!!.versionName)
        assertTrue(auth.isLoggedIn())

        // Stored token, up-to-date version, no licence: auth cleared, READY, logged out.
        File(backend.dataDir, "version.json").delete()
        val noLicence = runChecks(loggedIn = true)
        assertEquals(StartupState.READY, noLicence.startupState.value)
        assertFalse(noLicence.isLoggedIn.value)
        assertFalse(auth.isLoggedIn())
    }

    /**
     * The androidx.startup provider is set up before the activity, as on a real launch. Its return
     * value is ignored, and the started activity is returned.
     */
    private fun launch() = Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quavetia.yolo_mnn.androidx-startup")
        .let { startActivity(MainActivity::class.java) }

    /**
     * Requiring Role.Tab as well as the text keeps the tab apart from other nodes showing the same
     * label.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun loginReachesMainScreenWhoseTabsAndSettingsOpen() {
        launch()
        // The login label appears once the startup checks let a logged-out user through, which can
        // take a while under Robolectric.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("登录")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction() and hasText("手机号")).performTextInput("13800000000")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret")
        // hasClickAction picks the login button itself, not another node with the same text.
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("开始检测")).fetchSemanticsNodes().isNotEmpty() }
        // After login, the history tab is the one selected.
        rule.onNode(tab("历史记录")).assertIsSelected()

        rule.onNode(tab("开始检测")).performClick()
        rule.waitForIdle()
        rule.onNode(tab("开始检测")).assertIsSelected()
        // One top bar: the detection screen shows its content under MainApp's bar.
        rule.onNodeWithContentDescription("返回").assertExists()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("设置")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").assertExists()
        // The model list's refresh ends before the backend stops, or it fails with a toast.
        val loading = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
        // An indeterminate progress indicator is the model-list spinner, so an empty match means
        // the refresh has finished.
        rule.waitUntil(10_000) { rule.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun backOnTheLoginScreenFinishesTheActivity() {
        val activity = launch()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("登录")).fetchSemanticsNodes().isNotEmpty() }
        // On the login screen, back finishes the activity instead of navigating anywhere.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
