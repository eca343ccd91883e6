/*
 * Provides a device ID that persists in its own preferences file, plus device, OS and app version
 * strings read from Build and PackageManager. getDeviceId reads ANDROID_ID only once. It uses a
 * random UUID instead when that value is missing, empty or equal to one fixed string, and then
 * saves the result. The other methods read live values on each call and fall back to defaults when
 * the package lookup throws.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID

/**
 * 设备管理
 */
class DeviceManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "device_config"
        private const val KEY_DEVICE_ID = "device_id"
    }

    /**
     * 获取设备唯一标识
     *
     * 优先使用 ANDROID_ID，如果为空或为通用值则生成 UUID
     */
    fun getDeviceId(): String {
        // A saved ID always wins, so the system is queried only when the file has none.
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            // 尝试获取 ANDROID_ID
            id = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                // An exception is handled like a missing ANDROID_ID and leads to a UUID.
                null
            }

            // 如果ANDROID_ID为空或是已知的通用值，则生成UUID
            if (id.isNullOrEmpty() || id == "9774d56d682e549c") {
                // The UUID is random, so this ID lasts only as long as the preferences file does.
                id = UUID.randomUUID().toString()
            }

            // 保存设备ID
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        // id cannot be null here, because it was either read from prefs or assigned above.
        return id!!
    }

    /**
     * 获取设备名称
     */
    fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * 获取设备型号
     */
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    /**
     * 获取操作系统版本
     */
    fun getOsVersion(): String {
        // For example, release "14" with SDK 34 gives "Android 14 (API 34)".
        return "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    /**
     * 获取应用版本名称
     */
    fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName becomes "unknown", the same as a failed lookup.
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * 获取应用版本号
     */
    fun getAppVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: Exception) {
            // 0 is returned when the package lookup throws.
            0
        }
    }
}
