/*
 * Stand-in for the device's key store (the Android Keystore), which a JVM does not have: a JCA
 * provider named "AndroidKeyStore" with a KeyStore of that type and an RSA KeyPairGenerator. The
 * generator makes a real RSA pair of the size and alias its KeyGenParameterSpec gives and keeps it
 * in memory by alias; the store hands back its private key, except while the device is locked when
 * the spec asked for an unlocked device. It is installed from the host side
 * (android-keystore.security on the JVM's command line), as the platform installs its own, never
 * by the app. It reads the spec by reflection, since the app's Android classes may come from
 * another class loader than this provider's.
 */
package com.lorvania.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

  /** The key pairs made so far, by alias; they live as long as the process. */
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  /** The aliases whose private key is held back while the device is locked. */
  private static final Set<String> UNLOCK_REQUIRED = ConcurrentHashMap.newKeySet();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
  }

  /** Makes an RSA pair under the alias of the KeyGenParameterSpec it is initialised with. */
  public static final class RsaGenerator extends KeyPairGeneratorSpi {
    private String alias;
    private int keySize = 2048;
    private boolean unlockRequired;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) {
          keySize = size;
        }
        unlockRequired =
            (Boolean) spec.getClass().getMethod("isUnlockedDeviceRequired").invoke(spec);
      } catch (ReflectiveOperationException | RuntimeException e) {
        throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec", e);
      }
      this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (alias == null) {
        throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
      }
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(keySize, random == null ? new SecureRandom() : random);
        KeyPair pair = rsa.generateKeyPair();
        KEYS.put(alias, pair);
        if (unlockRequired) {
          UNLOCK_REQUIRED.add(alias);
        } else {
          UNLOCK_REQUIRED.remove(alias);
        }
        return pair;
      } catch (java.security.GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The key store: private keys by alias. It holds no certificates. */
  public static final class Store extends KeyStoreSpi {

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // Nothing to load: the keys live in memory.
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null || (UNLOCK_REQUIRED.contains(alias) && deviceLocked())
          ? null
          : pair.getPrivate();
    }

    /** Asks the running app's KeyguardManager, found through the thread's class loader. */
    private static boolean deviceLocked() {
      try {
        Object app =
            Class.forName("android.app.ActivityThread", true,
                    Thread.currentThread().getContextClassLoader())
                .getMethod("currentApplication")
                .invoke(null);
        Object keyguard =
            app.getClass().getMethod("getSystemService", String.class).invoke(app, "keyguard");
        return (Boolean) keyguard.getClass().getMethod("isDeviceLocked").invoke(keyguard);
      } catch (ReflectiveOperationException | RuntimeException e) {
        return false;
      }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by the AndroidKeyStore KeyPairGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by the AndroidKeyStore KeyPairGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      throw new KeyStoreException("this store holds no certificates");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the device's key store is not exported");
    }
  }
}
