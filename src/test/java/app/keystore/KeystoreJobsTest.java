package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreJobsTest {

  private Dart dart;

  @Before
  public void start() {
    dart = new Dart();
  }

  private PublicKey pem(JSONObject reply) throws Exception {
    // A reply whose status is not OK fails here, before the PEM is read.
    assertEquals("OK", reply.getString("status"));
    String pem = reply.getString("data");
    assertTrue(pem, pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----"));
    // The regex removes both BEGIN and END header lines. The MIME decoder skips the line breaks
    // left in the body, and the DER must parse as an X.509 RSA public key or the test fails.
    byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }

  private JSONObject generate(String alias) throws Exception {
    return dart.json("generateNewKeyPair", "userAlias", alias, "userAuthRequired", "FALSE", "duration", "30");
  }

  @Test
  public void generateNewKeyPairAnswersAPemPublicKey() throws Exception {
    pem(generate("generated"));
  }

  @Test
  public void generateNewKeyPairWithoutDurationAnswersAPemPublicKey() throws Exception {
    ExampleHost.device(dart.activity, "lock on");
    pem(dart.json("generateNewKeyPairWithoutDuration", "userAlias", "noDuration"));
  }

  @Test
  public void badFlagOrDurationIsRefusedAndMakesNoKey() throws Exception {
    // userAuthRequired, duration, the field refused
    String[][] cases = {
        {"yes", "30", "userAuthRequired"},
        {null, "30", "userAuthRequired"},
        {"TRUE", "abc", "duration"},
        {"TRUE", null, "duration"},
    };
    // Each bad value is refused with its field's name; for example, "yes" fails userAuthRequired
    // and "abc" fails duration.
    for (String[] arguments : cases) {
      assertEquals("{\"status\":\"ERROR\",\"data\":\"Invalid value for field " + arguments[2] + "\"}",
          dart.call("generateNewKeyPair", "userAlias", "refused", "userAuthRequired", arguments[0],
              "duration", arguments[1]));
    }
    // All four cases used the alias "refused", so this reply shows that none of them left a key
    // behind.
    assertEquals("Keystore does not contain refused",
        dart.json("encryptData", "data", "x", "userAlias", "refused").getString("data"));
  }

  @Test
  public void keyNeedingAuthenticationIsRefusedWithoutALock() throws Exception {
    ExampleHost.device(dart.activity, "lock off");
    assertEquals("EXCEPTION", dart.json("generateNewKeyPair", "userAlias", "unlocked", "userAuthRequired", "TRUE",
        "duration", "30").getString("status"));
  }

  @Test
  public void encryptDataThenDecryptDataGivesBackTheText() throws Exception {
    generate("crypt");
    // The second text mixes accented letters and a symbol to check that UTF-8 survives both ways.
    for (String text : new String[] {"hello", "héllo wörld ✓"}) {
      JSONObject sealed = dart.json("encryptData", "data", text, "userAlias", "crypt").getJSONObject("data");
      JSONObject opened = dart.json("decryptData", "cipherText", sealed.getString("ciphertext"),
          "iv", sealed.getString("iv"), "userAlias", "crypt");
      assertEquals("OK", opened.getString("status"));
      assertEquals(text, opened.getJSONObject("data").getString("decihperedText"));
    }
    // Two encryptions of the same text must carry different ivs.
    assertNotEquals(dart.json("encryptData", "data", "same", "userAlias", "crypt").getJSONObject("data").getString("iv"),
        dart.json("encryptData", "data", "same", "userAlias", "crypt").getJSONObject("data").getString("iv"));
  }

  @Test
  public void signDataThenVerifySignatureAcceptsOnlyTheSignedText() throws Exception {
    PublicKey publicKey = pem(generate("signer"));
    // The signature is Base64 text, decoded below with the MIME decoder.
    String signature = dart.json("signData", "data", "pay 10", "userAlias", "signer").getString("data");

    assertEquals("{\"status\":\"OK\",\"data\":\"Success!\"}",
        dart.call("verifySignature", "data", "pay 10", "signature", signature, "userAlias", "signer"));
    assertEquals("{\"status\":\"ERROR\",\"data\":\"Verification failed!\"}",
        dart.call("verifySignature", "data", "pay 99", "signature", signature, "userAlias", "signer"));
    // The PEM key from generation verifies it outside the keystore too.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    // Passing with SHA256withRSA over the UTF-8 bytes shows that this is how signData signs, and
    // that the PEM is the public half of the pair.
    verifier.update("pay 10".getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.getMimeDecoder().decode(signature)));
  }

  @Test
  public void unknownAliasIsRefused() throws Exception {
    // An unknown alias is refused with EXCEPTION by every call, with text that differs by call:
    // encryptData names the alias, the signing calls report no PrivateKeyEntry, and decryptData
    // gives NO_KEY.
    assertEquals("{\"status\":\"EXCEPTION\",\"data\":\"Keystore does not contain nobody\"}",
        dart.call("encryptData", "data", "x", "userAlias", "nobody"));
    assertEquals("{\"status\":\"EXCEPTION\",\"data\":\"Not an instance of a PrivateKeyEntry\"}",
        dart.call("signData", "data", "x", "userAlias", "nobody"));
    assertEquals("{\"status\":\"EXCEPTION\",\"data\":\"Not an instance of a PrivateKeyEntry\"}",
        dart.call("verifySignature", "data", "x", "signature", "AAAA", "userAlias", "nobody"));
    assertEquals(DialogJobsTest.NO_KEY,
        dart.call("decryptData", "cipherText", "AAAA", "iv", "AAAAAAAAAAAAAAAAAAAAAA==", "userAlias", "nobody"));
  }

  @Test
  public void removeKeyByAliasLeavesTheAliasUnusable() throws Exception {
    generate("gone");
    // The removal reply is checked first, then both kinds of lookup on the same alias.
    assertEquals("{\"status\":\"OK\",\"data\":\"Key removed\"}", dart.call("removeKeyByAlias", "userAlias", "gone"));
    assertEquals("Keystore does not contain gone",
        dart.json("encryptData", "data", "x", "userAlias", "gone").getString("data"));
    // After removal, the private-key lookup fails as well as encryption.
    assertEquals("Not an instance of a PrivateKeyEntry",
        dart.json("signData", "data", "x", "userAlias", "gone").getString("data"));
  }
}
