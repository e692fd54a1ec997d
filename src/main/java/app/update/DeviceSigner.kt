/*
 * Signs request details with the keystore key under the own alias and wraps the Base64url
 * signature with its timestamp in a TimedToken, which formatDevice turns into a device string.
 */
package app.update

import app.support.KeyStoreManager
import app.update2.UpdateHelper
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

class DeviceSigner(@JvmField val keys: KeyStoreManager) {

    @JvmField
    var primaryToken: TimedToken? = null
    @JvmField
    var secondaryToken: TimedToken? = null
    @JvmField
    var clockOffset = 0L

    fun signRequest(
        deviceId: String,
        stage: PromptStage,
        timestampMs: Long,
        body: String
    ): TimedToken {
        val payload = UpdateHelper.buildSignedPayload(deviceId, stage, timestampMs, body)
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            // The alias must match the key ActivityTask generates; if none exists, getKey yields
            // null and the cast to PrivateKey throws.
            initSign((keys.keyStore as KeyStore).getKey("corvise.own", null) as PrivateKey)
            update(payload)
        }.sign()
        return TimedToken(timestampMs, UpdateHelper.base64UrlEncode(signature))
    }

    companion object {
        /**
         * Example: token abc with timestamp 5 and token sig gives device abc.5.sig.
         */
        @JvmStatic
        fun formatDevice(token: String, timedToken: TimedToken): String =
            "device $token.${timedToken.timestamp}.${timedToken.token}"
    }
}
