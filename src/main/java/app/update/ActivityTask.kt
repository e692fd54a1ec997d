/*
 * Runs one of several actions picked by kind against the bound receiver. Kind 0 clears stored keys
 * and tokens and generates a new EC signing pair. When the device has a screen lock, it also makes
 * a second pair that needs user authentication. It then returns a JSON record holding both public
 * keys and a readable device name. Kind 1 loads the web view. Kind 2 moves the update flow forward
 * depending on install permission and notification permission. Any other kind does nothing: the
 * back dispatcher that it once refreshed now does that itself.
 */
package app.update

import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import kotlin.jvm.internal.FunctionReference
import app.update2.UpdateHelper
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import me.briveno.corvise.MainActivity
import org.json.JSONObject

class ActivityTask(boundReceiver: Any?, functionClass: Class<*>, name: String, signature: String, val kind: Int) : FunctionReference(0, boundReceiver, functionClass, name, signature, 0), Function0<Any?> {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val host = receiver as PageHost

                // Cached tokens are dropped along with clearKeys, so the signer does not keep
                // tokens made with keys that are about to be replaced.
                host.signer.primaryToken = null
                host.signer.secondaryToken = null
                val keyStoreManager = host.keys
                keyStoreManager.clearKeys()
                // DeviceSigner reads this same alias when it signs requests.
                val ownKeyBuilder = KeyGenParameterSpec.Builder("corvise.own", KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)

                KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
                    initialize(ownKeyBuilder.build())
                }.generateKeyPair()

                val keyguardManager = (keyStoreManager.context as MainActivity).getSystemService(KeyguardManager::class.java)!!

                // The user-authenticated key is only created when the device has a screen lock
                if (keyguardManager.isDeviceSecure()) {
                    val actKeyBuilder = KeyGenParameterSpec.Builder("corvise.act", KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)

                    actKeyBuilder.setUserAuthenticationRequired(true)

                    // A timeout of 0 means each signing with this key needs a fresh
                    // device-credential or strong-biometric authentication.
                    actKeyBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)

                    KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
                        initialize(actKeyBuilder.build())
                    }.generateKeyPair()
                }

                val json = JSONObject()
                val ownPublicKey = keyStoreManager.getPublicKey()
                checkNotNull(ownPublicKey)

                val keyJson = json.put("key", UpdateHelper.base64UrlEncode(ownPublicKey))
                // Without a screen lock no act key exists, so getCertificate gives null and
                // act_key is written as JSON null.
                val cert = (keyStoreManager.keyStore as KeyStore).getCertificate("corvise.act")

                keyJson.put("act_key", cert?.publicKey?.encoded?.let { UpdateHelper.base64UrlEncode(it) } ?: JSONObject.NULL)
                var model = Build.MODEL
                var manufacturer = Build.MANUFACTURER

                // Example: manufacturer samsung with model SM-G9 gives Samsung SM-G9. Model Pixel
                // 7 already starts with Google, ignoring case, so it stays as it is.
                if (!model.regionMatches(0, manufacturer, 0, manufacturer.length, true)) {
                    if (manufacturer.isNotEmpty()) {
                        val firstChar = manufacturer[0]
                        val upperCase = firstChar.uppercase(Locale.ROOT)
                        val rest = manufacturer.substring(1)
                        manufacturer = upperCase + rest
                    }
                    model = "$manufacturer $model"
                }
                json.put("name", model)

                return json
            }
            1 -> {
                val mainActivity: MainActivity = this.receiver as MainActivity
                mainActivity.loadWebView()
                return Unit
            }
            2 -> {
                val notificationActivity: MainActivity = this.receiver as MainActivity
                // When the state is allow, the user goes to the unknown-sources settings.
                // Otherwise pending work is retried if notifications may be posted, which is
                // always the case below Android 13. If they may not, the permission is requested
                // first.
                if (UpdateManager.getStateJson().optString("state") == "allow") {
                    UpdateManager.openInstallPermissionSettings()
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    UpdateManager.continueUpdate()
                } else {
                    notificationActivity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS")
                }
                return Unit
            }
            else -> {
                return Unit
            }
        }
    }
}
