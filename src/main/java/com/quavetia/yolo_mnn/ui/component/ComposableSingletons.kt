/*
 * Builds each reusable piece of UI content for the fullscreen image viewer once, as a property, so
 * callers can pass the same lambda instance on every recomposition. These pieces are icons, text
 * labels, button interiors, a dialog title and an edit-mode banner. Entries without a receiver are
 * wrapped by composableLambdaInstance with a fixed key and tracked = false. Entries with a
 * RowScope or AnimatedVisibilityScope receiver are plain composable lambdas. The theme colors
 * Error, Warning and Success tint the retake, correction and count-step controls, and only the
 * banner entry draws another entry, editModeHintContent, as its Surface content.
 */
package com.quavetia.yolo_mnn.ui.component

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quavetia.yolo_mnn.ui.theme.Error
import com.quavetia.yolo_mnn.ui.theme.Success
import com.quavetia.yolo_mnn.ui.theme.Warning

/**
 * No `key` appears twice in this object. Keep them unique when adding or copying an entry, because
 * the key identifies that lambda's group in the composition. The lambdas with a receiver (RowScope,
 * AnimatedVisibilityScope) are plain composable lambdas without a key: a composableLambdaInstance
 * reports arity 2 to Kotlin's cast to a three-argument function type, so wrapped they fail when called.
 */
object ComposableSingletons {
    /**
     * Singleton composable lambdas used by FullscreenImageViewer.
     */
    object FullscreenImageViewerKt {
        // Edit mode hint row
        internal val editModeHintContent: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -981820487,
                tracked = false,
                block = @Composable { ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) { ->
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                        // The 8.dp gap separates the 18.dp edit icon from the hint text, and
                        // Arrangement.Center keeps the icon and text together as one centered
                        // group across the full-width row.
                        Spacer(modifier = Modifier.width(8.dp))
                        // The hint names edit mode, pinch zoom, tapping a box to delete and
                        // tapping empty space to add. The text is white because
                        // editModeBannerContent draws this row on a 90%-opaque blue surface, so
                        // any color change must keep contrast with that background.
                        Text(
                            text = "编辑模式 · 双指缩放 · 单击框删除，空白处添加",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            ) as (@Composable () -> Unit)

        /**
         * The close icon is 24.dp, larger than the 20.dp zoom icons. Its contentDescription is the
         * only label a screen reader gets, because no visible text accompanies it.
         */
        internal val closeIcon: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -929517710,
                tracked = false,
                block = @Composable { ->
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
            ) as (@Composable () -> Unit)

        /**
         * Zoom-out uses the Outlined Remove vector while zoom-in uses the filled Add vector. Both
         * are 20.dp and white, so they read as one pair of controls.
         */
        internal val zoomOutIcon: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -165088580,
                tracked = false,
                block = @Composable { ->
                    Icon(
                        imageVector = Icons.Outlined.Remove,
                        contentDescription = "缩小",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
            ) as (@Composable () -> Unit)

        /**
         * When copying an entry such as zoomOutIcon to make a new one, change the key as well as
         * the vector. Reusing -165088580 would give two lambdas the same group identity.
         */
        internal val zoomInIcon: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -1944175195,
                tracked = false,
                block = @Composable { ->
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "放大",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
            ) as (@Composable () -> Unit)

        /**
         * Receives RowScope so it can fill a Row-based content slot such as a Material3 Button's
         * content. The icon and label both take the theme Error color to mark retaking as a
         * discarding action.
         */
        internal val retakeButtonContent: @Composable (RowScope.() -> Unit) =
                @Composable fun RowScope.() {
                    // contentDescription is null because the neighbouring "重拍" text already labels
                    // the button. A description here would be announced a second time.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Error
                    )
                    // The 4.dp gap between the 16.dp icon and the 13.sp label matches
                    // correctButtonContent, so the two buttons have identical proportions.
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "重拍",
                        color = Error,
                        fontSize = 13.sp
                    )
                }

        /**
         * Same layout as retakeButtonContent, with the Edit vector and the Warning color instead
         * of Refresh and Error.
         */
        internal val correctButtonContent: @Composable (RowScope.() -> Unit) =
                @Composable fun RowScope.() {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Warning
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "修正",
                        color = Warning,
                        fontSize = 13.sp
                    )
                }

        /**
         * No tint or text color is set, so the icon and label take the content color that the
         * enclosing button provides. This lets the button's own color scheme style the confirm
         * action.
         */
        internal val confirmButtonContent: @Composable (RowScope.() -> Unit) =
                @Composable fun RowScope.() {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    // Uses a 6.dp gap, an 18.dp icon and 14.sp text, each slightly larger than in
                    // the retake and correct buttons, to set the confirm button apart.
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "确认无误",
                        fontSize = 14.sp
                    )
                }

        /**
         * The dialog title repeats the Warning-tinted Edit icon used by correctButtonContent,
         * visually linking the correction dialog to the button that opens it.
         */
        internal val correctionDialogTitle: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = 1571638301,
                tracked = false,
                block = @Composable { ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) { ->
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Warning
                        )
                        // The 8.dp spacer matches the icon-to-text gap in editModeHintContent.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("修正数量")
                    }
                }
            ) as (@Composable () -> Unit)

        /**
         * A plain Text with no styling, so the enclosing text field's label typography and colors
         * apply to it.
         */
        internal val countFieldLabel: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -237592596,
                tracked = false,
                block = @Composable { ->
                    Text("数量")
                }
            ) as (@Composable () -> Unit)

        /**
         * Icon-only control at 32.dp, tinted Error. It pairs with increaseIcon, which is tinted
         * Success. The contentDescription "减少" is what accessibility services read for it.
         */
        internal val decreaseIcon: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = -959317787,
                tracked = false,
                block = @Composable { ->
                    Icon(
                        imageVector = Icons.Default.RemoveCircle,
                        contentDescription = "减少",
                        modifier = Modifier.size(32.dp),
                        tint = Error
                    )
                }
            ) as (@Composable () -> Unit)

        /**
         * Same size as decreaseIcon, so the minus and plus buttons around the count field stay
         * symmetric.
         */
        internal val increaseIcon: @Composable (() -> Unit) =
            composableLambdaInstance(
                key = 1515787150,
                tracked = false,
                block = @Composable { ->
                    Icon(
                        imageVector = Icons.Default.AddCircle,
                        contentDescription = "增加",
                        modifier = Modifier.size(32.dp),
                        tint = Success
                    )
                }
            ) as (@Composable () -> Unit)

        /**
         * Text only, with no icon or spacer, so the dialog's confirm button shows just its label
         * in the button's own colors.
         */
        internal val confirmCorrectionButtonContent: @Composable (RowScope.() -> Unit) =
                @Composable fun RowScope.() {
                    Text("确认修正")
                }

        /**
         * Like confirmCorrectionButtonContent, it ignores its RowScope receiver and emits only one
         * Text.
         */
        internal val cancelButtonContent: @Composable (RowScope.() -> Unit) =
                @Composable fun RowScope.() {
                    Text("取消")
                }

        // Banner shown while edit mode is visible
        internal val editModeBannerContent: @Composable (AnimatedVisibilityScope.() -> Unit) =
                @Composable fun AnimatedVisibilityScope.() {
                    // This reads editModeHintContent during object initialization, so that
                    // property must stay declared above this one; if it were moved below, it would
                    // still be null when this initializer runs.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(
                            bottomStart = 12.dp,
                            bottomEnd = 12.dp
                        ),
                        color = Color(0xFF2196F3).copy(alpha = 0.9f),
                        content = editModeHintContent
                    )
                }
    }
}
