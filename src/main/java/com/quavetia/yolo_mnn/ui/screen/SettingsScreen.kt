/*
 * Shows the signed-in account, the models offered by the server and a logout button. Screen state
 * lives in remembered MutableState holders that are passed to top-level helpers (refreshModels,
 * ModelListCollector, DownloadResultCollector, ModelItemContent, performLogout), and those helpers
 * write into them. On entry, three effects start: one loads the model list, one listens to
 * ModelManager.modelChanged to reload the current model and the list, and one listens to
 * ModelDownloadService.downloadResult to raise the toast flag. Download progress is collected from
 * ModelDownloadService as Compose state and handed to every model card.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.service.ModelDownloadService
import java.io.File
import kotlinx.coroutines.launch

/**
 * 设置页：当前账号、服务器模型列表（下载后自动设为当前模型）、退出登录。
 */
@Composable
fun SettingsScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authManager = remember { AuthManager(context) }
    val modelManager = remember { ModelManager(context) }
    // Read once when first composed; logout leaves this screen, so it is not refreshed.
    val userInfo = remember { authManager.getUserInfo() }

    // Each holder is read through .value in the UI and written by the helpers it is passed to, so
    // a write from a collector recomposes the screen.
    val models = remember { mutableStateOf<List<ModelInfo>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // The current id and path start with what ModelManager has stored when the screen opens. After
    // that they change only through the modelChanged collector.
    val currentModelId = remember { mutableStateOf(modelManager.getCurrentModelId()) }
    val currentModelPath = remember { mutableStateOf(modelManager.getCurrentModelPath()) }
    val showDownloadComplete = remember { mutableStateOf(false) }
    // Every value the service emits recomposes the screen, which is how the cards' progress bars
    // advance.
    val downloadProgress = ModelDownloadService.downloadProgress.collectAsState()

    // With a Unit key this load runs once on entry and is cancelled if the screen leaves
    // composition. Later loads come from the refresh button.
    LaunchedEffect(Unit) {
        refreshModels(modelManager, isLoading, models, context)
    }
    // A finished download changes the current model; the collector reloads id, path and list.
    LaunchedEffect(Unit) {
        // collect does not return while the flow stays open, so each flow gets its own
        // LaunchedEffect. A second collect placed after this one in the same effect would never
        // start.
        ModelManager.modelChanged.collect(
            ModelListCollector(modelManager, currentModelId, currentModelPath, models)
        )
    }
    LaunchedEffect(Unit) {
        ModelDownloadService.downloadResult.collect(DownloadResultCollector(showDownloadComplete))
    }
    // The collector only raises the flag; it is cleared here once the message is shown.
    LaunchedEffect(showDownloadComplete.value) {
        if (showDownloadComplete.value) {
            Toast.makeText(context, "模型下载完成，已设为当前模型", Toast.LENGTH_SHORT).show()
            showDownloadComplete.value = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 账号信息
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(40.dp))
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = userInfo?.name ?: "未登录",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The phone number is shown when present; otherwise the email is shown.
                    userInfo?.let { Text(text = it.phone ?: it.email, style = MaterialTheme.typography.bodyMedium) }
                    userInfo?.organization?.let {
                        Text(text = "所属机构：${it.name}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // 模型列表标题与刷新
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "模型管理", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                currentModelPath.value?.let {
                    // File(...).name shows only the last part of the stored path, without its
                    // folders.
                    Text(text = "当前模型文件：${File(it).name}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // While a load runs the refresh button is replaced by a spinner, so a second refresh
            // cannot start on top of it.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = { scope.launch { refreshModels(modelManager, isLoading, models, context) } }) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
        }

        val items = models.value
        // The empty message is hidden while loading, so the first load shows the spinner instead
        // of "no models".
        if (items.isEmpty() && !isLoading.value) {
            Text(text = "暂无可用模型", style = MaterialTheme.typography.bodyMedium)
        }
        // The content and the key lookups below all use the same items snapshot, so an index
        // always refers to the same model in each of them.
        val itemContent = ModelItemContent(items, modelManager, context, currentModelId, downloadProgress)
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by model id lets a card's composed state follow its model when the list is
            // reloaded or reordered.
            items(
                count = items.size,
                key = ItemKeyLookup({ (it as ModelInfo).id }, items),
                contentType = ItemContentTypeLookup(ItemsNullKey(), items)
            ) { index -> itemContent(this, index) }
        }

        // Logout runs in the screen's scope, and onLogout is handed to performLogout rather than
        // called here.
        OutlinedButton(
            onClick = { scope.launch { performLogout(authManager, onLogout) } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "退出登录")
        }
    }
}

/**
 * 单个模型卡片：名称、版本、说明、大小、日期，当前模型显示“使用中”，下载中显示进度。
 */
@Composable
internal fun ModelCard(
    model: ModelInfo,
    isActive: Boolean,
    isDownloading: Boolean,
    downloadProgress: Int,
    onDownload: () -> Unit
) {
    // A card shows one model. isActive adds the "in use" badge, and isDownloading swaps the
    // download button for a progress bar.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${model.name}  v${model.version}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The badge is the only mark of the current model, and the download button stays
                // available on it.
                if (isActive) {
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        Text(
                            text = "使用中",
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            model.description?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium) }
            // fileSize is divided by 1024 twice, so 5,242,880 is shown as "5.00 MB". take(10)
            // shows at most the first ten characters of createdAt, and a shorter string is shown
            // whole.
            Text(
                text = "大小：%.2f MB · 发布：%s".format(model.fileSize / 1024f / 1024f, model.createdAt.take(10)),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // While a download runs, the button is not composed, so this card cannot start the
            // same download again.
            if (isDownloading) {
                // The progress is a whole percentage mapped onto 0 to 1: 45 draws the bar at 0.45
                // and is printed as "45%".
                LinearProgressIndicator(progress = { downloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
                Text(text = "正在下载 $downloadProgress%", style = MaterialTheme.typography.bodySmall)
            } else {
                Button(onClick = onDownload) {
                    Icon(Icons.Default.Download, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "下载")
                }
            }
        }
    }
}
