/*
 * Supplies per-size-class dimensions and font sizes. Every function reads the window size class on
 * its own, so each value follows the current screen width and grows step by step from COMPACT to
 * EXPANDED.
 */
package com.quavetia.yolo_mnn.ui.responsive

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ResponsiveSizes {
    @Composable
    fun contentPadding(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 16.dp
            WindowSizeClass.MEDIUM -> 24.dp
            WindowSizeClass.EXPANDED -> 32.dp
        }
    }
    
    @Composable
    fun cardSpacing(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 12.dp
            WindowSizeClass.MEDIUM -> 16.dp
            WindowSizeClass.EXPANDED -> 20.dp
        }
    }
    
    @Composable
    fun listItemHeight(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 72.dp
            WindowSizeClass.MEDIUM -> 80.dp
            WindowSizeClass.EXPANDED -> 88.dp
        }
    }
    
    @Composable
    fun thumbnailSize(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 64.dp
            WindowSizeClass.MEDIUM -> 72.dp
            WindowSizeClass.EXPANDED -> 80.dp
        }
    }
    
    @Composable
    fun iconSize(): androidx.compose.ui.unit.Dp {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 24.dp
            WindowSizeClass.MEDIUM -> 28.dp
            WindowSizeClass.EXPANDED -> 32.dp
        }
    }
    
    @Composable
    fun buttonHeight(): androidx.compose.ui.unit.Dp {
        // Starts at 48 dp on compact screens, and each larger class adds 4 dp.
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 48.dp
            WindowSizeClass.MEDIUM -> 52.dp
            WindowSizeClass.EXPANDED -> 56.dp
        }
    }
    
    @Composable
    fun titleFontSize(): androidx.compose.ui.unit.TextUnit {
        // Titles step by 2 sp while body and small text step by 1 sp, so title stays larger than
        // body, and body larger than small, in every class.
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 18.sp
            WindowSizeClass.MEDIUM -> 20.sp
            WindowSizeClass.EXPANDED -> 22.sp
        }
    }
    
    @Composable
    fun bodyFontSize(): androidx.compose.ui.unit.TextUnit {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 14.sp
            WindowSizeClass.MEDIUM -> 15.sp
            WindowSizeClass.EXPANDED -> 16.sp
        }
    }
    
    @Composable
    fun smallFontSize(): androidx.compose.ui.unit.TextUnit {
        return when (rememberWindowSizeClass()) {
            WindowSizeClass.COMPACT -> 12.sp
            WindowSizeClass.MEDIUM -> 13.sp
            WindowSizeClass.EXPANDED -> 14.sp
        }
    }
}
