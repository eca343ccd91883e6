/*
 * Lists stored detection records from HistoryViewModel's historyState, switching between a
 * spinner, an error with retry, an empty prompt and a lazy list of rows. Deletion goes through two
 * screen-level states, recordToDelete and showDeleteDialog, which are handed to each row's content
 * and read back here to show a confirmation dialog. Confirming calls deleteRecord on the view
 * model and clears both states. HistoryListItem draws one row from a RecordWithCaptures and loads
 * its thumbnail off the main thread, and EmptyHistory reveals its icon with an animation once
 * started.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quavetia.yolo_mnn.dao.RecordWithCaptures
import com.quavetia.yolo_mnn.ui.theme.Success
import com.quavetia.yolo_mnn.viewmodel.HistoryState
import com.quavetia.yolo_mnn.viewmodel.HistoryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 历史记录列表页
 */
@Composable
fun HistoryListScreen(
    onRecordClick: (Long) -> Unit,
    onNavigateToDetection: () -> Unit
) {
    val application = LocalContext.current.applicationContext as Application
    val viewModel: HistoryViewModel = viewModel(factory = HistoryViewModel.Factory(application))
    // collectAsState recomposes on every new state, so a delete or refresh on the view model
    // redraws the list without any local copy of the records.
    val historyState by viewModel.historyState.collectAsState()
    // Kept as MutableState holders rather than delegated values, so the holders themselves can be
    // passed to every row.
    val recordToDelete = remember { mutableStateOf<RecordWithCaptures?>(null) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        when (val state = historyState) {
            is HistoryState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            is HistoryState.Error -> Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = state.message, color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(12.dp))
                // Retry only calls refresh; what shows next depends entirely on the state the view
                // model emits after that.
                Button(onClick = { viewModel.refresh() }) { Text("重试") }
            }
            is HistoryState.Loaded -> {
                val records = state.records
                // An empty Loaded list is shown as the empty prompt with a way to start detecting,
                // not as an empty scrolling list.
                if (records.isEmpty()) {
                    EmptyHistory(onNavigateToDetection, Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = records.size,
                            key = historyListItemKey(records),
                            contentType = historyListItemContentType(records)
                        ) { index ->
                            HistoryListItemContent(
                                scope = this,
                                index = index,
                                items = records,
                                onRecordClick = { onRecordClick(it.record.id) },
                                recordToDelete = recordToDelete,
                                showDeleteDialog = showDeleteDialog
                            )
                        }
                    }
                }
            }
        }
    }

    val target = recordToDelete.value
    // The dialog needs both a true showDeleteDialog and a non-null target, and nothing is shown if
    // either is missing; target is read once, so the dialog text and the delete use the same
    // record.
    if (showDeleteDialog.value && target != null) {
        // Clears both states together so a later open cannot reuse a stale record; used for
        // outside taps, for cancel and after confirming.
        val dismiss = {
            showDeleteDialog.value = false
            recordToDelete.value = null
        }
        // Confirming deletes target.record through the view model and then dismisses; this screen
        // offers no undo, which matches the dialog text.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("删除记录") },
            text = { Text("确定要删除 ${target.record.getFormattedTime()} 的检测记录吗？此操作无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRecord(target.record)
                    dismiss()
                }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
        )
    }
}

/**
 * 空状态：图标延迟淡入，按钮前往检测
 */
@Composable
private fun EmptyHistory(onNavigateToDetection: () -> Unit, modifier: Modifier) {
    // Starts false so AnimatedVisibility has a hidden state to animate from; if it started true,
    // the enter transition would not play.
    val iconVisible = remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once while EmptyHistory stays in composition and hands the state
    // holder to revealEmptyHistoryIcon, the only code here that can flip it.
    LaunchedEffect(Unit) { revealEmptyHistoryIcon(iconVisible) }
    Column(modifier = modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Fade and scale run together when iconVisible turns true.
        AnimatedVisibility(visible = iconVisible.value, enter = fadeIn() + scaleIn()) {
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("暂无检测记录", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onNavigateToDetection) { Text("开始检测") }
    }
}

/**
 * 历史记录列表项：缩略图、时间、图片数、检测总数、修正标记与删除按钮
 */
@Composable
internal fun HistoryListItem(
    record: RecordWithCaptures,
    onRecordClick: (RecordWithCaptures) -> Unit,
    onDeleteClick: (RecordWithCaptures) -> Unit,
    index: Int
) {
    // Keyed on thumbnailPath, so a row shown for another record reloads its image; loading runs on
    // IO, and while the value is null the placeholder icon is shown.
    val thumbnail by produceState<Bitmap?>(null, record.record.thumbnailPath) {
        value = withContext(Dispatchers.IO) { loadCompactOriginalPreview(record.record.thumbnailPath) }
    }
    Card(onClick = { onRecordClick(record) }, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A fixed 64dp rounded box holds either the cropped thumbnail or the placeholder, so
            // the thumbnail slot keeps its size either way.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                val bitmap = thumbnail
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(Icons.Filled.Image, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // weight(1f) lets the text take the width left over after the thumbnail and the delete
            // button.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "#${index + 1}  ${record.record.getFormattedTime()}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "${record.getCaptureCount()}张图片 · 检测${record.getTotalDetectionCount()}个",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Shows the record-level corrected count, not any per-capture correction.
                if (record.record.hasUserCorrection()) {
                    Text(
                        text = "已修正: ${record.record.userCorrectedCount}个",
                        style = MaterialTheme.typography.labelMedium,
                        color = Success
                    )
                }
            }
            // Delete only reports the record to onDeleteClick and stays separate from the card's
            // own click.
            IconButton(onClick = { onDeleteClick(record) }) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
