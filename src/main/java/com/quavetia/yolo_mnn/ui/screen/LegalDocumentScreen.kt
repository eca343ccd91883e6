/*
 * Shows a legal text under a top bar with a back button; the document type picks both the title
 * and the asset file that holds the body. The type string becomes the file name directly, so
 * DOCUMENT_PRIVACY_POLICY reads privacy_policy.txt and DOCUMENT_USER_AGREEMENT reads
 * user_agreement.txt.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 用户协议的文档类型，正文在 assets/user_agreement.txt */
const val DOCUMENT_USER_AGREEMENT = "user_agreement"

/** 隐私政策的文档类型，正文在 assets/privacy_policy.txt */
const val DOCUMENT_PRIVACY_POLICY = "privacy_policy"

/**
 * 法律文档页：顶部栏带返回，正文读自 assets 中以文档类型命名的文本文件
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(
    documentType: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Any type other than the privacy policy gets the user agreement title, even though the body
    // is still read from that type's own file.
    val title = if (documentType == DOCUMENT_PRIVACY_POLICY) "隐私政策" else "用户协议"
    val text = remember(documentType) {
        // Read inside remember keyed on documentType, so the file is opened once per type and
        // re-read only when the type changes; use closes the reader after readText.
        context.assets.open("$documentType.txt").bufferedReader().use { it.readText() }
    }
    // The Scaffold padding is applied before the scroll, so the text starts below the top bar, and
    // the inner 16dp padding scrolls with the text.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(text = title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Text(
            text = text,
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
