/*
 * Caps content width per size class: compact screens get no limit, and larger classes are capped
 * at their own lower width bound.
 */
package com.quavetia.yolo_mnn.ui.responsive

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ResponsiveModifiers {
    @Composable
    fun maxContentWidth(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> Dp.Unspecified
            WindowSizeClass.MEDIUM -> 600.dp
            WindowSizeClass.EXPANDED -> 840.dp
        }
    }
    
}
