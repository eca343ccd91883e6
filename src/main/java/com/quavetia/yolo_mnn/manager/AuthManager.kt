/*
 * Stores the session from login and device verification in a private SharedPreferences file, and
 * copies the token into the shared ApiClient.token field. login and autoLogin call ApiService and
 * pass the LoginData to saveLoginData only on success. saveLoginData writes the token, the user
 * and organization fields, and the license token when one is present. getToken copies the stored
 * token back into ApiClient on every read, so isLoggedIn also restores it after a restart.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.content.SharedPreferences
import com.quavetia.yolo_mnn.network.ApiClient
import com.quavetia.yolo_mnn.network.ApiService
import com.quavetia.yolo_mnn.network.models.LoginData
import com.quavetia.yolo_mnn.network.models.OrganizationInfo
import com.quavetia.yolo_mnn.network.models.UserInfo

/**
 * 认证状态管理
 */
class AuthManager(private val context: Context) {

    /**
     * Every key below lives in this one file, so clearAuth wipes the token, the license token and
     * the user fields together.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val apiService: ApiService = ApiService(context)

    companion object {
        private const val PREF_NAME = "auth_config"
        private const val KEY_TOKEN = "token"
        private const val KEY_LICENSE_TOKEN = "license_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_ORG_ID = "org_id"
        private const val KEY_ORG_NAME = "org_name"
        private const val KEY_ACTIVE_UNTIL = "active_until"
    }

    /**
     * 保存 Token
     */
    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
        ApiClient.token = token
    }

    /**
     * 获取 Token
     */
    fun getToken(): String? {
        val token = prefs.getString(KEY_TOKEN, null)
        // Only a stored token overwrites ApiClient.token; when none is stored the field keeps
        // whatever it already held.
        if (token != null) {
            ApiClient.token = token
        }
        return token
    }

    /**
     * 保存 License Token
     */
    fun saveLicenseToken(licenseToken: String) {
        prefs.edit().putString(KEY_LICENSE_TOKEN, licenseToken).apply()
    }

    /**
     * 获取 License Token
     */
    fun getLicenseToken(): String? {
        return prefs.getString(KEY_LICENSE_TOKEN, null)
    }

    /**
     * 是否已登录
     */
    fun isLoggedIn(): Boolean {
        // Going through getToken instead of reading prefs directly also copies the stored token
        // into ApiClient.token.
        return getToken() != null
    }

    /**
     * 保存用户信息
     */
    fun saveUserInfo(user: UserInfo) {
        prefs.edit().apply {
            putLong(KEY_USER_ID, user.id)
            putString(KEY_USER_NAME, user.name)
            putString(KEY_USER_EMAIL, user.email)
            putString(KEY_USER_ROLE, user.role)
            // Without an organization the org keys are not touched, so values from an earlier save
            // stay in the file.
            user.organization?.let {
                putLong(KEY_ORG_ID, it.id)
                putString(KEY_ORG_NAME, it.name)
            }
            putString(KEY_ACTIVE_UNTIL, user.activeUntil)
            apply()
        }
    }

    /**
     * 获取用户信息
     */
    fun getUserInfo(): UserInfo? {
        val userId = prefs.getLong(KEY_USER_ID, 0)
        // An id of 0 means no saved user, so a user whose id really is 0 reads back as null.
        if (userId == 0L) return null

        val orgId = prefs.getLong(KEY_ORG_ID, 0)
        val orgName = prefs.getString(KEY_ORG_NAME, null)

        // Phone is never stored and always comes back null; a missing name or email reads as ""
        // and a missing role as "user".
        return UserInfo(
            id = userId,
            name = prefs.getString(KEY_USER_NAME, "") ?: "",
            email = prefs.getString(KEY_USER_EMAIL, "") ?: "",
            phone = null,
            role = prefs.getString(KEY_USER_ROLE, "user") ?: "user",
            organization = if (orgId > 0 && orgName != null) {
                // The organization is rebuilt only when both parts exist; for example, orgId 5
                // with no stored name gives null.
                OrganizationInfo(orgId, orgName)
            } else null,
            activeUntil = prefs.getString(KEY_ACTIVE_UNTIL, null)
        )
    }

    /**
     * 清除认证信息（登出）
     */
    fun clearAuth() {
        prefs.edit().clear().apply()
        ApiClient.token = null
    }

    /**
     * 保存登录响应数据
     */
    fun saveLoginData(data: LoginData) {
        // Each helper applies its own edit, so the token, user and license token are written as
        // separate batches.
        saveToken(data.token)
        saveUserInfo(data.user)
        // A null license token leaves any previously stored one in place.
        data.licenseToken?.let { saveLicenseToken(it) }
    }

    /**
     * 执行登录并保存数据
     */
    suspend fun login(
        phone: String,
        password: String,
        deviceId: String? = null,
        deviceName: String? = null,
        deviceModel: String? = null,
        osVersion: String? = null,
        appVersion: String? = null
    ): Result<LoginData> {
        val result = apiService.login(
            phone, password, deviceId, deviceName, deviceModel, osVersion, appVersion
        )
        // A failure is returned unchanged and nothing is stored.
        result.onSuccess { data ->
            saveLoginData(data)
        }
        return result
    }

    /**
     * 自动登录验证
     */
    suspend fun autoLogin(deviceId: String, appVersion: String? = null): Result<LoginData> {
        val result = apiService.verifyDevice(deviceId, appVersion)
        result.onSuccess { data ->
            saveLoginData(data)
        }
        return result
    }

    /**
     * 登出并清除本地数据
     */
    suspend fun logout(): Result<Unit> {
        val result = apiService.logout()
        // Local data and ApiClient.token are cleared even when the server call fails; the server's
        // result is still returned.
        clearAuth()
        return result
    }
}
