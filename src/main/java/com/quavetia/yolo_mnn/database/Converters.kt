package com.quavetia.yolo_mnn.database

/**
 * Type converters for Room
 */
class Converters {
}
