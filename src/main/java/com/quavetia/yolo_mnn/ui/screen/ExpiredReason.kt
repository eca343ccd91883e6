package com.quavetia.yolo_mnn.ui.screen

/**
 * Why the expired screen is shown; set from the licence check at start-up.
 */
enum class ExpiredReason {
    NO_LICENSE,
    EXPIRED,
    INVALID_SIGNATURE,
    /**
     * Shown when the device clock appears to have been changed.
     */
    TIME_MANIPULATED
}
