package com.rensania.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore (Robolectric has none): a provider named
 * "AndroidKeyStore" whose KeyStore holds secret keys by alias in memory, and whose "AES"
 * KeyGenerator takes a KeyGenParameterSpec and keeps the new key under its alias.
 */
public final class DeviceKeyStore extends Provider {
  static final String NAME = "AndroidKeyStore";
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public DeviceKeyStore() {
    super(NAME, "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom unused) {
      // Any other parameter type fails here with ClassCastException, where the device keystore
      // throws InvalidAlgorithmParameterException.
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom unused) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom unused) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      random.nextBytes(bytes);
      // A plain SecretKeySpec exposes its bytes and allows any cipher mode, whereas a device
      // keystore key gives null from getEncoded and allows only the purposes, modes and paddings
      // its spec names.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Always null here; the device keystore gives the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
