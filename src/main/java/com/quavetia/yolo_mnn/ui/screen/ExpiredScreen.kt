/*
 * Renders a full-screen blocking notice for a failed licence check. The ExpiredReason picks a
 * title and message, an optional expiry timestamp adds a formatted date line, and two full-width
 * buttons hand control back through onLogout and onExit. Nothing here reads or changes licence
 * state. The screen only displays what its caller passes and forwards taps, so the caller decides
 * what logging out or exiting does.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 授权失效界面：说明原因（已过期时附过期时间），可退出登录或退出应用
 */
@Composable
fun ExpiredScreen(
    reason: ExpiredReason,
    expiredAt: Long?,
    onLogout: () -> Unit,
    onExit: () -> Unit
) {
    // The when is exhaustive over the enum and used as an expression, so adding a new
    // ExpiredReason constant fails to compile until it gets its own title and message pair here.
    val (title, message) = when (reason) {
        ExpiredReason.NO_LICENSE -> "未获得授权" to "当前账号没有有效的使用授权，请联系管理员开通后重新登录。"
        ExpiredReason.EXPIRED -> "授权已过期" to "您的使用授权已过期，请联系管理员续期后重新登录。"
        ExpiredReason.INVALID_SIGNATURE -> "授权无效" to "授权信息校验失败，请重新登录或联系管理员。"
        ExpiredReason.TIME_MANIPULATED -> "系统时间异常" to "检测到设备时间被修改，请将设备时间调整正确后重新打开应用。"
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Centred both ways inside 32dp padding, so the short notice sits in the middle of the
        // screen at any size.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The lock icon is decorative, with a null contentDescription, and is tinted with the
            // error colour to mark the blocked state.
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // The date is known only when the licence ran out, not for the other reasons.
            if (expiredAt != null) {
                // expiredAt is read as epoch milliseconds and formatted with the device's default
                // locale and time zone to minute precision, so seconds are dropped from the shown
                // time.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "过期时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(expiredAt)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
            // Both buttons fill the width and only invoke the caller's lambdas; the filled button
            // makes logging out the primary action and the outlined one makes exiting secondary.
            Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text(text = "退出登录")
            }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(text = "退出应用")
            }
        }
    }
}
