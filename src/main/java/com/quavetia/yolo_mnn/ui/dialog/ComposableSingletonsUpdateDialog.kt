/*
 * Holds composable lambdas for the update dialog: a ColumnScope body for the forced-update notice,
 * RowScope button labels and an icon lambda with no receiver. Each is created once as an object
 * property, so every read returns the same instance. The notice is padded 16.dp, centered and
 * colored onErrorContainer, the theme color meant for content on an errorContainer surface.
 */
package com.quavetia.yolo_mnn.ui.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared contents used by the update dialog.
internal object ComposableSingletonsUpdateDialog {
    // Card body shown for forced updates.
    internal val forcedUpdateNoticeContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "\u26a0\ufe0f \u6b64\u6b21\u4e3a\u5f3a\u5236\u66f4\u65b0\uff0c\u5fc5\u987b\u66f4\u65b0\u540e\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Same escaped text as updateNowButtonContent, but styled SemiBold titleMedium; keeping them
     * as separate lambdas lets the forced and optional buttons differ in weight.
     */
    internal val forcedUpdateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7acb\u5373\u66f4\u65b0",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * titleMedium without SemiBold, so this label reads lighter than forcedUpdateNowButtonContent.
     */
    internal val exitAppButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u9000\u51fa\u5e94\u7528",
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * No style arguments, so the text takes the ambient text style of whatever slot it is placed
     * in.
     */
    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u7acb\u5373\u66f4\u65b0")
    }

    /**
     * Its string matches the later labels in ComposableSingletonsModelDownloadDialog, yet it is
     * defined separately here.
     */
    internal val updateLaterButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u7a0d\u540e\u518d\u8bf4")
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services, and tint
     * overrides its color with the theme primary; having no receiver, it fits any plain composable
     * slot.
     */
    internal val updateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SystemUpdate,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
