package com.quavetia.yolo_mnn

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.network.ApiClient
import com.quavetia.yolo_mnn.ui.theme.YolomnnTheme
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * DetectionDatabase keeps one instance per process, and Robolectric keeps statics between tests
 * while each test gets a fresh data folder: close and forget it so each test opens its own.
 */
fun resetDatabase() {
    // The field is found by its name, INSTANCE, so renaming it in DetectionDatabase breaks every
    // test.
    val field = DetectionDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as DetectionDatabase?)?.close()
    field.set(null, null)
}

/** Activities started by the tests; Robolectric keeps them (and their compositions) alive. */
private val started = mutableListOf<ActivityController<*>>()

/**
 * Starts [type] as its host would, after destroying the activities earlier tests started, so no
 * finished test's composition keeps the next test's Compose from getting idle.
 */
fun <T : Activity> startActivity(type: Class<T>): T {
    // runCatching skips activities that were already finished or destroyed; the list is cleared
    // either way.
    started.onEach { runCatching { it.pause().stop().destroy() } }.clear()
    return Robolectric.buildActivity(type).setup().also { started += it }.get()
}

/**
 * Composes [content] in the app theme on a plain activity (use with createEmptyComposeRule()).
 */
fun showInTheme(content: @Composable () -> Unit): ComponentActivity =
    startActivity(ComponentActivity::class.java).also { it.setContent { YolomnnTheme(content) } }

/**
 * The backend stand-in (stubs/backend/BackendStub.java) running as a child process. [dataDir] is its
 * data folder: write version.json or models/<file> there, read what it received from uploads/.
 * [stop] ends it and removes the folder; the app keeps pointing at the dead port (server down).
 */
class Backend(val dataDir: File, val baseUrl: String, private val process: Process) {
    fun stop() {
        process.destroy()
        // Waiting for exit makes sure the child no longer writes into the folder that is deleted
        // next.
        process.waitFor()
        dataDir.deleteRecursively()
    }
}

/** ApiClient logs every request and body at INFO; kept here so the quieter level sticks. */
private val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { level = Level.WARNING }

/**
 * Starts the stand-in on a free loopback port with the account [user] ("phone:password:name") and
 * the model files [models] (file name to bytes), waits until it answers, and points the app at it
 * with ApiClient.setBaseUrl after clearing ApiClient's cached token and client.
 */
fun startBackend(
    context: Context,
    user: String = "13800000000:secret:测试用户",
    models: Map<String, ByteArray> = emptyMap()
): Backend {
    val dataDir = Files.createTempDirectory("backend").toFile()
    File(dataDir, "models").mkdirs()
    models.forEach { (name, bytes) -> File(dataDir, "models/$name").writeBytes(bytes) }
    val loopback = InetAddress.getLoopbackAddress()
    // Port 0 asks the system for a free port; the socket is closed so the child can bind it.
    val port = ServerSocket(0, 1, loopback).use { it.localPort }
    val log = File(dataDir, "stub.log")
    val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/BackendStub.java",
        "--port", "$port", "--data", dataDir.path, "--user", user
    ).redirectErrorStream(true).redirectOutput(log).apply { environment()["LC_ALL"] = "C.UTF-8" }.start()
    // Kills the child if the JVM exits without stop being called.
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms until a connection succeeds; it fails with the stub's log if the child
    // dies or 60 seconds pass.
    while (runCatching { Socket(loopback, port).close() }.isFailure) {
        check(process.isAlive && System.currentTimeMillis() < deadline) { "backend stand-in did not start: ${log.readText()}" }
        Thread.sleep(100)
    }
    val baseUrl = "http://127.0.0.1:$port/api/"
    // Reset first, so a token or client cached against an earlier test's port is not reused.
    ApiClient.reset()
    ApiClient.setBaseUrl(context, baseUrl)
    return Backend(dataDir, baseUrl, process)
}
