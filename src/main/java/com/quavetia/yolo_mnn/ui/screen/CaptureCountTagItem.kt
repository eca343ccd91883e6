/*
 * Draws one tappable tag for a lazy row of captures: a one-based label and a badge holding the
 * capture's count. The count is the user-corrected value when one is set, and otherwise the number
 * of detection results. Colors depend on two things: whether this tag's index equals the selected
 * index, and whether the correction differs from the original count. A tap sends only the index
 * back to the caller.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quavetia.yolo_mnn.dao.CaptureWithResults
import com.quavetia.yolo_mnn.ui.theme.Success

/**
 * 构建单个捕获计数标签项。
 *
 * 绘制一个轻量 Surface，用 "图N" 表示捕获，用 "M个" 表示该捕获最终显示数量；当修正值存在且与原始值不同时，未选中的标签将使用成功色背景突出显示修正后的数量。
 */
class CaptureCountTagItem(
    private val items: List<CaptureWithResults>,
    private val selectedIndex: Int,
    private val onCaptureSelected: (Int) -> Unit
) {
    /**
     * The index must lie within items, or the lookup below throws. A selectedIndex outside the
     * list leaves every tag unselected.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val originalCount = item.results.size
        val correctedCount = item.capture.userCorrectedCount
        // With 3 results and a correction of 5, the badge shows 5. With no correction, it shows 3.
        val displayCount = correctedCount ?: originalCount
        // A correction equal to the original count (for example 3 with 3 results) is not treated
        // as a correction, so the badge keeps its default tint.
        val hasCorrection = correctedCount != null && correctedCount != originalCount
        val isSelected = index == selectedIndex
        val shape = RoundedCornerShape(16.dp)
        val containerColor =
            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
        // Only unselected tags get a 1dp outline. Selected ones are set apart by the primary fill
        // instead.
        val border = if (isSelected) {
            null
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        }

        // The click reports the position rather than the item, so the caller must resolve it
        // against the same list order.
        Surface(
            onClick = { onCaptureSelected(index) },
            shape = shape,
            color = containerColor,
            border = border,
            modifier = Modifier.height(36.dp)
        ) {
            // There are four tints: corrected and selected is onPrimary at 0.3; corrected and
            // unselected is Success at 0.2; plain selected is onPrimary at 0.2; plain unselected
            // is primary at 0.1.
            val badgeColor = if (hasCorrection) {
                if (isSelected) {
                    MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f)
                } else {
                    Success.copy(alpha = 0.2f)
                }
            } else if (isSelected) {
                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f)
            } else {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
            }
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "图${index + 1}",
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = badgeColor,
                ) {
                    // The text color follows selection only, so a correction shows through the
                    // badge background alone.
                    Text(
                        text = "$displayCount" + "个",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
