/*
 * Builds the two app-update prompts from an AppVersionInfo. The forced prompt can be left only
 * through its buttons, while the optional one can be dismissed. Both use VersionDetails for the
 * body and openDownloadUrl to hand the download URL to another app through an ACTION_VIEW intent.
 * The optional dialog then reports the choice through onUpdate.
 */
package com.quavetia.yolo_mnn.ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.quavetia.yolo_mnn.network.models.AppVersionInfo

/**
 * 强制更新对话框：返回键和点击外部都不能关闭，只能立即更新或退出应用
 */
@Composable
fun ForceUpdateDialog(
    versionInfo: AppVersionInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The empty dismiss handler works together with the two false properties below, so the exit
    // button's onDismiss is the only way out.
    AlertDialog(
        onDismissRequest = { },
        icon = ComposableSingletonsUpdateDialog.updateIcon,
        title = { Text(text = "发现新版本", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                VersionDetails(versionInfo)
                Spacer(modifier = Modifier.height(12.dp))
                // The error-container colour sets the forced-update notice apart from the version
                // details above it.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    content = ComposableSingletonsUpdateDialog.forcedUpdateNoticeContent
                )
            }
        },
        // The dialog stays open after the download is started; the app is usable only once updated.
        confirmButton = {
            Button(
                onClick = { openDownloadUrl(context, versionInfo.downloadUrl) },
                content = ComposableSingletonsUpdateDialog.forcedUpdateNowButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUpdateDialog.exitAppButtonContent)
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

/**
 * 可选更新对话框：立即更新打开下载地址，稍后再说关闭对话框
 */
@Composable
fun OptionalUpdateDialog(
    versionInfo: AppVersionInfo,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit
) {
    val context = LocalContext.current
    // Unlike the forced dialog, a back press or an outside tap here calls onDismiss, just like the
    // later button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsUpdateDialog.updateIcon,
        title = { Text(text = "发现新版本", fontWeight = FontWeight.Bold) },
        text = { Column { VersionDetails(versionInfo) } },
        confirmButton = {
            Button(
                onClick = {
                    openDownloadUrl(context, versionInfo.downloadUrl)
                    onUpdate()
                },
                content = ComposableSingletonsUpdateDialog.updateNowButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUpdateDialog.updateLaterButtonContent)
        }
    )
}

/**
 * 版本号、安装包大小（已知时）和更新内容
 */
@Composable
private fun VersionDetails(versionInfo: AppVersionInfo) {
    Text(text = "最新版本：${versionInfo.versionName}", style = MaterialTheme.typography.bodyLarge)
    // The size is shown only when known. The byte count is divided twice by 1024, so 15728640
    // appears as 15.0 MB. format uses the default locale, so the decimal separator can vary.
    versionInfo.fileSize?.let {
        Text(
            text = "安装包大小：%.1f MB".format(it / 1024.0 / 1024.0),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // Null and whitespace-only changelogs are both skipped. The isNullOrBlank check also lets the
    // changelog be passed below as a non-null String.
    if (!versionInfo.changelog.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "更新内容：", style = MaterialTheme.typography.titleSmall)
        Text(text = versionInfo.changelog, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 用浏览器等打开新版本的下载地址
 */
private fun openDownloadUrl(context: Context, url: String) {
    // Uri.parse does not validate the URL. The system chooses the handling app from the URI's
    // scheme.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
