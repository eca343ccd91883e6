/*
 * Signs the user in by phone number and password, or opens the user agreement or privacy policy.
 * The entered text, the loading flag and the error message are kept in remembered Compose state.
 * Tapping the button checks both fields first, then starts a coroutine that calls
 * AuthManager.login with the device details read from DeviceManager. A successful result calls
 * onNavigateToHome. A failure puts the exception's message under the fields. The two
 * legal-document links only pass a document key to onNavigateToLegalDocument; the caller decides
 * how to show it.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.DeviceManager
import kotlinx.coroutines.launch

/**
 * 登录界面：手机号和密码登录，底部可查看用户协议和隐私政策
 */
@Composable
fun LoginScreen(
    onNavigateToHome: () -> Unit,
    onNavigateToLegalDocument: (String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one AuthManager and one DeviceManager for as long as this screen is composed,
    // instead of building new ones on every recomposition.
    val authManager = remember { AuthManager(context) }
    val deviceManager = remember { DeviceManager(context) }
    // The scope belongs to this composition, so a login still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // null means no message is shown. The value is set either by the blank-field check or by a
    // failed login, and is replaced on the next tap.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "医用计数系统",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(32.dp))
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // The spacer and the text are emitted only while there is a message, so the layout
            // does not keep an empty gap.
            errorMessage?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = {
                    // Empty fields are refused here, before any request is sent.
                    errorMessage = when {
                        // Phone is checked before password, so with both fields empty only the
                        // phone prompt is shown. isBlank treats a field of spaces as empty.
                        phone.isBlank() -> "请输入手机号"
                        password.isBlank() -> "请输入密码"
                        else -> null
                    }
                    if (errorMessage != null) return@Button
                    isLoading = true
                    scope.launch {
                        // The phone is trimmed but the password is sent exactly as typed: "
                        // 13800000000 " becomes "13800000000", while spaces in a password are
                        // kept. The device fields are read at tap time.
                        authManager.login(
                            phone = phone.trim(),
                            password = password,
                            deviceId = deviceManager.getDeviceId(),
                            deviceName = deviceManager.getDeviceName(),
                            deviceModel = deviceManager.getDeviceModel(),
                            osVersion = deviceManager.getOsVersion(),
                            appVersion = deviceManager.getAppVersion()
                        ).onSuccess {
                            // Navigation runs inside the coroutine, and isLoading is still reset
                            // after it.
                            onNavigateToHome()
                        }.onFailure {
                            // An exception without a message falls back to the generic
                            // login-failed text.
                            errorMessage = it.message ?: "登录失败"
                        }
                        // This runs after either branch and re-enables the button. Until then,
                        // enabled = !isLoading blocks a second request from repeated taps.
                        isLoading = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isLoading
            ) {
                // While a request runs, the small spinner takes the label's place inside the same
                // 48 dp button.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = "登录", style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "登录即表示同意", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { onNavigateToLegalDocument(DOCUMENT_USER_AGREEMENT) }) {
                    Text(text = "《用户协议》", style = MaterialTheme.typography.bodySmall)
                }
                Text(text = "和", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { onNavigateToLegalDocument(DOCUMENT_PRIVACY_POLICY) }) {
                    Text(text = "《隐私政策》", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
