/*
 * Enumerates the distinct states a screen page can display.
 */
package com.quavetia.yolo_mnn.ui.screen

enum class PageState {
    Idle,
    Loading,
    Success,
    Error,
    RecordsList     // Records list
}
