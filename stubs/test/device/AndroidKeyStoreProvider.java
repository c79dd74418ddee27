/*
 * Stand-in for the device's AndroidKeyStore (its hardware-backed keys can't be had under
 * Robolectric): a security provider named "AndroidKeyStore" that really makes, keeps and deletes
 * the RSA pairs and AES keys that a KeyGenParameterSpec describes, under the spec's alias, with the
 * JDK's own generators, so the JDK's crypto signs, verifies, encrypts and decrypts with them. Each
 * pair gets a self-signed certificate from the spec's subject, serial and dates. Of the
 * user-authentication settings it keeps one rule: like the device, it makes no key that needs user
 * authentication while no secure lock screen is set. It is the device's part of the host: install()
 * it before the plug-in runs.
 */
package device;

import android.app.KeyguardManager;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

public final class AndroidKeyStoreProvider extends Provider {

  public static final String NAME = "AndroidKeyStore";

  /** The device's one store, seen by every KeyStore.getInstance("AndroidKeyStore"). */
  private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Installs this provider, in place of one that an earlier class loader installed. */
  public static void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // The device's RSA generator also takes the older KeyPairGeneratorSpec; this stub refuses any
    // spec other than KeyGenParameterSpec.
    if (!(params instanceof KeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
    }
    return (KeyGenParameterSpec) params;
  }

  /** The device refuses at generation a key that needs user authentication while no lock is set. */
  private static void requireLockFor(KeyGenParameterSpec spec) {
    if (spec.isUserAuthenticationRequired()
        && !RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isDeviceSecure()) {
      throw new ProviderException("Keystore key generation failed");
    }
  }

  /** Makes an RSA pair, kept under the spec's alias with a self-signed certificate. */
  public static final class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new IllegalArgumentException("A KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = specOf(params);
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) {
        throw new IllegalStateException("Not initialized");
      }
      requireLockFor(spec);
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // The entry holds the JDK's own keys, usable in any mode and at any time. On the device
        // the key material stays inside the store, and the spec's purposes, paddings and
        // authentication rules bind each use.
        ENTRIES.put(spec.getKeystoreAlias(),
            new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
        return pair;
      } catch (GeneralSecurityException | org.bouncycastle.operator.OperatorException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** Makes an AES key, kept under the spec's alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = specOf(params);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("Not initialized");
      }
      requireLockFor(spec);
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // With no key size in the spec this stub makes a 256-bit key, while the device's AES
        // generator defaults to 128 bits.
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        SecretKey key = generator.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
        return key;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** The store's view: entries are made by the generators above, and read or deleted here. */
  public static final class Store extends KeyStoreSpi {

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
      return ENTRIES.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
      }
      return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry
          ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    /** The device's store has nothing to load: it is always there. */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    // Keys are only made by the generators; the rest of the store API is not kept here.

    @Override
    public Date engineGetCreationDate(String alias) {
      // The device's store answers with the key's creation date; this stub throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // The device's store imports keys through setEntry with a KeyProtection; this stub throws on
      // every key import.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      // The device's store looks up a certificate's alias; this stub throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
