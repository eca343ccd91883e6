package com.quavetia.yolo_mnn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the backend stand-in on a free loopback port, then the real
 * MainActivity as its host starts it, with WorkManager's start-up provider created first. Leaves
 * target/start.png and prints the texts on the screen it reaches. Not a test: surefire runs it only
 * when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = startBackend(ApplicationProvider.getApplicationContext())
        println("后端替身: ${backend.baseUrl}")
        // Created before the activity, as its host would, so WorkManager is ready when
        // MainActivity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quavetia.yolo_mnn.androidx-startup")
        val activity = startActivity(MainActivity::class.java)
        // Both conditions are needed: a root must exist, and the startup text must be gone, so the
        // capture shows the screen that startup reached.
        rule.waitUntil(30_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() && !screenTexts().contains("正在启动...") }
        // Draining the main looper runs pending layout and drawing before the decor view is
        // captured.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // NATIVE graphics mode makes this draw real pixels; otherwise the PNG would be blank.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: ${png.absolutePath}")
        screenTexts().forEach { println(it) }
        backend.stop()
    }

    private fun screenTexts(): List<String> =
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}
