/*
 * Checks LicenseManager.checkLicense against licence tokens stored through AuthManager, covering a
 * missing token and two tokens that must be rejected.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Stores the token only when it is non-null, then asks a fresh LicenseManager to check
     * whatever is stored.
     */
    private fun check(token: String?): LicenseCheckResult {
        token?.let { AuthManager(context).saveLicenseToken(it) }
        return LicenseManager(context).checkLicense()
    }

    @Test
    fun noTokenIsNoLicense() = assertEquals(LicenseCheckResult.NoLicense, check(null))

    @Test
    fun malformedTokenIsInvalidSignature() =
        assertEquals(LicenseCheckResult.InvalidSignature, check("a.b.c"))

    @Test
    fun wellFormedPayloadWithoutTheRightSignatureIsInvalid() {
        val payload = Base64.encodeToString("{\"exp\":4102444800}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // A payload that decodes cleanly, followed by 64 zeros as its signature, still yields
        // InvalidSignature, so a well-formed payload alone does not pass.
        assertEquals(LicenseCheckResult.InvalidSignature, check("$payload.${"0".repeat(64)}"))
    }
}
