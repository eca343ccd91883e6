/*
 * Tests ModelCheckManager.checkModelVersion against a backend serving two models, v1.mnn of 100
 * bytes and v2.mnn of 300 bytes. The installed model is set through ModelManager before each
 * check. The result depends on which model is current (none, the older one or the newer one) and
 * on whether the backend is running.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavetia.yolo_mnn.Backend
import com.quavetia.yolo_mnn.startBackend
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelCheckManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Bytes 0 through 299 in order, wrapping as signed bytes; the reported size and MD5 must match
     * this content.
     */
    private val newer = ByteArray(300) { it.toByte() }
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startBackend(context, models = mapOf("v1.mnn" to ByteArray(100), "v2.mnn" to newer))
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Each call builds a new ModelCheckManager, so it reads the current model just set through
     * ModelManager.
     */
    private fun check() = runBlocking { ModelCheckManager(context).checkModelVersion() }

    @Test
    fun noModelInstalled() = assertEquals(ModelCheckResult.NoModel, check())

    @Test
    fun newerOnServerThenSameAsServer() {
        ModelManager(context).setCurrentModel(1, "v1.mnn")
        // With v1 current, the server's v2 is reported as new, and its id, filename and size come
        // back as 2, v2.mnn and 300.
        val info = (check() as ModelCheckResult.NewVersionAvailable).modelInfo
        assertEquals(listOf(2L, "v2.mnn", 300L), listOf(info.id, info.filename, info.fileSize))
        // The expected hash is the MD5 of the file as 32 lowercase hex digits, zero-padded by
        // %032x.
        assertEquals("%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(newer))), info.md5Hash)

        ModelManager(context).setCurrentModel(2, "v2.mnn")
        assertEquals(ModelCheckResult.UpToDate, check())
    }

    @Test
    fun serverDownIsCheckFailed() {
        ModelManager(context).setCurrentModel(1, "v1.mnn")
        backend.stop()
        assertEquals(ModelCheckResult.CheckFailed, check())
    }
}
