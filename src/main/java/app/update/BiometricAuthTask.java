/*
 * Shows a system biometric prompt titled with the given text. The Signature is bound to the prompt
 * as a CryptoObject, and the outcome goes to a BiometricAuthCallback, which receives the reply
 * and the host bundled as one BridgeHost.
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
    public final QuestionReply reply;

    public BiometricAuthTask(PageHost host, String title, Signature signature, QuestionReply reply) {
        this.host = host;
        this.title = title;
        this.signature = signature;
        this.reply = reply;
    }

    @Override
    public final void run() {
        PageHost host = this.host;
        BridgeHost bridgeHost = new BridgeHost(this.reply, host);
        Context context = host.activity;
        String title = this.title;
        Signature signature = this.signature;
        BiometricAuthCallback biometricAuthCallback = new BiometricAuthCallback(bridgeHost);
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
        builder.setTitle(title);
        builder.setSubtitle(context.getString(R.string.confirm_hint));
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        // The callback runs on the activity's main executor. The new CancellationSignal is not
        // kept, so nothing here can cancel the prompt.
        builder.build().authenticate(new BiometricPrompt.CryptoObject(signature), new CancellationSignal(), context.getMainExecutor(), biometricAuthCallback);
    }
}
