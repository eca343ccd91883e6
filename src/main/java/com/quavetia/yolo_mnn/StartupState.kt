/*
 * Startup phases: CHECKING until runStartupChecks writes READY, FORCE_UPDATE or EXPIRED.
 */
package com.quavetia.yolo_mnn

enum class StartupState {
    CHECKING,
    READY,
    FORCE_UPDATE,
    EXPIRED
}
