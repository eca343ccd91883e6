/*
 * Lets the user enter a corrected count and optional notes for a saved record that has two
 * detections. The two counts are compared locally into a ComparisonResult for display. The count
 * is validated on save, then sent to DualCaptureDetectionViewModel.updateUserCorrection before
 * onSaved is called.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quavetia.yolo_mnn.ui.theme.Success
import com.quavetia.yolo_mnn.ui.theme.Warning
import com.quavetia.yolo_mnn.viewmodel.ComparisonResult
import com.quavetia.yolo_mnn.viewmodel.DualCaptureDetectionViewModel
import kotlin.math.abs
import kotlin.math.max

/**
 * 结果修正页：显示两次检测数量及比对结果，输入修正数量和备注后保存到记录
 */
@Composable
fun CorrectionScreen(
    recordId: Long,
    firstCount: Int,
    secondCount: Int,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    val viewModel: DualCaptureDetectionViewModel = viewModel()
    // The comparison is recomputed only when either count changes, not on every keystroke in the
    // fields below.
    val comparison = remember(firstCount, secondCount) {
        // For example, counts of 10 and 8 give a difference of 2 and a ratio of 2 / 10 = 0.2,
        // shown as 差异: 2个（20%）.
        val difference = abs(firstCount - secondCount)
        ComparisonResult(
            firstCount = firstCount,
            secondCount = secondCount,
            difference = difference,
            differenceRatio = if (max(firstCount, secondCount) > 0) difference.toFloat() / max(firstCount, secondCount) else 0f,
            isConsistent = difference == 0,
            message = if (difference == 0) "两次检测结果一致" else "差异: ${difference}个"
        )
    }
    // The field starts empty rather than showing either detected count, so the user must type a
    // value.
    var countText by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("第一次检测: ${comparison.firstCount}个", style = MaterialTheme.typography.titleMedium)
                Text("第二次检测: ${comparison.secondCount}个", style = MaterialTheme.typography.titleMedium)
                // The percentage is truncated, not rounded. For example, 1 of 3 gives 33.
                Text(
                    text = comparison.message + if (comparison.isConsistent) "" else "（${(comparison.differenceRatio * 100).toInt()}%）",
                    color = if (comparison.isConsistent) Success else Warning
                )
            }
        }

        // Any edit clears the error, so the red state lasts only until the next keystroke.
        OutlinedTextField(
            value = countText,
            onValueChange = {
                countText = it
                errorMessage = null
            },
            label = { Text("修正数量") },
            singleLine = true,
            isError = errorMessage != null,
            supportingText = errorMessage?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("备注（可选）") },
            modifier = Modifier.fillMaxWidth()
        )

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("取消") }
            // The input is trimmed before parsing. So " 5 " is accepted, while "-3", "abc", an
            // empty field and values beyond the Int range all show the error.
            Button(
                onClick = {
                    val count = countText.trim().toIntOrNull()
                    if (count == null || count < 0) {
                        errorMessage = "请输入有效的数量（不小于0的整数）"
                    } else {
                        // Blank notes are stored as null rather than as an empty string.
                        viewModel.updateUserCorrection(recordId, count, notes.ifBlank { null })
                        // This runs as soon as updateUserCorrection returns; no result from it is
                        // checked.
                        onSaved()
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("保存修正")
            }
        }
    }
}
