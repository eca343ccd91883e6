package com.quavetia.yolo_mnn.manager

/**
 * 授权检查结果
 */
sealed class LicenseCheckResult {
    /** 授权有效 */
    object Valid : LicenseCheckResult()

    /** 无授权 */
    object NoLicense : LicenseCheckResult()

    /** 签名无效 */
    object InvalidSignature : LicenseCheckResult()

    /** 时间被篡改 */
    object TimeManipulated : LicenseCheckResult()

    /** 授权已过期 */
    data class Expired(val expiredAt: Long) : LicenseCheckResult()

    /** 即将过期 */
    data class ExpiringSoon(val expireAt: Long, val remainingDays: Int) : LicenseCheckResult()
}
