/*
 * Logs out through the auth manager, then runs the callback.
 */
package com.quavetia.yolo_mnn.ui.screen

import com.quavetia.yolo_mnn.manager.AuthManager

internal suspend fun performLogout(
    authManager: AuthManager,
    onLogout: () -> Unit
) {
    authManager.logout()
    onLogout()
}
