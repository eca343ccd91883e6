/*
 * Wraps the backend's HTTP endpoints in suspend functions that each return a Result instead of
 * throwing. Each endpoint method except downloadFile builds an optional JSON or multipart body and
 * passes it to call. call runs the request on the IO dispatcher through ApiClient's client and
 * base URL, then passes the response to parse, which unwraps the ApiResponse envelope into its
 * data. downloadFile streams the response body into a side file with progress callbacks, and reads
 * an envelope only to get an error message.
 */
package com.quavetia.yolo_mnn.network

import android.content.Context
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.quavetia.yolo_mnn.network.models.ApiResponse
import com.quavetia.yolo_mnn.network.models.AppVersionInfo
import com.quavetia.yolo_mnn.network.models.LoginData
import com.quavetia.yolo_mnn.network.models.ModelDownloadInfo
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.network.models.TrainingUploadResponseData
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 后端 API 服务
 *
 * 所有路径相对于 ApiClient 的 Base URL，响应为 ApiResponse 包装。
 * 非 2xx、success 为 false 或网络异常时返回失败，异常信息为服务器返回的 message。
 */
class ApiService(private val context: Context) {

    companion object {
        /**
         * Shared by the plain JSON bodies from jsonBody and by the metadata part of the multipart
         * upload.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * 手机号密码登录
     */
    suspend fun login(
        phone: String,
        password: String,
        deviceId: String?,
        deviceName: String?,
        deviceModel: String?,
        osVersion: String?,
        appVersion: String?
    ): Result<LoginData> = call(
        "auth/login", LoginData::class.java, jsonBody(
            "phone" to phone, "password" to password, "device_id" to deviceId,
            "device_name" to deviceName, "device_model" to deviceModel,
            "os_version" to osVersion, "app_version" to appVersion
        )
    )

    /**
     * 验证设备（自动登录）
     */
    suspend fun verifyDevice(deviceId: String, appVersion: String?): Result<LoginData> =
        call("auth/verify-device", LoginData::class.java, jsonBody("device_id" to deviceId, "app_version" to appVersion))

    /**
     * 登出
     */
    suspend fun logout(): Result<Unit> =
        call<Any?>("auth/logout", Any::class.java, jsonBody()).map { }

    /**
     * 获取最新 APP 版本
     */
    suspend fun getLatestVersion(): Result<AppVersionInfo> =
        call("app/version/latest", AppVersionInfo::class.java)

    /**
     * 获取模型列表
     */
    suspend fun getModels(): Result<List<ModelInfo>> =
        call("models", TypeToken.getParameterized(List::class.java, ModelInfo::class.java).type)

    /**
     * 获取模型下载链接
     */
    suspend fun getModelDownloadUrl(modelId: Long): Result<ModelDownloadInfo> =
        call("models/$modelId/download-url", ModelDownloadInfo::class.java)

    /**
     * 上传训练样本（multipart：metadata JSON + JPEG 图片）
     */
    suspend fun uploadTrainingSample(json: String, imageBytes: ByteArray): Result<TrainingUploadResponseData> {
        // The metadata part has no filename and is sent as JSON. The image part is named image.jpg
        // and typed image/jpeg, so the bytes are expected to be JPEG already.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("metadata", null, json.toRequestBody(JSON))
            .addFormDataPart("image", "image.jpg", imageBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // Because a body is passed, call sends this as a POST.
        return call("training/samples", TrainingUploadResponseData::class.java, body)
    }

    /**
     * 下载文件，按 Content-Length 回调 0-100 的进度；失败时不留下不完整的文件
     */
    suspend fun downloadFile(url: String, targetFile: File, onProgress: (Int) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Written beside the target and renamed at the end, so a failed download leaves any
            // earlier complete file in place and no partial one.
            val partFile = File(targetFile.path + ".part")
            try {
                // use closes the response, and with it the body stream, on every exit from the
                // block, including the throws below.
                ApiClient.getClient(context).newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException(parse<Any?>(response, Any::class.java).exceptionOrNull()?.message)
                    val body = response.body!!
                    // contentLength is -1 when the server sends no length, which switches progress
                    // reporting off below.
                    val total = body.contentLength()
                    var received = 0L
                    // Starting below 0 lets the first computed value, 0 %, be reported.
                    var lastProgress = -1
                    body.byteStream().use { input ->
                        partFile.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                received += count
                                // received is a Long, so multiplying by 100 before dividing cannot
                                // overflow and keeps integer precision. For example, 8192 of 20000
                                // bytes gives 819200 / 20000 = 40. With an unknown length the
                                // value stays -1.
                                val progress = if (total > 0) (received * 100 / total).toInt() else -1
                                // Only rising percentages are reported, so onProgress is called at
                                // most once per whole percent. With an unknown length, -1 never
                                // exceeds -1, so no progress is reported at all.
                                if (progress > lastProgress) {
                                    lastProgress = progress
                                    onProgress(progress)
                                }
                            }
                        }
                    }
                }
                // A failed rename becomes an IOException, so it is caught below like any network
                // error.
                if (!partFile.renameTo(targetFile)) throw IOException("无法保存文件: ${targetFile.name}")
                Result.success(Unit)
            } catch (e: IOException) {
                // A non-2xx response already carries the server message or the HTTP-code text from
                // parse. The fallback text covers an IOException that has no message.
                Result.failure(Exception(e.message ?: "下载失败", e))
            } finally {
                // This also runs after a successful rename, when the .part file no longer exists
                // and there is nothing to delete.
                partFile.delete()
            }
        }

    /**
     * Builds a flat JSON object from the pairs. With duplicate keys, mapOf keeps the last value.
     * With no pairs, the body is an empty object, as logout sends.
     */
    private fun jsonBody(vararg fields: Pair<String, String?>): RequestBody =
        ApiClient.gson.toJson(mapOf(*fields)).toRequestBody(JSON)

    /**
     * GET（无 body）或 POST 到 Base URL 下的 path，读取 ApiResponse 中的 data
     */
    private suspend fun <T> call(path: String, dataType: Type, body: RequestBody? = null): Result<T> =
        withContext(Dispatchers.IO) {
            // The path is joined to the base URL as plain strings with no separator added, so the
            // base URL has to end with the slash.
            val request = Request.Builder().url(ApiClient.getBaseUrl(context) + path)
            // Without this call, Request.Builder defaults to GET, which is how the endpoints that
            // pass no body are fetched.
            if (body != null) request.post(body)
            try {
                // parse reads the whole body inside use, so the response is closed only after the
                // envelope has been decoded.
                ApiClient.getClient(context).newCall(request.build()).execute().use { parse<T>(it, dataType) }
            } catch (e: IOException) {
                // This catches connection failures and also any IOException raised while parse
                // reads the body string.
                Result.failure(Exception("网络连接失败: ${e.message}", e))
            }
        }

    private fun <T> parse(response: Response, dataType: Type): Result<T> {
        // An empty body makes fromJson return null, and malformed JSON is mapped to null here.
        // Both then fall through to the failure branch.
        val envelope: ApiResponse<T>? = try {
            ApiClient.gson.fromJson(
                response.body?.string(), TypeToken.getParameterized(ApiResponse::class.java, dataType).type
            )
        } catch (e: JsonParseException) {
            null
        }
        // All three conditions are required. For example, HTTP 200 with success false fails with
        // the server's message, and HTTP 500 with a success envelope still fails.
        return if (response.isSuccessful && envelope != null && envelope.success) {
            Result.success(envelope.data)
        } else {
            // For example, a 502 with an HTML page has no envelope, so the message becomes 服务器错误
            // (HTTP 502).
            Result.failure(Exception(envelope?.message ?: "服务器错误 (HTTP ${response.code})"))
        }
    }
}
