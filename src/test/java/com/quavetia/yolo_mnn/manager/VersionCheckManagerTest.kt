/*
 * Drives VersionCheckManager.checkVersion from a version.json written into the backend's data
 * folder before each call. Each result branch therefore follows from the version code, the force
 * flag and the minimum supported version given to checkWith, compared against the installed
 * version code.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.startBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionCheckManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startBackend(context)
    }

    @After
    fun tearDown() = backend.stop()

    /** The manifest's versionCode is 1. */
    private fun checkWith(code: Int, force: Boolean = false, minSupported: Int = 0): VersionCheckResult {
        // Rewritten on every call, so each checkWith replaces the previous file; download_url
        // points at the backend's own base URL.
        File(backend.dataDir, "version.json").writeText(
            """{"version_name":"1.$code","version_code":$code,"download_url":"${backend.baseUrl}app.apk",
               "changelog":"修复问题","is_force_update":$force,"min_supported_version":$minSupported,"file_size":null}"""
        )
        return runBlocking { VersionCheckManager(context).checkVersion() }
    }

    @Test
    fun eachBranchFollowsTheServersVersionFile() {
        // Worked cases against installed code 1. Code 1 is UpToDate even with force on and a
        // minimum of 5. Code 2 with minimum 1 is optional. Code 2 with force on is forced. Code 3
        // with minimum 2 is forced because 1 is below the minimum.
        assertEquals(VersionCheckResult.UpToDate, checkWith(1, force = true, minSupported = 5))
        assertEquals(VersionCheckResult.OptionalUpdate::class, checkWith(2, minSupported = 1)::class)
        val forced = checkWith(2, force = true)
        assertEquals("1.2", (forced as VersionCheckResult.ForceUpdate).info.versionName)
        assertEquals(VersionCheckResult.ForceUpdate::class, checkWith(3, minSupported = 2)::class)
    }

    @Test
    fun serverDownIsCheckFailed() {
        // With the backend stopped, the request fails and checkVersion returns CheckFailed instead
        // of throwing.
        backend.stop()
        assertEquals(VersionCheckResult.CheckFailed, runBlocking { VersionCheckManager(context).checkVersion() })
    }
}
