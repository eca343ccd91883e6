/*
 * Shows one stored detection record: it loads the record with its captures through
 * HistoryViewModel, lets the user pick a capture from a tag row, draws that capture's image with
 * its detection boxes, and lists counts, thresholds and time. The selected index drives everything
 * below it, choosing the capture, its detections, the image path and the thresholds, and the
 * screen falls back to the record's own fields when there is no capture. Tapping the image opens a
 * full-screen viewer on a separately loaded original image. Edits made there are written to the
 * capture, marked for re-upload, and the record is re-read by bumping reloadKey.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quavetia.yolo_mnn.dao.RecordWithCaptures
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.sync.TrainingSampleManager
import com.quavetia.yolo_mnn.ui.component.FullscreenImageViewer
import com.quavetia.yolo_mnn.ui.component.drawBitmapWithBoxes
import com.quavetia.yolo_mnn.viewmodel.HistoryViewModel
import com.quavetia.yolomnn.detector.model.Detection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 检测详情页：图片标签、所选图片及检测框、数量、阈值与时间；点击图片进入全屏查看与编辑
 */
@Composable
fun HistoryDetailScreen(
    recordId: Long,
    onBack: () -> Unit,
    onNavigateToCorrection: (Long, Int, Int) -> Unit
) {
    val context = LocalContext.current
    val viewModel: HistoryViewModel = viewModel(factory = HistoryViewModel.Factory(context.applicationContext as Application))
    val dao = remember { DetectionDatabase.getDatabase(context).detectionDao() }
    val scope = rememberCoroutineScope()
    var details by remember { mutableStateOf<RecordWithCaptures?>(null) }
    // Separates still loading from not found: details stays null in both cases, and only this flag
    // tells the spinner apart from the missing-record message.
    var loaded by remember { mutableStateOf(false) }
    // 修正保存后加一，重新读取记录
    var reloadKey by remember { mutableIntStateOf(0) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var showViewer by remember { mutableStateOf(false) }

    // Keyed on both recordId and reloadKey, so it runs on first composition, on a new record, and
    // again after every saved correction to pick up the changed counts.
    LaunchedEffect(recordId, reloadKey) {
        details = viewModel.getRecordDetailsWithCaptures(recordId)
        loaded = true
    }

    val current = details
    if (current == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (!loaded) {
                CircularProgressIndicator()
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("记录不存在")
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(onClick = onBack) { Text("返回") }
                }
            }
        }
        return
    }

    val record = current.record
    // Sorted by captureIndex so selectedIndex and the tag row follow capture order rather than
    // query order; selectedIndex 0 therefore means the lowest captureIndex.
    val captures = current.captures.sortedBy { it.capture.captureIndex }
    // getOrNull keeps an out-of-range selectedIndex from throwing; with no capture at that
    // position, detections are empty and the image falls back to record.imagePath.
    val selected = captures.getOrNull(selectedIndex)
    val detections = selected?.results?.map { Detection(it.className, it.confidence, it.toRect()) } ?: emptyList()
    val imagePath = selected?.capture?.imagePath ?: record.imagePath
    // Keyed on imagePath, so switching to a capture with a different image reloads the bitmap on
    // IO; until it arrives the value is null and the load-failure text shows.
    val bitmap by produceState<Bitmap?>(null, imagePath) {
        value = withContext(Dispatchers.IO) {
            // 没有采集行的旧记录显示记录自身的图片
            if (selected != null) loadCompactCaptureImage(imagePath) else loadCompactLegacyDataImage(imagePath)
        }
    }

    // 在所选图片上修正：数量存到该 Capture，并把它的训练样本重新排队上传
    val saveCaptureCorrection: (Capture, Int) -> Unit = { capture, count ->
        scope.launch {
            // The write runs on IO and completes before the re-upload mark and the reloadKey bump,
            // so the re-read triggered by the bump sees the new userCorrectedCount.
            withContext(Dispatchers.IO) {
                dao.updateCapture(capture.copy(userCorrectedCount = count))
            }
            TrainingSampleManager.getInstance(context).markForReupload(capture.recordId, capture.id)
            reloadKey++
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (captures.isNotEmpty()) {
            // The callback passed here sets selectedIndex, which recomposes the whole screen with
            // that capture's image, boxes, counts and thresholds.
            val tagItem = CaptureCountTagItem(captures, selectedIndex) { selectedIndex = it }
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                items(
                    count = captures.size,
                    key = IndexedKey({ _, item -> item.capture.id }, captures),
                    contentType = IndexedContentType(captures)
                ) { index ->
                    tagItem(this, index)
                }
            }
        }

        val image = bitmap
        if (image != null) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(image.width.toFloat() / image.height)
                    .clickable { showViewer = true },
                contentDescription = "检测图片"
            ) {
                drawBitmapWithBoxes(image, detections, 2.dp.toPx())
            }
        } else {
            Text("图片加载失败", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // detections.size counts only the selected capture, while the total line below
                // comes from getTotalDetectionCount on the whole record.
                Text("检测数量: ${detections.size}个", style = MaterialTheme.typography.titleMedium)
                selected?.capture?.userCorrectedCount?.let { Text("修正数量: ${it}个") }
                if (record.hasUserCorrection()) {
                    Text("记录修正: ${record.userCorrectedCount}个")
                    record.userNotes?.let { Text("备注: $it") }
                }
                Text("总检测数: ${current.getTotalDetectionCount()}个")
                Text(
                    "置信度阈值: ${selected?.capture?.confidenceThreshold ?: record.confidenceThreshold}" +
                        " · NMS阈值: ${selected?.capture?.nmsThreshold ?: record.nmsThreshold}"
                )
                Text("检测时间: ${record.getFormattedTime()}")
            }
        }

        Button(
            onClick = {
                onNavigateToCorrection(
                    record.id,
                    captures.getOrNull(0)?.results?.size ?: 0,
                    captures.getOrNull(1)?.results?.size ?: 0
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("修正结果")
        }
    }

    if (showViewer) {
        // Loaded only while the viewer is open, separately from bitmap, through
        // loadCompactOriginalImage; the viewer is composed only once this value is non-null.
        val original by produceState<Bitmap?>(null, imagePath) {
            value = withContext(Dispatchers.IO) { loadCompactOriginalImage(imagePath) }
        }
        original?.let {
            FullscreenImageViewer(
                bitmap = it,
                detections = detections,
                onDismiss = { showViewer = false },
                onDetectionsModified = selected?.let { item ->
                    { edited -> saveCaptureCorrection(item.capture, edited.size) }
                }
            )
        }
    }
}
