/*
 * Maps the current screen width to one of three size classes and derives column counts and boolean
 * checks from that class, so every helper here must run inside composable code.
 */
package com.quavetia.yolo_mnn.ui.responsive

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
fun rememberWindowSizeClass(): WindowSizeClass {
    // Reading the configuration here lets callers recompose when it changes, for example after
    // rotation.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.dp
    
    // Upper bounds are exclusive: a width of 599 dp is COMPACT, exactly 600 dp is MEDIUM, and 840
    // dp or more is EXPANDED.
    return when {
        screenWidthDp < 600.dp -> WindowSizeClass.COMPACT
        screenWidthDp < 840.dp -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.EXPANDED
    }
}

@Composable
fun rememberGridColumns(): Int {
    return when (rememberWindowSizeClass()) {
        WindowSizeClass.COMPACT -> 1
        WindowSizeClass.MEDIUM -> 2
        WindowSizeClass.EXPANDED -> 3
    }
}

@Composable
fun isTablet(): Boolean {
    return rememberWindowSizeClass() != WindowSizeClass.COMPACT
}

@Composable
fun isCompact(): Boolean {
    return rememberWindowSizeClass() == WindowSizeClass.COMPACT
}

@Composable
fun isExpanded(): Boolean {
    return rememberWindowSizeClass() == WindowSizeClass.EXPANDED
}
