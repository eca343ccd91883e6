/*
 * Runs the startup gate in a fixed order of version, then license, then model, and reports results
 * only by writing the MutableStates it receives, which NailDetectionApp renders from. A forced
 * update returns before the license is looked at. Expired, bad-signature and time-manipulation
 * results all end in EXPIRED, while a missing license logs the user out and still ends in READY.
 * Only a user who is still logged in and READY gets the model check, whose result only fills the
 * new-model dialog.
 */
package com.quavetia.yolo_mnn

import androidx.compose.runtime.MutableState
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.LicenseCheckResult
import com.quavetia.yolo_mnn.manager.LicenseManager
import com.quavetia.yolo_mnn.manager.ModelCheckManager
import com.quavetia.yolo_mnn.manager.ModelCheckResult
import com.quavetia.yolo_mnn.manager.VersionCheckManager
import com.quavetia.yolo_mnn.manager.VersionCheckResult
import com.quavetia.yolo_mnn.network.models.AppVersionInfo
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.ui.screen.ExpiredReason

internal suspend fun runStartupChecks(
    versionCheckManager: VersionCheckManager,
    licenseManager: LicenseManager,
    authManager: AuthManager,
    modelCheckManager: ModelCheckManager,
    isLoggedIn: MutableState<Boolean>,
    forceUpdateInfo: MutableState<AppVersionInfo?>,
    startupState: MutableState<StartupState>,
    optionalUpdateInfo: MutableState<AppVersionInfo?>,
    expiredReason: MutableState<ExpiredReason>,
    expiredAt: MutableState<Long?>,
    newModelInfo: MutableState<ModelInfo?>
) {
    // Logged-out users skip the version check entirely; an optional update is only recorded and
    // the checks continue.
    if (isLoggedIn.value) {
        when (val versionResult = versionCheckManager.checkVersion()) {
            is VersionCheckResult.ForceUpdate -> {
                forceUpdateInfo.value = versionResult.info
                startupState.value = StartupState.FORCE_UPDATE
                return
            }

            is VersionCheckResult.OptionalUpdate -> {
                optionalUpdateInfo.value = versionResult.info
            }

            else -> { /* 无需处理 */
            }
        }
    }

    // startupState is still CHECKING at this point, and each branch below, including the
    // logged-out else, sets it to something else.
    if (isLoggedIn.value) {
        when (val result = licenseManager.checkLicense()) {
            is LicenseCheckResult.Valid -> {
                licenseManager.updateLastUsageTime()
                startupState.value = StartupState.READY
            }

            is LicenseCheckResult.ExpiringSoon -> {
                licenseManager.updateLastUsageTime()
                startupState.value = StartupState.READY
            }

            is LicenseCheckResult.Expired -> {
                expiredReason.value = ExpiredReason.EXPIRED
                expiredAt.value = result.expiredAt
                startupState.value = StartupState.EXPIRED
            }

            is LicenseCheckResult.InvalidSignature -> {
                expiredReason.value = ExpiredReason.INVALID_SIGNATURE
                startupState.value = StartupState.EXPIRED
            }

            is LicenseCheckResult.TimeManipulated -> {
                expiredReason.value = ExpiredReason.TIME_MANIPULATED
                startupState.value = StartupState.EXPIRED
            }

            is LicenseCheckResult.NoLicense -> {
                // Clearing auth and flipping isLoggedIn sends the user to the login screen, with
                // READY so that screen can render.
                authManager.clearAuth()
                isLoggedIn.value = false
                startupState.value = StartupState.READY
            }
        }
    } else {
        startupState.value = StartupState.READY
    }

    // isLoggedIn is read again because the NoLicense branch may have just set it to false.
    if (isLoggedIn.value && startupState.value == StartupState.READY) {
        when (val modelResult = modelCheckManager.checkModelVersion()) {
            is ModelCheckResult.NewVersionAvailable -> {
                newModelInfo.value = modelResult.modelInfo
            }

            else -> { /* 无需处理 */
            }
        }
    }
}
