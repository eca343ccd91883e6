/*
 * Describes one bottom-bar tab: its route, label, and icons for selected and unselected states.
 */
package com.quavetia.yolo_mnn

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
