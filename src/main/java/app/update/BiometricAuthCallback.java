/*
 * Turns the result of a biometric prompt into a SignedReplyTask for the owner's host and posts it
 * to the owner's reply. An error is logged with its code and reported as NO_LOCK or DECLINED,
 * with no signature. A success is reported as OK, with the Signature from the crypto object when
 * one was attached.
 */
package app.update;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import android.hardware.biometrics.BiometricPrompt;


import app.update2.UpdateHelper;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final BridgeHost owner;

    public BiometricAuthCallback(BridgeHost bridgeHost) {
        super();
        this.owner = bridgeHost;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "words");
        UpdateHelper.logEvent("person_not_shown", new Pair("code", Integer.valueOf(errorCode)));
        SignedReplyTask signedReplyTask = new SignedReplyTask(this.owner.host, errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL ? ConsentOutcome.NO_LOCK : ConsentOutcome.DECLINED, null);
        this.owner.reply.post(signedReplyTask);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        BiometricPrompt.CryptoObject cryptoObject;
        Intrinsics.checkNotNullParameter(authenticationResult, "result");
        // A prompt started without a CryptoObject gives null here, so an OK result can arrive with
        // no signature.
        SignedReplyTask signedReplyTask = new SignedReplyTask(this.owner.host, ConsentOutcome.OK, (cryptoObject = authenticationResult.getCryptoObject()) == null ? null : cryptoObject.getSignature());
        this.owner.reply.post(signedReplyTask);
    }
}
