/*
 * Wraps the Android Keystore to encrypt and decrypt strings, sign and verify data, and ask the
 * user to authenticate, reporting every outcome as a JSON string. Each alias stands for two
 * keystore entries: an RSA key pair stored under the alias itself for signing, and an AES-CBC key
 * stored under "k" + alias for encryption. One of the generate methods must run for an alias
 * before any other method can use it. The biometric variants set up a Cipher or Signature, bind it
 * to a BiometricPrompt and return "Dialog initiated successfully." at once. Their real result
 * arrives later through the plugin's send methods, on the main thread. Every String result is
 * built by buildStatusJson or buildDataJson as {"status", "data"}, with status OK, ERROR or
 * EXCEPTION.
 */
package app.keystore;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so calls share state only through the AndroidKeyStore entries named by the
 * alias. authenticateWithPrompt is the one instance method; every other method is static.
 */
public class BiometricKeystore {

    /**
     * Encrypts data with the AES key stored under "k" + alias, but only after the user passes a
     * biometric prompt. The returned string only says whether the prompt could be shown. The
     * ciphertext and IV, or an error, are handed to plugin.sendCipherResults from a callback.
     */
    public static String encryptWithBiometric(final String alias, final String data, final BiometricPlugin plugin) {
        // This default is what callers get below API 23, because the whole body is skipped there.
        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The AndroidKeyStore must be loaded before any entry can be read; load(null)
                // takes no stream and no password.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // getEntry returns null when nothing is stored under "k" + alias, which the next
                // check turns into an EXCEPTION status. The cast assumes the entry is a secret
                // key; any other entry type throws ClassCastException, which none of the catch
                // clauses below handle, so it reaches the caller.
                KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry) keyStore.getEntry("k" + alias, null);
                if (key == null) {
                    return buildStatusJson("EXCEPTION", "Failed to obtain a valid secrete Key from AndroidKeyStore");
                }
                final SecretKey secretKey = key.getSecretKey();
                // The transformation has to match the CBC block mode and PKCS7 padding the key was
                // generated with; any other mode or padding makes the keystore refuse the key when
                // the cipher is initialised.
                Cipher myCipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");

