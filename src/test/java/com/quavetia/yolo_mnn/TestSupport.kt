package com.quavetia.yolo_mnn

import com.quavetia.yolo_mnn.database.DetectionDatabase

/**
 * DetectionDatabase keeps one instance per process, and Robolectric keeps statics between tests
 * while each test gets a fresh data folder: close and forget it so each test opens its own.
 */
fun resetDatabase() {
    val field = DetectionDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as DetectionDatabase?)?.close()
    field.set(null, null)
}
