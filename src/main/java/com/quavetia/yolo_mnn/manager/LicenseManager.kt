/*
 * Checks a license token shaped as "payload.signature" from AuthManager. It computes an
 * HMAC-SHA256 hex digest over the Base64 payload text and compares it in constant time with the
 * signature. Only on a match is the payload decoded and its "exp" seconds field read to give
 * expired, expiring-soon or valid. A last-usage time in this class's own preferences lets
 * checkLicense spot a clock moved backwards. That time is written only by updateLastUsageTime, so
 * callers must call it for that check to apply.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.util.Base64
import android.util.Log
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class LicenseManager(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val authManager = AuthManager(context)

    val licenseToken: String? get() = authManager.getLicenseToken()

    fun checkLicense(): LicenseCheckResult {
        val token = licenseToken
        if (token.isNullOrBlank()) {
            Log.d(TAG, "无 license token")
            return LicenseCheckResult.NoLicense
        }

        // A token with no dot or with more than one dot fails here, and a format error is reported
        // as InvalidSignature.
        val parts = token.split(".")
        if (parts.size != 2) {
            Log.w(TAG, "License token 格式无效")
            return LicenseCheckResult.InvalidSignature
        }

        val payloadBase64 = parts[0]
        val signature = parts[1]

        // The signature is checked on the raw Base64 text before any decoding, so an unsigned
        // payload is never parsed.
        if (!verifySignature(payloadBase64, signature)) {
            Log.w(TAG, "License 签名验证失败")
            return LicenseCheckResult.InvalidSignature
        }

        return try {
            val json = JSONObject(String(Base64.decode(payloadBase64, Base64.URL_SAFE or Base64.NO_WRAP)))
            // "exp" is in seconds and is scaled to milliseconds to compare with currentTimeMillis.
            // A missing or non-numeric "exp" throws and ends as InvalidSignature.
            val expiresAt = json.getLong("exp") * 1000
            val now = System.currentTimeMillis()

            // Expiry is tested before clock rollback, so an expired token reports Expired even if
            // the clock was also moved back.
            if (now > expiresAt) {
                Log.w(TAG, "License 已过期")
                return LicenseCheckResult.Expired(expiresAt)
            }

            // Clock set back more than a minute before the last recorded use
            val lastTime = prefs.getLong(KEY_LAST_USAGE_TIME, 0)
            // A stored 0 means no use was ever recorded. With last use at 10_000_000 and now at
            // 9_930_000, the clock went back 70 s, past the 60 s allowance.
            if (lastTime > 0 && now < lastTime - 60_000) {
                Log.w(TAG, "检测到系统时间被修改，当前: $now, 上次使用: $lastTime")
                return LicenseCheckResult.TimeManipulated
            }

            // Integer division truncates: 7.9 days left gives 7 (ExpiringSoon), 8.1 gives 8
            // (Valid), and under one day gives 0.
            val daysLeft = (expiresAt - now) / (24 * 60 * 60 * 1000)
            if (daysLeft <= EXPIRING_SOON_DAYS) {
                Log.d(TAG, "License 即将过期，剩余 $daysLeft 天")
                return LicenseCheckResult.ExpiringSoon(expiresAt, daysLeft.toInt())
            }

            Log.d(TAG, "License 有效，剩余 $daysLeft 天")
            LicenseCheckResult.Valid
        } catch (e: Exception) {
            Log.e(TAG, "License payload 解析失败", e)
            LicenseCheckResult.InvalidSignature
        }
    }

    fun updateLastUsageTime() {
        prefs.edit().putLong(KEY_LAST_USAGE_TIME, System.currentTimeMillis()).apply()
    }

    fun clearLicense() {
        prefs.edit().clear().apply()
        Log.d(TAG, "License 已清除")
    }

    private fun verifySignature(data: String, signature: String): Boolean {
        return try {
            constantTimeEquals(hmacSha256(data, HMAC_SECRET), signature)
        } catch (e: Exception) {
            Log.e(TAG, "签名验证异常", e)
            false
        }
    }

    private fun hmacSha256(data: String, secret: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val spec = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
        mac.init(spec)
        // Gives 64 lowercase hex characters, so the signature must use the same case to match.
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * OR-ing the XOR of every character pair runs the full length no matter where a mismatch is.
     * Only a length difference returns early.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var result = 0
        for (i in a.indices) {
            result = result or (a[i].code xor b[i].code)
        }
        return result == 0
    }

    companion object {
        private const val TAG = "LicenseManager"
        private const val PREF_NAME = "license_config"
        private const val KEY_LAST_USAGE_TIME = "last_usage_time"
        private const val HMAC_SECRET = "YOUR_HMAC_SECRET"
        const val EXPIRING_SOON_DAYS = 7
    }
}
