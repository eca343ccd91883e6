/*
 * Holds process-wide HTTP settings: a base URL persisted in SharedPreferences, an in-memory JWT
 * token and a lazily built OkHttpClient. getClient builds the client once and reuses it. Setting
 * the token, calling setBaseUrl or calling reset clears cachedClient, so the next getClient call
 * builds a new one. The client's interceptor adds JSON headers and a Bearer token only to requests
 * whose URL starts with the current base URL. When no token is in memory, it falls back to the
 * token stored under "auth_config".
 */
package com.quavetia.yolo_mnn.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * API 客户端配置管理
 *
 * 提供可配置的 Base URL。
 * 通过 SharedPreferences 持久化存储 Base URL 配置。
 */
object ApiClient {
    private const val PREF_NAME = "api_config"
    private const val KEY_BASE_URL = "base_url"

    /** 默认 Base URL */
    private const val DEFAULT_BASE_URL = "https://www.backend-server.example/api/"

    /** 当前使用的 Base URL 缓存 */
    private var cachedBaseUrl: String? = null

    /** OkHttpClient 缓存 */
    private var cachedClient: OkHttpClient? = null

    /** JWT Token 缓存 */
    private var cachedToken: String? = null

    /**
     * JWT Token
     */
    var token: String?
        get() = cachedToken
        /**
         * Synchronized like the other methods that write cachedClient. Nulling the client makes
         * the next getClient call rebuild it.
         */
        @Synchronized set(value) {
            cachedToken = value
            // Token 变化时清除 client 缓存
            cachedClient = null
        }

    /**
     * 获取 Gson 实例
     */
    val gson: Gson = GsonBuilder().create()

    /**
     * 获取当前配置的 Base URL
     */
    fun getBaseUrl(context: Context): String {
        // Preferences are read only on the first call. After that, the cached value is returned
        // until setBaseUrl replaces it. The elvis operator guards against a null coming back from
        // getString.
        if (cachedBaseUrl == null) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            cachedBaseUrl = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        }
        return cachedBaseUrl!!
    }

    /**
     * 设置 Base URL
     */
    @Synchronized
    fun setBaseUrl(context: Context, url: String) {
        val normalizedUrl = if (url.endsWith("/")) url else "$url/"
        cachedBaseUrl = normalizedUrl
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, normalizedUrl)
            .apply()
        // 重建 OkHttpClient
        cachedClient = null
    }

    /**
     * 获取 OkHttpClient 实例
     *
     * 包含认证拦截器、日志拦截器和超时配置。
     */
    @Synchronized
    fun getClient(context: Context): OkHttpClient {
        if (cachedClient == null) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            // 日志中不输出认证 Token
            logging.redactHeader("Authorization")

            val authInterceptor = Interceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()

                val url = original.url.toString()
                val baseUrl = getBaseUrl(context)

                // The base URL is read again on each request, so a later setBaseUrl takes effect.
                // Requests to any other prefix go out without the JSON headers or the
                // Authorization header.
                if (url.startsWith(baseUrl)) {
                    // 设置通用头
                    requestBuilder.header("Accept", "application/json")
                    requestBuilder.header("Content-Type", "application/json")

                    // 添加认证 Token
                    // 如果内存中没有 Token，尝试从 SharedPreferences 读取
                    var authToken = cachedToken
                    // The token is cached only when one is found. While none is stored, every
                    // matching request reads SharedPreferences again.
                    if (authToken == null) {
                        val prefs = context.getSharedPreferences("auth_config", Context.MODE_PRIVATE)
                        authToken = prefs.getString("token", null)
                        // 缓存到内存，避免每次请求都读 SharedPreferences
                        if (authToken != null) {
                            cachedToken = authToken
                        }
                    }
                    if (authToken != null) {
                        requestBuilder.header("Authorization", "Bearer $authToken")
                    }
                }

                chain.proceed(requestBuilder.build())
            }

            // The auth interceptor is added before logging, so the logged request already carries
            // the added headers, with Authorization redacted.
            cachedClient = OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }
        return cachedClient!!
    }

    /**
     * 清除缓存
     */
    @Synchronized
    fun reset() {
        // Only the client and token caches are cleared; cachedBaseUrl and the stored preferences
        // stay. A token saved under "auth_config" is therefore read again on the next matching
        // request.
        cachedClient = null
        cachedToken = null
    }
}
