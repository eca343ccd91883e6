/*
 * Starts ModelDownloadService through Robolectric with a modelId extra and observes its companion
 * flows: the result flow for success or failure, the progress flow, and ModelManager's
 * model-changed signal. A successful download must land under yolomnn_models and become the
 * current model. An unknown id must report the server's message and leave the current model id at
 * 0.
 */
package com.quavetia.yolo_mnn.service

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.startBackend
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelDownloadServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val model = ByteArray(50_000) { it.toByte() }
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startBackend(context, models = mapOf("a.mnn" to ByteArray(10), "b.mnn" to model))
    }

    @After
    fun tearDown() = backend.stop()

    /** Starts the service the way ModelManager.startDownloadService's intent does and waits for its result. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun download(modelId: Long): ModelDownloadService.Companion.DownloadResult {
        // Collection starts before the service does: UNDISPATCHED runs the coroutine on this
        // thread up to its first suspension, so a result emitted during startCommand is not
        // missed.
        val result = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            ModelDownloadService.downloadResult.first()
        }
        val intent = Intent(context, ModelDownloadService::class.java).putExtra("modelId", modelId)
        // create followed by startCommand runs the service's lifecycle as a real start would, with
        // start id 1.
        Robolectric.buildService(ModelDownloadService::class.java, intent).create().startCommand(0, 1)
        // Fails after 30 seconds instead of hanging if no result is ever emitted.
        return runBlocking { withTimeout(30_000) { result.await() } }
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test
    fun downloadsAndSetsCurrentModel() {
        // Subscribed before the download starts, for the same reason as in download.
        val changed = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            ModelManager.modelChanged.first()
        }
        val progress = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            // Collects progress values until one reaches 100. takeWhile ends the flow at that
            // value, so this async only completes if 100 is emitted.
            ModelDownloadService.downloadProgress.takeWhile { it?.progress != 100 }.toList()
        }
        assertEquals(ModelDownloadService.Companion.DownloadResult(2, true), download(2))
        assertArrayEquals(model, File(context.filesDir, "yolomnn_models/b.mnn").readBytes())
        assertEquals(2L, ModelManager(context).getCurrentModelId())
        assertEquals(File(context.filesDir, "yolomnn_models/b.mnn").path, ModelManager(context).getCurrentModelPath())
        // Awaiting both observers shows that the change signal was sent and that progress reached
        // 100.
        runBlocking { withTimeout(5_000) { changed.await(); progress.await() } }
    }

    @Test
    fun unknownIdFailsAndSetsNoModel() {
        val result = download(9)
        assertFalse(result.success)
        assertEquals("模型不存在: 9", result.errorMessage)
        // The failed download leaves no current model, which reads back as id 0.
        assertEquals(0L, ModelManager(context).getCurrentModelId())
    }
}
