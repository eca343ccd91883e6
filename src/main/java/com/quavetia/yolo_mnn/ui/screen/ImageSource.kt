/*
 * Marks whether an image came from the camera or the gallery.
 */
package com.quavetia.yolo_mnn.ui.screen

enum class ImageSource { CAMERA, GALLERY }
