/*
 * Drives one record's capture flow from DualCaptureDetectionViewModel's captureState. NoModel
 * shows a link to settings, Processing a spinner, a single result the full-screen viewer, and
 * Error a retry button; all other states show the capture buttons. Images come from the camera,
 * through a FileProvider URI after a permission check, or from the gallery, and both go to
 * processCaptureFromUri. Each confirmed result is kept locally with its record and count and
 * matched against the view model's captures. On finish, each one becomes a training sample before
 * the view model is reset and the record's detail page opens.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.sync.TrainingSampleManager
import com.quavetia.yolo_mnn.ui.component.FullscreenImageViewer
import com.quavetia.yolo_mnn.viewmodel.DualCaptureDetectionViewModel
import com.quavetia.yolo_mnn.viewmodel.DualCaptureState
import java.io.File
import kotlinx.coroutines.launch

/**
 * 检测页：拍照或从相册选择图片，识别结果在全屏查看器中重拍 / 修正 / 确认无误；确认后可继续为同一记录
 * 拍摄下一张，或完成：为每张已确认的图片创建训练样本并进入记录详情
 */
@Composable
fun DetectionScreen(
    onBack: () -> Unit,
    onNavigateToDetail: (Long) -> Unit,
    onNavigateToSettings: () -> Unit,
    viewModel: DualCaptureDetectionViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by viewModel.captureState.collectAsState()
    val captures by viewModel.captures.collectAsState()
    // The last source used is remembered so that retry can reopen the same one.
    var imageSource by remember { mutableStateOf(ImageSource.CAMERA) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // 本记录中已确认的图片（抓拍 ID 与保存所需的数据），以及所属记录
    val confirmed = remember { mutableStateListOf<Pair<Long, DetectionRecordData>>() }
    var record by remember { mutableStateOf<DetectionRecord?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    // This is rebuilt on every recomposition by pairing each confirmed ID with its current capture
    // from the view model. Confirmed entries whose capture is no longer listed are left out of the
    // display and of the save.
    val saved = confirmed.mapNotNull { (captureId, data) -> captures.find { it.id == captureId }?.let { it to data } }

    // TakePicture reports only success, so the target URI is read back from state. It must have
    // been set before the launch.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = cameraUri
        if (success && uri != null) viewModel.processCaptureFromUri(uri)
    }
    // The URI is null when the user cancels the picker, and then nothing is processed.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.processCaptureFromUri(uri)
    }
    // 拍照写入缓存目录 camera/ 下的文件（@xml/file_paths 的 cache-path），经 FileProvider 交给相机
    fun launchCamera() {
        val file = File(context.cacheDir, "camera/capture_${System.currentTimeMillis()}.jpg")
        // The camera/ directory may not exist yet, and the camera app needs it in order to write
        // the file.
        file.parentFile?.mkdirs()
        // The authority must match the FileProvider declared in the manifest, and the file must
        // lie under one of its configured paths.
        val uri = FileProvider.getUriForFile(context, "com.quavetia.yolo_mnn.fileprovider", file)
        cameraUri = uri
        cameraLauncher.launch(uri)
    }
    // Once permission is granted, the camera opens straight away. A denial only shows a toast.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
    }
    // Camera launches check the permission first and request it if it is missing. Gallery launches
    // need no permission.
    fun launch(source: ImageSource) {
        imageSource = source
        when (source) {
            ImageSource.CAMERA ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            ImageSource.GALLERY -> galleryLauncher.launch("image/*")
        }
    }
    fun capture(source: ImageSource) {
        // 已确认过的记录继续拍摄下一张，否则开始新的拍摄
        if (state is DualCaptureState.Confirmed) viewModel.continueToSecondCapture() else viewModel.startCapture()
        launch(source)
    }
    // The view model is told to retry first, then the last source is opened again.
    fun retry() {
        viewModel.retryCapture()
        launch(imageSource)
    }
    fun finish() {
        // Until a result has been confirmed there is no record, and finishing does nothing.
        val current = record ?: return
        isSaving = true
        // The list is copied into a snapshot before the coroutine starts, so clearing confirmed
        // below cannot change what is saved.
        val result = SaveResult(current.id, current, saved)
        // The scope is tied to this composable, so leaving the screen cancels any saving still in
        // progress.
        scope.launch {
            val manager = TrainingSampleManager.getInstance(context)
            // Samples are created one at a time, one for each confirmed image, each from the
            // bitmap that was detected.
            result.captures.forEach { (capture, data) -> manager.createSampleOnly(result.record, capture, data.bitmap) }
            // The view model and the local list are cleared before navigating, so a return to this
            // screen starts a new record.
            viewModel.reset()
            confirmed.clear()
            isSaving = false
            onNavigateToDetail(result.recordId)
        }
    }

    // NoModel also maps to Idle here, but it is handled separately before this value is used.
    val pageState = when (state) {
        is DualCaptureState.Processing -> PageState.Loading
        is DualCaptureState.SingleDetectionComplete -> PageState.Success
        is DualCaptureState.Confirmed -> PageState.RecordsList
        is DualCaptureState.Error -> PageState.Error
        else -> PageState.Idle
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The state is copied into a local value so it can be smart-cast; the delegated state
        // itself cannot be.
        val current = state
        if (current is DualCaptureState.NoModel) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("未找到检测模型", style = MaterialTheme.typography.titleLarge)
            Text("请先在设置中下载并选择模型", textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(24.dp))
            Button(onClick = onNavigateToSettings) { Text("前往设置") }
        } else when (pageState) {
            PageState.Loading -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("正在识别…")
            }
            PageState.Success -> {
                // Success is produced only from SingleDetectionComplete, so this cast matches the
                // state that was read.
                current as DualCaptureState.SingleDetectionComplete
                // The viewer state is keyed on the result object, so each new result opens the
                // viewer automatically. After it is closed, the button below can reopen it.
                var showViewer by remember(current) { mutableStateOf(true) }
                // When the result has no record, 0 is sent to confirmResult.
                val recordId = current.record?.id ?: 0L
                // Stores the result's record and adds the capture with its count. A correction of
                // 12 is stored as 12, while a plain confirm stores the number of detections.
                fun confirm(count: Int?) {
                    record = current.record
                    confirmed.add(current.captureId to DetectionRecordData(current.bitmap, count ?: current.detections.size))
                }
                Text("检测到 ${current.detections.size} 个目标", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(24.dp))
                Button(onClick = { showViewer = true }) { Text("查看结果") }
                if (showViewer) {
                    // No onDetectionsModified is passed, so the viewer opens without edit mode and
                    // shows this result's own detections.
                    FullscreenImageViewer(
                        bitmap = current.bitmap,
                        detections = current.detections,
                        onDismiss = { showViewer = false },
                        onRetake = { retry() },
                        onCorrect = { count ->
                            confirm(count)
                            viewModel.confirmResult(recordId, count)
                        },
                        onConfirm = {
                            confirm(null)
                            viewModel.confirmResult(recordId)
                        }
                    )
                }
            }
            PageState.Error -> {
                // Error is produced only from DualCaptureState.Error, so this cast matches the
                // state that was read.
                Text((current as DualCaptureState.Error).message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(24.dp))
                Button(onClick = { retry() }) { Text("重试") }
            }
            else -> {
                // Idle / 等待拍摄 / 已确认：列出本记录已确认的图片，可拍摄（下一张）或完成
                if (saved.isNotEmpty()) {
                    Text("已确认 ${saved.size} 张图片，可继续拍摄或完成", textAlign = TextAlign.Center)
                    // Each entry shows the capture's captureIndex and the stored count, which is
                    // the corrected value when one was given.
                    saved.forEach { (capture, data) -> Text("图${capture.captureIndex}：${data.count}个") }
                    Spacer(modifier = Modifier.height(24.dp))
                }
                Button(onClick = { capture(ImageSource.CAMERA) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.CameraAlt, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("拍照")
                }
                OutlinedButton(onClick = { capture(ImageSource.GALLERY) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("从相册选择")
                }
                // Finish appears only after at least one confirmed image is still among the view
                // model's captures.
                if (saved.isNotEmpty()) {
                    // The button stays disabled while saving, so finish cannot start a second
                    // save.
                    Button(onClick = { finish() }, enabled = !isSaving, modifier = Modifier.fillMaxWidth()) {
                        Text("完成")
                    }
                }
            }
        }
    }
}
