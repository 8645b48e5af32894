/*
 * Keeps one session string encrypted with an AES-256-GCM key held in the Android Keystore, in a
 * no-backup file written through AtomicFile. The file holds a version byte of 1, a 12-byte IV and
 * the ciphertext with its tag, authenticated with AAD bound to the package name. A separate marker
 * file records sign-out: save deletes it, clear creates it and also deletes the key and the file,
 * and load returns "" while it exists. Any failure in save or load calls clear, so a session that
 * can't be written or decrypted is wiped rather than kept.
 */
package com.rensania.account;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SessionVault {
    static final String ALIAS = "ramp_rivals_account_v1";
    private static final int MAX = 16 * 1024;
    private final Context context;

    public SessionVault(Context context) {
        this.context = context.getApplicationContext();
    }

    private AtomicFile file() {
        // AtomicFile commits a write only on finishWrite; failWrite discards the partial write.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "rr_session_v1.enc"));
    }

    private File tombstone() {
        return new File(context.getNoBackupFilesDir(), "rr_session_signed_out");
    }

    private byte[] aad() {
        // Binds the ciphertext to this package and format; decrypting with different AAD fails the
        // tag check.
        return (context.getPackageName() + ":rr-session:1").getBytes(StandardCharsets.UTF_8);
    }

    private KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore store = store();
        // Load passes create=false so a missing key throws instead of making a fresh key that
        // could never decrypt the old file.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IOException("Key absent");
        KeyGenerator generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    public synchronized boolean save(String value) {
        byte[] plain = null; FileOutputStream output = null;
        try {
            plain = value.getBytes(StandardCharsets.UTF_8);
            // An empty value or one over 16384 UTF-8 bytes is refused without touching the stored
            // state.
            if (plain.length == 0 || plain.length > MAX) return false;

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(aad());
            byte[] iv = cipher.getIV();
            // Load reads exactly bytes 1 to 12 as the IV, so any other length would make the file
            // unreadable.
            if (iv.length != 12) throw new IOException("IV");
            byte[] encrypted = cipher.doFinal(plain);

            output = file().startWrite();
            // A 1-byte session gives 1 version byte + 12 IV bytes + 1 ciphertext byte + 16 tag
            // bytes = 30 bytes.
            output.write(1); output.write(iv); output.write(encrypted);
            file().finishWrite(output); output = null;

            // The marker is removed only after the new file is committed; if it can't be deleted
            // the save counts as failed and everything is cleared.
            if (tombstone().exists() && !tombstone().delete()) throw new IOException("Logout marker");
            return true;
        } catch (Exception ignored) {
            // A failed save wipes everything, including any earlier session.
            if (output != null) file().failWrite(output);
            clear();
            return false;
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized String load() {
        // The sign-out marker wins over any file still present.
        if (tombstone().exists() || !file().getBaseFile().exists()) return "";
        byte[] plain = null;
        try (FileInputStream input = file().openRead()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024]; int total = 0, read;
            // Envelope: version byte, 12-byte IV, ciphertext and 16-byte tag; read one byte past the limit.
            while ((read = input.read(chunk, 0, Math.min(chunk.length, MAX + 30 - total))) > 0) {
                buffer.write(chunk, 0, read); total += read;
                if (total >= MAX + 30) break;
            }
            byte[] data = buffer.toByteArray();
            // The minimum of 30 is the 29 fixed bytes plus one ciphertext byte, the maximum MAX +
            // 29 is 1 + 12 + 16384 + 16, and the extra read catches a file longer than what the
            // loop took in.
            if (input.read() != -1 || data.length < 30 || data.length > MAX + 29 || data[0] != 1)
                throw new IOException("Envelope");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                Arrays.copyOfRange(data, 1, 13)));
            cipher.updateAAD(aad());
            // doFinal checks the tag, so a changed file, different AAD or different key throws and
            // leads to clear.
            plain = cipher.doFinal(data, 13, data.length - 13);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clear(); return "";
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized boolean clear() {
        boolean markerCommitted = false;
        try (FileOutputStream marker = new FileOutputStream(tombstone())) {
            // Syncing forces the marker to disk before the key is deleted.
            marker.write(1); marker.getFD().sync(); markerCommitted = true;
        } catch (Exception ignored) {}
        boolean keyDeleted = false;
        try { KeyStore keyStore = store(); keyStore.deleteEntry(ALIAS);
            keyDeleted = !keyStore.containsAlias(ALIAS);
        } catch (Exception ignored) {}
        // Whether the file deletion succeeded does not affect the result.
        try { file().delete(); } catch (Exception ignored) {}
        // Either the marker or the deleted key keeps the old session from loading.
        return markerCommitted || keyDeleted;
    }
}
