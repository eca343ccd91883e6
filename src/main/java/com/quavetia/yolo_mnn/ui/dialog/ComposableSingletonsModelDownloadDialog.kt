/*
 * Holds four composable lambdas, each placing a single Text inside a button's RowScope, built once
 * as object properties so every read returns the same lambda instance. Two labels are emphasized
 * with SemiBold and titleMedium, and two are plain Text that inherit the surrounding text style.
 */
package com.quavetia.yolo_mnn.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button contents used by the model download dialog.
internal object ComposableSingletonsModelDownloadDialog {
    /**
     * SemiBold titleMedium gives this label more weight than the plain later labels.
     */
    internal val goToSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u524d\u5f80\u8bbe\u7f6e",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Same escaped string as updateLaterButtonContent, but a separate lambda, so editing one label
     * leaves the other unchanged.
     */
    internal val settingsLaterButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u7a0d\u540e\u518d\u8bf4")
    }

    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7acb\u5373\u66f4\u65b0",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val updateLaterButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u7a0d\u540e\u518d\u8bf4")
    }
}
