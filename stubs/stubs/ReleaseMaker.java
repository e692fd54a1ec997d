/*
 * Makes a release in the stand-in server's folder: a real APK that aapt builds from a manifest
 * (package and versionCode as given), the manifest JSON that UpdateHelper.parseManifest accepts,
 * and its signature as verifyManifest checks it: SHA256withECDSA over the fixed prefix and the
 * manifest bytes, in Base64. The stand-in signs with its own key, so checks that should see an
 * offer are built with publicKey() in place of the app's key.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseMaker {
    private static final KeyPair KEYS = newKeys();

    public static PublicKey publicKey() {
        return KEYS.getPublic();
    }

    /** A key that did not sign the release. */
    public static PublicKey otherKey() {
        return newKeys().getPublic();
    }

    /** Builds an APK for packageName at versionCode into folder as corvise-<version>.apk. */
    public static File apk(File folder, String packageName, String version, long code) throws Exception {
        File work = Files.createTempDirectory("release").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + version + "\"><application/></manifest>");
        File apk = new File(folder, "corvise-" + version + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        return apk;
    }

    /** The manifest that offers apk as version; changes may alter any field before it is signed. */
    public static JSONObject manifest(File apk, String version, long code) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        JSONObject note = new JSONObject().put("version", version)
                .put("ru", new JSONArray().put("Исправления")).put("en", new JSONArray().put("Fixes"));
        return new JSONObject().put("app", "me.briveno.corvise").put("version", version).put("code", code)
                .put("file", apk.getName()).put("bytes", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("min_sdk", 30).put("released", "2026-12-20").put("notes", new JSONArray().put(note));
    }

    /** Writes android.json and android.json.sig into folder, signed with the stand-in's key. */
    public static void publish(File folder, JSONObject manifest) throws Exception {
        byte[] json = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KEYS.getPrivate());
        signature.update("Corvise update manifest v1\n".getBytes(StandardCharsets.UTF_8));
        signature.update(json);
        Files.write(new File(folder, "android.json").toPath(), json);
        Files.writeString(new File(folder, "android.json.sig").toPath(), Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
