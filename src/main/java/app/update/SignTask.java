/*
 * Runs one of two update steps, chosen by kind. Kind 0 prepares a SHA256withECDSA signer from the
 * "corvise.act" private key in the host's key store. If it succeeds, it hands the signer, the
 * payload string and the reply to a BiometricAuthTask posted on the host's handler; otherwise it
 * replies "no_lock". Every other kind continues an update only while UpdateManager.state still
 * equals the state the task was created with: a found file leads to an install, and no file leads
 * to a download. Throwables are rethrown unchanged through sneakyThrow.
 */
package app.update;

import kotlin.Pair;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;

import app.support.KeyStoreManager;
import app.update2.UpdateHelper;

public final class SignTask implements Runnable {
    public final int kind;
    /**
     * Target, extra and payload change meaning with kind. For kind 0 they are the PageHost, a
     * QuestionReply and a String. For the others they are an UpdateState, a File that may be null,
     * and an UpdateInfo.
     */
    public final Object target;
    public final Object extra;
    public final Object payload;

    public SignTask(Object target, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            switch (this.kind) {
                case 0:
                    PageHost host = (PageHost) target;
                    KeyStoreManager keys = host.keys;
                    Signature ecSignature = null;
                    try {
                        KeyStore keyStore = (KeyStore) keys.keyStore;
                        // A missing key yields null, so ecSignature stays null and the reply below
                        // is "no_lock".
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey("corvise.act", null);
                        if (privateKey != null) {
                            Signature signer = Signature.getInstance("SHA256withECDSA");
                            signer.initSign(privateKey);
                            ecSignature = signer;
                        }
                    } catch (InvalidKeyException e) {
                        UpdateHelper.logEvent("act_key_gone", new Pair("error", e));
                    } catch (UnrecoverableKeyException e2) {
                        UpdateHelper.logEvent("act_key_gone", new Pair("error", e2));
                    }
                    QuestionReply reply = (QuestionReply) extra;
                    if (ecSignature != null) {
                        host.handler.post(new BiometricAuthTask(host, (String) payload, ecSignature, reply));
                        break;
                    } else {
                        reply.reply("no_lock");
                        break;
                    }
                default:
                    UpdateState expectedState = (UpdateState) target;
                    File found = (File) extra;
                    UpdateInfo info = (UpdateInfo) payload;

                    // If the state changed while this task waited in the queue, nothing happens.
                    boolean stateUnchanged = (UpdateManager.state == expectedState);

                    if (stateUnchanged) {
                        if (found != null) {
                            UpdateManager.startInstall(new ReadyState(info, found));
                            break;
                        } else {
                            UpdateManager.startDownload(info);
                            break;
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Lets the key store's checked exceptions pass through run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
