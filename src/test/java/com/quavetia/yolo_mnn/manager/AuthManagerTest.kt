/*
 * Runs AuthManager against a local backend that is started before each test and stopped after it,
 * covering a successful login, a rejected password and logout. Each login result is checked two
 * ways: through the values AuthManager stores locally, and by calling autoLogin, which only
 * succeeds if the backend accepts the stored token.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: Backend
    private lateinit var auth: AuthManager

    @Before
    fun setUp() {
        backend = startBackend(context)
        auth = AuthManager(context)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun loginStoresTokenAndUserButNoLicence() = runBlocking {
        // getOrThrow turns any login failure into a test failure carrying its exception.
        val data = auth.login("13800000000", "secret", deviceId = "device-1").getOrThrow()

        assertTrue(auth.isLoggedIn())
        assertEquals(data.token, auth.getToken())
        assertEquals("测试用户", auth.getUserInfo()!!.name)
        // The stand-in is also the licence server's stand-in: it issues no licence.
        assertEquals(LicenseCheckResult.NoLicense, LicenseManager(context).checkLicense())
        // The stored token is sent as Bearer and accepted.
        assertEquals(data.token, auth.autoLogin("device-1").getOrThrow().token)
    }

    @Test
    fun wrongPasswordFailsWithServerMessageAndStoresNothing() = runBlocking {
        val result = auth.login("13800000000", "wrong")

        // The failure carries the backend's own message text, and nothing is stored locally.
        assertEquals("手机号或密码错误", result.exceptionOrNull()!!.message)
        assertFalse(auth.isLoggedIn())
        assertNull(auth.getUserInfo())
    }

    @Test
    fun logoutClearsLocalDataAndTheServerForgetsTheToken() = runBlocking {
        val token = auth.login("13800000000", "secret").getOrThrow().token
        assertTrue(auth.logout().isSuccess)

        assertFalse(auth.isLoggedIn())
        assertNull(auth.getUserInfo())
        // The old token is put back by hand so autoLogin sends it; its failure shows the backend
        // itself no longer accepts that token after logout, beyond the local data being cleared.
        auth.saveToken(token)
        assertTrue(auth.autoLogin("device-1").isFailure)
    }
}
