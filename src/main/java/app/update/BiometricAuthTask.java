/*
 * Shows a system biometric prompt titled with the given text. The Signature is bound to the prompt
 * as a CryptoObject, and the outcome goes to a BiometricAuthCallback, which receives the reply
 * bridge and the host bundled as one BridgeHost.
 */
package app.update;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.hardware.biometrics.BiometricManager;

import java.security.Signature;

import me.briveno.corvise.R;

public final class BiometricAuthTask implements Runnable {
    public final PageHost host;
    public final String title;
    public final Signature signature;
    public final QuestionReply bridge;

    public BiometricAuthTask(PageHost updateHost, String str, Signature signature2, QuestionReply questionReply) {
        this.host = updateHost;
        this.title = str;
        this.signature = signature2;
        this.bridge = questionReply;
    }

    @Override
    public final void run() {
        PageHost updateHost = this.host;
        BridgeHost bridgeHost = new BridgeHost(this.bridge, updateHost);
        Context context = updateHost.activity;
        String str = this.title;
        Signature signature2 = this.signature;
        BiometricAuthCallback biometricAuthCallback = new BiometricAuthCallback(bridgeHost);
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
        builder.setTitle(str);
        builder.setSubtitle(context.getString(R.string.confirm_hint));
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        // The callback runs on the activity's main executor. The new CancellationSignal is not
        // kept, so nothing here can cancel the prompt.
        builder.build().authenticate(new BiometricPrompt.CryptoObject(signature2), new CancellationSignal(), context.getMainExecutor(), biometricAuthCallback);
    }
}