                // No IV is passed, so the provider creates a fresh random one for this encryption.
                // It is read back from the cipher after doFinal.
                myCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The main executor runs every callback below on the activity's UI thread, so
                    // the Toasts and plugin calls happen there.
                    java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(plugin.getActivity());
                    // Requires plugin.getActivity() to be a FragmentActivity; any other Activity
                    // throws ClassCastException here, before a prompt exists.
                    BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) plugin.getActivity(), executor,
                            new BiometricPrompt.AuthenticationCallback() {
                                // Called when the prompt ends without success, including when the
                                // user presses the Cancel button. The result sent is "ERROR" with
                                // the numeric code and the message joined by a space, for example
                                // "13 Cancel".
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                            .show();
                                    plugin.sendCipherResults(buildStatusJson("ERROR", errorCode + " " +errString));
                                }

                                // Runs once the user is accepted. The cipher inside result's
                                // CryptoObject is the one wrapped at the authenticate call, now
                                // cleared for use by the keystore.
                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);

                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication succeeded!", Toast.LENGTH_SHORT).show();

                                    try {
                                        // String.getBytes() uses the platform default charset,
                                        // which on Android is UTF-8, so this matches the UTF-8
                                        // decoding in the decrypt methods.
                                        byte[] encryptedData = result.getCryptoObject().getCipher().doFinal(
                                                data.getBytes());
                                        // The IV is only final once doFinal has run.
                                        // Base64.DEFAULT breaks lines and ends with a newline; a
                                        // 16-byte AES IV, for example, becomes 24 characters
                                        // ending in "==" followed by a newline. The decrypt
                                        // methods decode with the same flag, so they accept this
                                        // form.
                                        byte[] iv = result.getCryptoObject().getCipher().getIV();
                                        JSONObject resultJSON = new JSONObject();
                                        resultJSON.put("ciphertext", Base64.encodeToString(encryptedData, Base64.DEFAULT));
                                        resultJSON.put("iv", Base64.encodeToString(iv, Base64.DEFAULT));
                                        // buildDataJson nests resultJSON as an object, so "data"
                                        // holds {"ciphertext", "iv"} and not a string.
                                        plugin.sendCipherResults(buildDataJson("OK",resultJSON));
                                    } catch (JSONException e) {
                                        plugin.sendCipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    } catch (BadPaddingException e) {
                                        plugin.sendCipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    } catch (IllegalBlockSizeException e) {
                                        plugin.sendCipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    }
                                }

                                // BiometricPrompt calls this for each rejected attempt while the
                                // dialog stays open. The plugin can therefore get an
                                // "Authentication failed" ERROR and then, for the same call, a
                                // later OK or error.
                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    Toast.makeText(plugin.getActivity().getApplicationContext(), "Authentication failed",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    plugin.sendCipherResults(buildStatusJson("ERROR", "Authentication failed"));
                                }
                            });

                    // The prompt has a "Cancel" negative button. Pressing it is reported through
                    // onAuthenticationError, not onAuthenticationFailed.
                    BiometricPrompt.PromptInfo promptInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setConfirmationRequired(false)
                                    .build()
                            :
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setConfirmationRequired(false)
                                    .build();

                    // Wrapping the cipher in a CryptoObject ties the authentication to this one
                    // cipher operation. authenticate returns at once and does not wait for the
                    // user.
                    myBiometricPrompt.authenticate(promptInfo,
                            new BiometricPrompt.CryptoObject(myCipher));

                    // OK here only means the prompt was started. The ciphertext comes later
                    // through sendCipherResults.
                    response = buildStatusJson("OK", "Dialog initiated successfully.");
                } else {
                    response = buildStatusJson("ERROR", "Device authentication not supported");
                }

            } catch (NoSuchAlgorithmException e) {
                // Each checked failure before the prompt becomes an EXCEPTION status carrying the
                // exception message. In that case no prompt is shown and the plugin gets no
                // callback.
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (NoSuchPaddingException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            }
        }
        return response;
    }

    /**
     * Decrypts text made by encryptWithBiometric or encryptData, after a biometric prompt.
     * cipherText and iVText must be the Base64 strings from the "ciphertext" and "iv" fields of
     * that result. The plaintext, or an error, is passed to plugin.sendDecipherResults.
     */
    public static String decryptWithBiometric(final String alias, final String cipherText, final String iVText, final BiometricPlugin plugin) {

        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Both strings are decoded before the keystore is touched. Malformed Base64 throws
                // IllegalArgumentException, which no catch clause here handles.
                byte[] iv64 = Base64.decode(iVText, Base64.DEFAULT);
                final byte[] encryptedData64 = Base64.decode(cipherText, Base64.DEFAULT);
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // As in the encrypt path, a missing entry gives null and an EXCEPTION status, and
                // an entry of another type fails the cast.
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("k" + alias, null);
                if (secretKeyEntry == null) {
                    return buildStatusJson("EXCEPTION", "Failed to obtain a valid secrete Key from AndroidKeyStore");
                }
                final SecretKey secretKey = secretKeyEntry.getSecretKey();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                // The IV must be the one produced when this ciphertext was encrypted. An IV that
                // is not 16 bytes long is rejected at init with
                // InvalidAlgorithmParameterException, which is caught below.
                IvParameterSpec ivParams = new IvParameterSpec(iv64);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(plugin.getActivity());

                    // Same callback layout as encryptWithBiometric, but every result goes to
                    // sendDecipherResults.
                    final BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) plugin.getActivity(), executor,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {

                                    super.onAuthenticationError(errorCode, errString);
                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                            .show();
                                    plugin.sendDecipherResults(buildStatusJson("ERROR", errorCode + " " +errString));
                                }

                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication succeeded!", Toast.LENGTH_SHORT).show();

                                    try {
                                        // With the right key but a wrong IV, CBC only garbles the
                                        // first 16-byte block of plaintext, so this can still
                                        // succeed. A wrong key or damaged ciphertext usually ends
                                        // in BadPaddingException instead.
                                        byte[] decryptedData = result.getCryptoObject().getCipher().doFinal(
                                                encryptedData64);
                                        // The bytes are read as UTF-8, the same charset the
                                        // encrypt methods use when turning the text into bytes.
                                        String decryptString = new String(decryptedData, "UTF-8");
                                        JSONObject resultJSON = new JSONObject();
                                        // The key is spelled "decihperedText", and callers must
                                        // read it with that exact spelling; decryptData uses the
                                        // same key.
                                        resultJSON.put("decihperedText", decryptString);
                                        plugin.sendDecipherResults(buildDataJson("OK",resultJSON));
                                    } catch (JSONException | UnsupportedEncodingException e) {
                                        plugin.sendDecipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    } catch (BadPaddingException e) {
                                        plugin.sendDecipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    } catch (IllegalBlockSizeException e) {
                                        plugin.sendDecipherResults(buildStatusJson("ERROR",e.getMessage()));
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    Toast.makeText(plugin.getActivity().getApplicationContext(), "Authentication failed",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    plugin.sendDecipherResults(buildStatusJson("ERROR","Authentication failed"));
                                }
                            });

                    // Device credentials are turned off, so only a biometric match or the Cancel
                    // button can close this prompt.
                    BiometricPrompt.PromptInfo promptInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setDeviceCredentialAllowed(false)
                                    .setConfirmationRequired(false)
                                    .build()
                            :
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setDeviceCredentialAllowed(false)
                                    .setConfirmationRequired(false)
                                    .build();

                    // The decrypt cipher is bound to the prompt, so it is only cleared for use
                    // once authentication succeeds.
                    myBiometricPrompt.authenticate(promptInfo,
                            new BiometricPrompt.CryptoObject(cipher));

                    response = buildStatusJson("OK", "Dialog initiated successfully.");
                } else {
                    response = buildStatusJson("ERROR", "Device authentication not supported");
                }

            } catch (NoSuchAlgorithmException e) {
                // Failures while decoding inputs, loading the key or initialising the cipher
                // return EXCEPTION directly, and no prompt is shown.
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (NoSuchPaddingException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            }
        }
        return response;
    }

    /**
     * Decrypts at once, without a prompt. It only works while the AES key can be used without a
     * fresh authentication: a key generated with userAuthRequired false, or one still inside its
     * validity window. Otherwise init throws UserNotAuthenticatedException, an InvalidKeyException
     * subclass, which the catch for InvalidKeyException turns into EXCEPTION.
     */
    public static String decryptData(String alias, String cipherText, String iVText) {

        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                byte[] iv64 = Base64.decode(iVText, Base64.DEFAULT);
                final byte[] encryptedData64 = Base64.decode(cipherText, Base64.DEFAULT);
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("k" + alias, null);
                if (secretKeyEntry == null) {
                    return buildStatusJson("EXCEPTION", "Failed to obtain a valid secrete Key from AndroidKeyStore");
                }
                final SecretKey secretKey = secretKeyEntry.getSecretKey();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                IvParameterSpec ivParams = new IvParameterSpec(iv64);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
                // Ciphertext, IV and key checks happen in the same order as in
                // decryptWithBiometric. The only difference is that doFinal runs right away here.
                byte[] decryptedData = cipher.doFinal(encryptedData64);
                String decryptString = new String(decryptedData, "UTF-8");
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("decihperedText", decryptString);
                // The result has the same shape as the biometric path:
                // {"status":"OK","data":{"decihperedText": ...}}.
                response = buildDataJson("OK",resultJSON);
            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (NoSuchPaddingException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (IllegalBlockSizeException e) {
                // Thrown when the decoded ciphertext length is not a multiple of the 16-byte AES
                // block; a 20-byte input, for example, ends up here.
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (BadPaddingException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (JSONException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION",e.getMessage());
            }
        }
        return response;

    }

    /**
     * Encrypts at once, without a prompt, with the AES key under "k" + alias. It returns
     * {"ciphertext", "iv"} inside "data", in the same form as encryptWithBiometric.
     */
    public static String encryptData(String alias, String data) {
        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // getEntry runs before the containsAlias check. For a missing alias it returns
                // null, and the next check then reports "Keystore does not contain" plus the
                // alias.
                KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry) keyStore.getEntry("k" + alias, null);
                if (!keyStore.containsAlias("k" + alias)) {
                    return buildStatusJson("EXCEPTION", "Keystore does not contain " + alias);
                }
                if (key == null) {
                    return buildStatusJson("EXCEPTION", "Failed to obtain a valid secrete Key from AndroidKeyStore");
                }
                SecretKey secretKey = key.getSecretKey();
                Cipher myCipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");

                // The provider chooses the IV, as in the biometric path. A key that needs user
                // authentication it has not got fails here with InvalidKeyException.
                myCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] encryptedData = myCipher.doFinal(data.getBytes());
                byte[] iv = myCipher.getIV();
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("ciphertext", Base64.encodeToString(encryptedData, Base64.DEFAULT));
                resultJSON.put("iv", Base64.encodeToString(iv, Base64.DEFAULT));
                response = buildDataJson("OK",resultJSON);
            } catch (NoSuchAlgorithmException e) {
                // The number in front of each message tells which catch clause fired. For example,
                // "3 ..." means InvalidKeyException, which is where a key needing authentication
                // ends up.
                response = buildStatusJson("EXCEPTION", "1 "+e.getMessage());
            } catch (NoSuchPaddingException e) {
                response = buildStatusJson("EXCEPTION", "2 "+e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION", "3 "+e.getMessage());
            } catch (IllegalBlockSizeException e) {
                response = buildStatusJson("EXCEPTION", "4 "+e.getMessage());
            } catch (BadPaddingException e) {
                response = buildStatusJson("EXCEPTION", "5 "+e.getMessage());
            } catch (JSONException e) {
                response = buildStatusJson("EXCEPTION", "6 "+e.getMessage());
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION", "7 "+e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION", "8 "+e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION", "9 "+e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION", "10 "+e.getMessage());
            } catch (Exception e) {
                // The catch-all also takes unchecked exceptions, such as a ClassCastException from
                // the entry cast, and reports them with prefix 11.
                response = buildStatusJson("EXCEPTION", "11 "+e.getMessage());
            }
        }
        return response;

    }

    /**
     * Creates both keys for an alias, where using them after an authentication stays allowed for
     * validitySeconds. It returns the RSA public key as a PEM string in "data".
     */
    public static String generateKeysWithValidity(String alias, boolean userAuthRequired, int validitySeconds) {
        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // RSA signing key pair under the alias, AES key under "k" + alias
                KeyPairGenerator keygen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // Both generators come from the AndroidKeyStore provider, so the generated keys
                // are stored in the keystore under the aliases in their specs, not just returned
                // to the caller.
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // From API 30 the validity window is set together with the allowed authentication
                // types, here strong biometric or device credential. Older levels use the
                // duration-only setter in the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    keygen.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setUserAuthenticationParameters(validitySeconds, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());
                    // The AES spec limits the key to CBC with PKCS7 padding; every cipher in this
                    // class asks for exactly that.
                    generator.init(new KeyGenParameterSpec.Builder("k" + alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7) // this requires API 23
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC) // This is the principal block mode: AES CBC
                            .setUserAuthenticationParameters(validitySeconds, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());
                } else {
                    keygen.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setUserAuthenticationRequired(userAuthRequired)
                            .setUserAuthenticationValidityDurationSeconds(validitySeconds)
                            .build());
                    generator.init(new KeyGenParameterSpec.Builder("k" + alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7) // this requires API 23
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC) // This is the principal block mode: AES CBC
                            .setUserAuthenticationRequired(userAuthRequired)
                            .setUserAuthenticationValidityDurationSeconds(validitySeconds)
                            .build());
                }

                // The AES key is generated before the RSA pair. If generateKeyPair then throws,
                // the AES key stays stored and the response is EXCEPTION.
                SecretKey secretKey = generator.generateKey();

                if (secretKey == null) {
                    response = buildStatusJson("EXCEPTION", "Failed to generate a secret key in KeyStore");

                } else {


                    KeyPair kp = keygen.generateKeyPair();
                    PublicKey publicKey = kp.getPublic();
                    String encodedPubKey = Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
                    // Base64.DEFAULT breaks lines at 76 characters and ends with a newline, so the
                    // END marker starts on its own line. For example, a 100-byte encoded key gives
                    // 136 characters, split into a 76-character line and a 60-character line.
                    String pemKey = "-----BEGIN PUBLIC KEY-----\n" + encodedPubKey + "-----END PUBLIC KEY-----";
                    // The PEM text goes into the plain "data" string through buildStatusJson, not
                    // as a nested object.
                    response = buildStatusJson("OK", pemKey);
                }

            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (NoSuchProviderException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (Exception e) {
                // Anything else thrown during generation, including unchecked exceptions, is
                // returned as EXCEPTION with its message.
                response = buildStatusJson("EXCEPTION", e.getMessage());
            }
        }
        return response;

    }

    /**
     * Creates the same two keys as generateKeysWithValidity but sets no validity window. It
     * returns the RSA public key as PEM.
     */
    public static String generateKeys(String alias, boolean userAuthRequired) {

        String response = buildStatusJson("ERROR", "Device version not supported");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // As above: RSA pair under alias for signing, AES key under "k" + alias for
                // encryption.
                KeyPairGenerator keygen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    keygen.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());
                    generator.init(new KeyGenParameterSpec.Builder("k" + alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7) // this requires API 23
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC) // This is the principal block mode: AES CBC
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());

                } else {
                    keygen.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());

                    generator.init(new KeyGenParameterSpec.Builder("k" + alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7) // this requires API 23
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC) // This is the principal block mode: AES CBC
                            .setUserAuthenticationRequired(userAuthRequired)
                            .build());
                }

                // The AES key comes first here too, so if generating the RSA pair fails, the AES
                // key is left in the keystore.
                generator.generateKey();

                KeyPair kp = keygen.generateKeyPair();
                PublicKey publicKey = kp.getPublic();

                String encodedPubKey = Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
                // Same PEM layout as in generateKeysWithValidity, with the line breaks coming from
                // Base64.DEFAULT.
                String pemKey = "-----BEGIN PUBLIC KEY-----\n" + encodedPubKey + "-----END PUBLIC KEY-----";
                response = buildStatusJson("OK", pemKey);

            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (NoSuchProviderException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (Exception e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Returns true if the user can authenticate in any way this class knows. From API 30 it first
     * asks BiometricManager; if that does not report success, it falls back to whether the lock
     * screen is secured. For example, a device with a PIN but no fingerprint sensor returns true
     * through the fallback.
     */
    public static boolean isAuthenticationAvailable(Activity act) {
        boolean response = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometricManager = BiometricManager.from(act);
            // Only BIOMETRIC_SUCCESS counts here. Any other code, such as no hardware or nothing
            // enrolled, leaves response false, so the keyguard check runs.
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                response = true;
            }
        }
        // Below API 23 neither check runs, so the result stays false.
        if (!response && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                response = true;
            }
        }
        return response;
    }

    /**
     * Like isAuthenticationAvailable, but stricter when biometric hardware is missing or
     * unavailable. For example, a device with a PIN but no sensor returns false here yet true from
     * isAuthenticationAvailable.
     */
    public static boolean isDeviceSecure(Activity act) {
        boolean response = false;

        // BiometricManager is obtained before the version check, but it is only asked inside the
        // API 30 branch.
        BiometricManager biometricManager = BiometricManager.from(act);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The BiometricManager result code decides whether to fall back to the lock-screen
            // check.
            switch (biometricManager.canAuthenticate()) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    response = true;
                    break;
                // Missing hardware gives false without looking at the lock screen.
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    response = false;
                    break;
                // With hardware present but nothing enrolled, the answer falls back to whether a
                // PIN, pattern or password is set.
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    KeyguardManager keyguardManager = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (keyguardManager.isDeviceSecure()) {
                            response = true;
                        } else {
                            response = false;
                        }
                    }
                    break;
                // Hardware that exists but cannot be used right now also gives false, with no
                // fallback.
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    response = false;
                    break;
                // Any other code, such as a security update being required, is decided by the
                // lock-screen check.
                default:
                    KeyguardManager kmgr = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (kmgr.isDeviceSecure()) {
                            response = true;
                        } else {
                            response = false;
                        }
                    }
                    break;
            }
        } else {

            // Below API 30, only the lock-screen check counts; below API 23 the result stays
            // false.
            KeyguardManager kmgr = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (kmgr.isDeviceSecure()) {
                    response = true;
                } else {
                    response = false;
                }
            }
        }
        return response;
    }

    /**
     * Removes both entries for an alias: the RSA pair first, then the AES key under "k" + alias.
     * There is no SDK check here. If the first deleteEntry throws, the second is skipped. Every
     * failure gives the same "key not removed." message.
     */
    public static String deleteKeys(String alias) {
        String response = buildStatusJson("ERROR", "key not removed.");
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            keyStore.deleteEntry("k" + alias);
            response = buildStatusJson("OK", "Key removed");
        } catch (KeyStoreException e) {
            response = buildStatusJson("ERROR", "key not removed.");
        } catch (CertificateException e) {
            response = buildStatusJson("ERROR", "key not removed.");
        } catch (IOException e) {
            response = buildStatusJson("ERROR", "key not removed.");
        } catch (NoSuchAlgorithmException e) {
            response = buildStatusJson("ERROR", "key not removed.");
        }
        return response;
    }

    /**
     * Wraps a status and a text into {"status": status, "data": data}. For example, ("OK", "Key
     * removed") gives {"status":"OK","data":"Key removed"}. On Android, putting a null value
     * removes the key, so a null exception message leaves "data" out.
     */
    static String buildStatusJson(String status, String data) {
        JSONObject jsonAuthResElement = new JSONObject();
        try {
            jsonAuthResElement.put("status", status);
            jsonAuthResElement.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            // Only used if put throws. The fallback text is built by hand, and the exception
            // message is inserted as it is.
            return "{'status':'EXCEPTION',data:'" + e.getMessage() + "'}";
        }
        return jsonAuthResElement.toString();
    }

    /**
     * Same as buildStatusJson, but "data" is a nested JSON object, for results with several fields
     * such as ciphertext and IV.
     */
    static String buildDataJson(String status, JSONObject data) {
        JSONObject jsonAuthResElement = new JSONObject();
        try {
            jsonAuthResElement.put("status", status);
            jsonAuthResElement.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return "{'status':'EXCEPTION',data:'" + e.getMessage() + "'}";
        }
        return jsonAuthResElement.toString();
    }

    /**
     * Signs dataToSign at once, without a prompt, with the RSA private key under alias. It returns
     * the Base64 signature in "data". If the key needs user authentication, the keystore can
     * refuse the operation, and the failure comes back as EXCEPTION.
     */
    public static String signData(String alias, String dataToSign) {

        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // A missing alias makes getEntry return null, which also fails the instanceof
                // test. So a missing key and a non-RSA entry both give "Not an instance of a
                // PrivateKeyEntry".
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    return buildStatusJson("EXCEPTION", "Not an instance of a PrivateKeyEntry");
                }
                // SHA256withRSA matches the SHA-256 digest and PKCS#1 signature padding allowed at
                // key generation.
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
                // The text is turned into bytes with the default charset. verifySignature does the
                // same, so both sides hash the same bytes.
                s.update(dataToSign.getBytes());
                byte[] signatureBytes = s.sign();
                // The signature is Base64.DEFAULT text with line breaks, which verifySignature
                // decodes with the same flag.
                response = buildStatusJson("OK", Base64.encodeToString(signatureBytes, Base64.DEFAULT));
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (SignatureException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Signs dataToSign with the RSA key under alias, after a biometric prompt. The Base64
     * signature, or an error, goes to plugin.sendSignResults; the return value only reports
     * whether the prompt started.
     */
    public static String signWithBiometric(String alias, String dataToSign, BiometricPlugin plugin) {

        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    return buildStatusJson("EXCEPTION", "Not an instance of a PrivateKeyEntry");
                }
                final Signature s = Signature.getInstance("SHA256withRSA");
                // The Signature is set up for signing before the prompt, so it can be wrapped in
                // the CryptoObject that the authentication unlocks.
                s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(plugin.getActivity());
                    // The same FragmentActivity requirement and main-thread callbacks apply as in
                    // the encrypt and decrypt prompts.
                    BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) plugin.getActivity(), executor,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                            .show();
                                    plugin.sendSignResults(buildStatusJson("ERROR", errorCode + " " +errString));
                                }

                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    Toast.makeText(plugin.getActivity().getApplicationContext(),
                                            "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                                    try {
                                        // s is the same object wrapped in the CryptoObject. The
                                        // data is only added and signed here, after the keystore
                                        // has cleared the operation.
                                        s.update(dataToSign.getBytes());
                                        byte[] signatureBytes = s.sign();
                                        // The message is the same as signData's, except it is
                                        // delivered through sendSignResults instead of being
                                        // returned.
                                        plugin.sendSignResults(buildStatusJson("OK", Base64.encodeToString(signatureBytes, Base64.DEFAULT)));
                                    } catch (SignatureException e) {
                                        plugin.sendSignResults(buildStatusJson("ERROR", e.getMessage()));
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    Toast.makeText(plugin.getActivity().getApplicationContext(), "Authentication failed",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    // Sent for each rejected attempt while the prompt stays open,
                                    // so more than one result can reach sendSignResults for a
                                    // single call.
                                    plugin.sendSignResults(buildStatusJson("ERROR", "Authentication failed"));
                                }
                            });

                    BiometricPrompt.PromptInfo promptInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setDeviceCredentialAllowed(false)
                                    .setConfirmationRequired(false)
                                    .build()
                            :
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Authenticate")
                                    .setSubtitle("Authenticate to continue")
                                    .setNegativeButtonText("Cancel")
                                    .setDeviceCredentialAllowed(false)
                                    .setConfirmationRequired(false)
                                    .build();

                    // Passing the Signature, not a Cipher, ties this prompt to the signing
                    // operation.
                    myBiometricPrompt.authenticate(promptInfo,
                            new BiometricPrompt.CryptoObject(s));

                    // This only confirms the prompt was shown; the signature arrives later.
                    response = buildStatusJson("OK", "Dialog initiated successfully.");
                } else {
                    response = buildStatusJson("ERROR", "Device authentication not supported");
                }

            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Checks a Base64 signature against originalData with the public key of the RSA pair under
     * alias. It returns OK "Success!" or ERROR "Verification failed!".
     */
    public static String verifySignature(String alias, String originalData, String signedData) {
        String response = buildStatusJson("ERROR", "Device version not supported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                // Verifying still needs the private key entry, because the certificate holding the
                // public key is read from it.
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    return buildStatusJson("EXCEPTION", "Not an instance of a PrivateKeyEntry");
                }
                Signature s = Signature.getInstance("SHA256withRSA");
                // Verification uses the certificate's public key, so it does not need the user to
                // authenticate the way signing can.
                s.initVerify(((KeyStore.PrivateKeyEntry) entry).getCertificate());
                // The data must be encoded the same way as in signing. Both methods use getBytes()
                // with the default charset, so the bytes match.
                s.update(originalData.getBytes());

                // A signature of the wrong length can either return false or throw
                // SignatureException; the catch below turns the exception into an EXCEPTION
                // status.
                if (s.verify(Base64.decode(signedData, Base64.DEFAULT))) {
                    response = buildStatusJson("OK", "Success!");
                } else {
                    response = buildStatusJson("ERROR", "Verification failed!");
                }
            } catch (CertificateException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (KeyStoreException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (IOException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (UnrecoverableEntryException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (SignatureException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            } catch (InvalidKeyException e) {
                response = buildStatusJson("EXCEPTION", e.getMessage());
            }
        }
        return response;

    }

    /**
     * Shows a prompt that only checks who the user is, without unlocking any key. The outcome goes
     * to plugin.sendAuthenticationResult; the return value says whether the prompt started.
     */
    public String authenticateWithPrompt(final Activity activity, final String title, final String subtitle, final String cancelButtonTitle, final BiometricPlugin plugin) {
        String responseStatus = "ERROR";
        String responseData = "ERROR";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(activity);
            // Here the activity passed in is used directly instead of plugin.getActivity(), but it
            // must still be a FragmentActivity.
            BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) activity, executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            Toast.makeText(activity.getApplicationContext(),
                                    "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                    .show();
                            plugin.sendAuthenticationResult(buildStatusJson("ERROR", errorCode + " " + errString));
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            Toast.makeText(activity.getApplicationContext(),
                                    "Authentication succeeded!", Toast.LENGTH_SHORT).show();

                            // Success carries no key material, just "Success!".
                            plugin.sendAuthenticationResult(buildStatusJson("OK", "Success!"));
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(activity.getApplicationContext(), "Authentication failed",
                                    Toast.LENGTH_SHORT)
                                    .show();
                            plugin.sendAuthenticationResult(buildStatusJson("ERROR", "Authentication failed"));
                        }
                    });

            // Device credentials are allowed, so a PIN, pattern or password can stand in for a
            // biometric. The library does not accept a negative button in that mode, so none is
            // set, and closing the dialog is reported through onAuthenticationError.
            BiometricPrompt.PromptInfo promptInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setDeviceCredentialAllowed(true)
                            .setConfirmationRequired(false)
                            .build()
                    :
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setDeviceCredentialAllowed(true)
                            .setConfirmationRequired(false)
                            .build();

            // authenticate is called without a CryptoObject, so a success here unlocks no key
            // operation.
            myBiometricPrompt.authenticate(promptInfo);

            responseStatus = "OK";
            responseData = "Dialog initiated successfully.";

        } else {

            // Below API 23 the status stays "ERROR", its starting value, and only the message
            // changes.
            responseData = "Device version not supported";

        }

        // Unlike the static methods, the response is built once here from the two local values.
        return buildStatusJson(responseStatus, responseData);

    }


}
