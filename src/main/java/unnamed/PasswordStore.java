package unnamed;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the VPN password only as "passwordCiphertext": AES-GCM under a key of the Android
 * Keystore, stored as base64 of the 12-byte IV followed by the sealed bytes.
 */
public final class PasswordStore {
    private static final String KEY_ALIAS = "vpnAccountPassword";
    private static final String KEY_CIPHERTEXT = "passwordCiphertext";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public SharedPreferences prefs;

    /** The stored password, or "" when none is stored; an unreadable one throws. */
    public String readPassword() throws PasswordStorageException {
        // Only an absent entry reads as ""; a present but damaged one throws instead.
        String stored = prefs.getString(KEY_CIPHERTEXT, null);
        if (stored == null) return "";
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV and the sealed text follows; 128 is the GCM tag length
            // in bits. Data shorter than 12 bytes throws and is caught below.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 0, 12));
            // GCM checks the tag in doFinal, so any changed byte throws instead of returning wrong
            // text.
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every cause, a missing key included, becomes the same exception without detail.
            throw new PasswordStorageException();
        }
    }

    /** Seals the password into the editor and commits it; any failure, a false commit included, throws. */
    public static void savePassword(String password, SharedPreferences.Editor editor) throws PasswordStorageException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider picks a fresh one for each seal, and getIV returns
            // it.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            // The IV must be 12 bytes because readPassword always splits there. commit, not apply,
            // is used so that a failed write reaches the caller.
            if (iv.length != 12 || !editor.putString(KEY_CIPHERTEXT, Base64.encodeToString(data, Base64.NO_WRAP)).commit()) {
                throw new PasswordStorageException();
            }
        } catch (Exception e) {
            throw new PasswordStorageException();
        }
    }

    // The key is made on first save; reading never makes one.
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded before any entry can be read.
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        // Reading never makes a key, because a new key couldn't open a stored ciphertext anyway.
        if (!create) throw new PasswordStorageException();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is AES-256 for GCM without padding, allowed to both encrypt and decrypt, to
        // match TRANSFORMATION.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
