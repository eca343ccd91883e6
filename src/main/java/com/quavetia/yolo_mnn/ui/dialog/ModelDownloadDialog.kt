/*
 * Asks the user whether to go to settings to download a newly published model, naming the model
 * and its version. The caller decides what each choice does through onGoToDownload and onDismiss.
 */
package com.quavetia.yolo_mnn.ui.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.quavetia.yolo_mnn.network.models.ModelInfo

/**
 * 新模型提示对话框：前往设置页下载，或稍后再说
 */
@Composable
fun ModelUpdateDialog(
    newModelInfo: ModelInfo,
    onDismiss: () -> Unit,
    onGoToDownload: () -> Unit
) {
    // A back press or a tap outside the dialog calls the same onDismiss as the later button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "发现新模型", fontWeight = FontWeight.Bold) },
        text = { Text(text = "新模型「${newModelInfo.name}」（版本 ${newModelInfo.version}）已发布，可前往设置页下载使用。") },
        confirmButton = {
            Button(onClick = onGoToDownload, content = ComposableSingletonsModelDownloadDialog.goToSettingsButtonContent)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsModelDownloadDialog.settingsLaterButtonContent)
        }
    )
}
