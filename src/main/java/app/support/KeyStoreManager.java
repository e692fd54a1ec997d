/*
 * Wraps one of three setups, chosen by constructor: an activity with the Android key store loaded,
 * a Matcher, or a Window. In the Window setup, context holds the window's insets controller and
 * keyStore holds the window. clearKeys and getPublicKey need keyStore to be a KeyStore, so they
 * only work after the activity constructor. getGroups needs context to be a Matcher.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;

import android.view.Window;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import me.briveno.corvise.MainActivity;

public class KeyStoreManager {
    public final Object context;
    public Object keyStore;

    public KeyStoreManager(MainActivity mainActivity) {
        try {
            Intrinsics.checkNotNullParameter(mainActivity, "context");
            this.context = mainActivity;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded before it can be queried, and load(null) does
            // this with no stream or password.
            keyStore.load(null);
            this.keyStore = keyStore;
        } catch (Throwable th) {
            // A checked exception from getInstance or load leaves the constructor unchecked by way
            // of sneakyThrow.
            throw sneakyThrow(th);
        }
    }

    public KeyStoreManager(Matcher matcher, String input) {
        this.context = matcher;
    }

    public KeyStoreManager(Window window) {
        this.context = window.getInsetsController();
        this.keyStore = window;
    }

    public void clearKeys() throws KeyStoreException {
        // Only these two aliases are removed. An alias that is not present is skipped, so
        // deleteEntry is never called for it.
        for (String str : Arrays.asList("corvise.own", "corvise.act")) {
            KeyStore keyStore = (KeyStore) this.keyStore;
            if (keyStore.containsAlias(str)) {
                keyStore.deleteEntry(str);
            }
        }
    }

    public List getGroups() {
        // In the Matcher setup the keyStore field caches the group list. The first call creates it
        // and later calls return the same instance.
        if (this.keyStore == null) {
            this.keyStore = new GroupList(this);
        }
        GroupList groupList = (GroupList) this.keyStore;
        Intrinsics.checkNotNull(groupList);
        return groupList;
    }

    public byte[] getPublicKey() throws KeyStoreException {
        Certificate certificate = ((KeyStore) this.keyStore).getCertificate("corvise.own");
        // If there is no certificate under "corvise.own", the method returns null instead of
        // throwing.
        Key publicKey = certificate != null ? certificate.getPublicKey() : null;
        if (publicKey != null) {
            return publicKey.getEncoded();
        }
        return null;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
