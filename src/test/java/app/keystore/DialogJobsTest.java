/*
 * Drives each biometric dialog job end to end. Dart starts a dialog, the direct reply says it was
 * initiated, the simulated finger acts on Robolectric's prompt, and the result arrives as a pushed
 * callback whose status JSON is checked. Every test starts with a secure lock and a key pair under
 * "user" generated with userAuthRequired TRUE. Ciphertexts and signatures from dialogs are checked
 * with the plain keystore calls. Bad input must be refused at once, with no prompt.
 */
package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

  private static final String INITIATED = "{\"status\":\"OK\",\"data\":\"Dialog initiated successfully.\"}";

  /**
   * Package-private because KeystoreJobsTest expects the same reply for decryptData on an unknown
   * alias.
   */
  static final String NO_KEY =
      "{\"status\":\"EXCEPTION\",\"data\":\"Failed to obtain a valid secrete Key from AndroidKeyStore\"}";

  private Dart dart;

  @Before
  public void start() throws Exception {
    dart = new Dart();
    ExampleHost.device(dart.activity, "lock on");
    dart.call("generateNewKeyPair", "userAlias", "user", "userAuthRequired", "TRUE", "duration", "0");
  }

  private JSONObject encrypted(String text) throws Exception {
    // Returns the data object of the reply, which holds the ciphertext and iv that the decipher
    // dialog needs.
    return dart.json("encryptData", "data", text, "userAlias", "user").getJSONObject("data");
  }

  @Test
  public void authenticationDialogPushesSuccess() throws Exception {
    assertEquals(INITIATED, dart.call("initiateAuthenticationDialog",
        "dialogTitle", "Sign in", "dialogSubTitle", "Confirm it is you", "cancelButtonTitle", "Cancel"));
    // Nothing is pushed before the user acts on the prompt.
    assertTrue(dart.pushed.isEmpty());
    dart.finger("succeed");
    assertEquals("Success!", dart.takePushed("authenticationDialogCallback").getString("data"));
  }

  @Test
  public void afterARotationTheDialogOpensOnTheNewScreen() throws Exception {
    // Plays a rotation: the plug-in lets go of the activity, the activity is recreated, and the
    // plug-in is handed the new one, on which a later dialog must still open.
    dart.plugin.onDetachedFromActivityForConfigChanges();
    dart.screen.recreate();
    // The lambda serves as the ActivityPluginBinding, whose one method returns the recreated
    // activity.
    dart.plugin.onReattachedToActivityForConfigChanges(() -> dart.screen.get());
    assertEquals(INITIATED, dart.call("initiateAuthenticationDialog", "dialogTitle", "T", "dialogSubTitle", "S"));
    dart.finger("succeed");
    assertEquals("Success!", dart.takePushed("authenticationDialogCallback").getString("data"));
  }

  @Test
  public void cipherDialogPushesACiphertextThatDecrypts() throws Exception {
    // The accented letter checks that non-ASCII text survives the cipher and decrypt round trip.
    assertEquals(INITIATED, dart.call("initiateCipherDialog", "text", "héllo", "userAlias", "user"));
    dart.finger("succeed");
    JSONObject sealed = dart.takePushed("cipherResultsCallback").getJSONObject("data");
    // The ciphertext and iv pushed by the dialog, passed to the direct decryptData, must give back
    // the original text.
    assertEquals("héllo", dart.json("decryptData", "cipherText", sealed.getString("ciphertext"),
        "iv", sealed.getString("iv"), "userAlias", "user").getJSONObject("data").getString("decihperedText"));
  }

  @Test
  public void decipherDialogPushesTheText() throws Exception {
    JSONObject sealed = encrypted("héllo");
    assertEquals(INITIATED, dart.call("initiateDecipherDialog", "cipherText", sealed.getString("ciphertext"),
        "iv", sealed.getString("iv"), "userAlias", "user"));
    dart.finger("succeed");
    JSONObject opened = dart.takePushed("decipherResultsCallback");
    assertEquals("OK", opened.getString("status"));
    assertEquals("héllo", opened.getJSONObject("data").getString("decihperedText"));
  }

  @Test
  public void signDialogPushesASignatureThatVerifies() throws Exception {
    assertEquals(INITIATED, dart.call("initiateSignDialog", "text", "pay 10", "userAlias", "user"));
    dart.finger("succeed");
    String signature = dart.takePushed("signResultsCallback").getString("data");
    assertEquals("Success!", dart.json("verifySignature", "data", "pay 10", "signature", signature,
        "userAlias", "user").getString("data"));
  }

  @Test
  public void failedAttemptAndErrorArriveAsErrorsOnTheDialogsOwnCallback() throws Exception {
    JSONObject sealed = encrypted("x");
    String[][] dialogs = {
        {"authenticationDialogCallback", "initiateAuthenticationDialog", "dialogTitle", "T", "dialogSubTitle", "S"},
        {"cipherResultsCallback", "initiateCipherDialog", "text", "x", "userAlias", "user"},
        {"decipherResultsCallback", "initiateDecipherDialog", "cipherText", sealed.getString("ciphertext"),
            "iv", sealed.getString("iv"), "userAlias", "user"},
        {"signResultsCallback", "initiateSignDialog", "text", "x", "userAlias", "user"},
    };
    for (String[] dialog : dialogs) {
      // Drops the callback and method names, leaving the name and value pairs; for example, the
      // sign row gives text, x, userAlias, user.
      String[] arguments = java.util.Arrays.copyOfRange(dialog, 2, dialog.length);
      assertEquals(dialog[1], INITIATED, dart.call(dialog[1], arguments));
      // A failed attempt must push an error yet leave the session open, because the error that
      // follows is delivered to the same prompt and callback without a new dialog.
      dart.finger("fail");
      assertEquals(dialog[1], "{\"status\":\"ERROR\",\"data\":\"Authentication failed\"}",
          dart.takePushed(dialog[0]).toString());
      dart.finger("error");
      // 10 is BIOMETRIC_ERROR_USER_CANCELED, the code that ExampleHost.finger passes with this
      // message.
      assertEquals(dialog[1], "{\"status\":\"ERROR\",\"data\":\"10 Cancelled by the user\"}",
          dart.takePushed(dialog[0]).toString());
    }
  }

  @Test
  public void badIvOrUnknownAliasIsAnsweredAtOnceWithNoDialog() throws Exception {
    JSONObject sealed = encrypted("x");
    // A wrong iv and each unknown alias are refused in the direct reply. The sign dialog reports
    // no PrivateKeyEntry, while the cipher and decipher dialogs report NO_KEY.
    assertEquals("EXCEPTION", dart.json("initiateDecipherDialog", "cipherText", sealed.getString("ciphertext"),
        "iv", "AAAA", "userAlias", "user").getString("status"));
    assertEquals("{\"status\":\"EXCEPTION\",\"data\":\"Not an instance of a PrivateKeyEntry\"}",
        dart.call("initiateSignDialog", "text", "x", "userAlias", "nobody"));
    assertEquals(NO_KEY, dart.call("initiateCipherDialog", "text", "x", "userAlias", "nobody"));
    assertEquals(NO_KEY, dart.call("initiateDecipherDialog", "cipherText", sealed.getString("ciphertext"),
        "iv", sealed.getString("iv"), "userAlias", "nobody"));
    // Together these show that no refusal opened a prompt or pushed a callback.
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    assertTrue(dart.pushed.isEmpty());
  }
}
