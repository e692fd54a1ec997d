/*
 * Returns the consent outcome's label, such as "ok" or "declined". When the outcome is OK, it also
 * signs a payload and stores the base64url signature, with its timestamp, in the DeviceSigner's
 * secondaryToken.
 */
package app.update;

import java.security.Signature;

import kotlin.jvm.functions.Function0;

import app.update2.UpdateHelper;

public final class SignedReplyTask implements Function0 {
    public final PageHost host;
    public final ConsentOutcome result;
    public final Signature signature;

    public SignedReplyTask(PageHost host, ConsentOutcome consentOutcome, Signature signature) {
        this.host = host;
        this.result = consentOutcome;
        this.signature = signature;
    }

    @Override
    public final Object invoke() {
        try {
            DeviceSigner deviceSigner = this.host.signer;
            // The signer's clock offset is added to the wall clock as an offset; for example,
            // 1000 ms now plus an offset of -200 gives 800.
            long timestamp = ((Number) TimeSupplier.CURRENT_TIME.invoke()).longValue() + deviceSigner.clockOffset;
            byte[] publicKey = deviceSigner.keys.getPublicKey();
            byte[] payload;
            // Without a public key there is no payload, so signing is skipped but the label is
            // still returned.
            if (publicKey != null) {
                payload = UpdateHelper.buildSignedPayload(UpdateHelper.sha256Prefix(publicKey), PromptStage.ACT, timestamp, "");
            } else {
                payload = null;
            }
            ConsentOutcome outcome = this.result;
            if (outcome == ConsentOutcome.OK) {
                Signature signature = this.signature;
                if (signature != null && payload != null) {
                    signature.update(payload);
                    byte[] sign = signature.sign();
                    deviceSigner.secondaryToken = new TimedToken(timestamp, UpdateHelper.base64UrlEncode(sign));
                }
            }
            return outcome.label;
        } catch (Throwable thrown) {
            // Checked exceptions such as SignatureException from update or sign pass through
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
