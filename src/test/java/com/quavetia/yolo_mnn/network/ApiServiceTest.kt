/*
 * Tests ApiService's model-URL lookup and file download against a backend serving one 100000-byte
 * model. The first test downloads the file under the name the server returns and records every
 * progress callback. The second checks that an unknown model id fails both calls with the server's
 * message and leaves no file behind.
 */
package com.quavetia.yolo_mnn.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.startBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A non-constant pattern, so a truncated or reordered download fails the byte comparison.
     */
    private val bytes = ByteArray(100_000) { (it * 7).toByte() }
    private lateinit var backend: Backend
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        backend = startBackend(context, models = mapOf("m.mnn" to bytes))
        api = ApiService(context)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun downloadsTheFileTheServerNamesWithProgressTo100() = runBlocking {
        val info = api.getModelDownloadUrl(1).getOrThrow()
        val target = File(context.filesDir, info.filename)
        val progress = mutableListOf<Int>()

        api.downloadFile(info.downloadUrl, target) { progress += it }.getOrThrow()

        assertArrayEquals(bytes, target.readBytes())
        // Progress must end at 100 and must never go down between callbacks.
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        assertFalse(info.isEncrypted)
    }

    @Test
    fun unknownModelFailsWithServerMessageAndLeavesNoFile() = runBlocking {
        assertEquals("模型不存在: 9", api.getModelDownloadUrl(9).exceptionOrNull()!!.message)
        val target = File(context.filesDir, "x.mnn")

        // The download is aimed straight at the file URL of model 9, so the failure message must
        // come from the download response itself.
        assertEquals("模型不存在: 9", api.downloadFile("${backend.baseUrl}models/9/file", target) {}.exceptionOrNull()!!.message)
        // Filters on the prefix, so any partial or temporary file named after x.mnn also counts as
        // left over.
        assertEquals(emptyList<String>(), context.filesDir.list()!!.filter { it.startsWith("x.mnn") })
    }
}
