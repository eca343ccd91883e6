package com.quavetia.yolo_mnn

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.ui.theme.YolomnnTheme
import org.robolectric.Robolectric

/**
 * DetectionDatabase keeps one instance per process, and Robolectric keeps statics between tests
 * while each test gets a fresh data folder: close and forget it so each test opens its own.
 */
fun resetDatabase() {
    val field = DetectionDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as DetectionDatabase?)?.close()
    field.set(null, null)
}

/**
 * Composes [content] in the app theme on a plain activity (use with createEmptyComposeRule()).
 */
fun showInTheme(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        .also { it.setContent { YolomnnTheme(content) } }
