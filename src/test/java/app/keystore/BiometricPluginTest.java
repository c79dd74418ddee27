/*
 * Checks BiometricPlugin's direct answers on its channel through the Dart helper. It asks for the
 * platform version and an unknown method, both before and after detaching from the engine. It also
 * checks how the device's biometric and lock states map to isBiometricsSupported and
 * isBiometricsEnrolled.
 */
package app.keystore;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import g3.FlutterPlugin.FlutterPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {

  @Test
  public void startedPluginAnswersOnItsChannelUntilDetachedFromTheEngine() {
    Dart dart = new Dart();
    assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion"));
    assertEquals("notImplemented", dart.call("noSuchMethod"));

    // The test expects detaching to remove the channel's handler, after which the messenger
    // answers notImplemented even for a known method.
    dart.plugin.onDetachedFromEngine(new FlutterPluginBinding(dart.messenger));
    assertEquals("notImplemented", dart.call("getPlatformVersion"));
  }

  @Test
  public void enrolledBiometricIsSupportedAndEnrolledWithoutALock() throws Exception {
    Dart dart = new Dart();
    ExampleHost.device(dart.activity, "biometric enrolled");
    ExampleHost.device(dart.activity, "lock off");
    assertEquals("{\"status\":\"OK\",\"data\":\"true\"}", dart.call("isBiometricsSupported"));
    assertEquals("{\"status\":\"OK\",\"data\":\"true\"}", dart.call("isBiometricsEnrolled"));
  }

  @Test
  public void withoutAnEnrolledBiometricTheLockDecides() throws Exception {
    // biometric state, lock, isBiometricsSupported, isBiometricsEnrolled
    String[][] cases = {
        {"biometric none", "lock off", "false", "false"},
        {"biometric none", "lock on", "true", "true"},
        {"biometric no-hardware", "lock on", "false", "true"},
    };
    // Each case starts a fresh Dart, with its own activity and plug-in. For example, "biometric
    // no-hardware" with "lock on" must give "false" for supported and "true" for enrolled.
    for (String[] state : cases) {
      Dart dart = new Dart();
      ExampleHost.device(dart.activity, state[0]);
      ExampleHost.device(dart.activity, state[1]);
      // Names the case in an assertion failure, since the three cases share one loop.
      String on = state[0] + ", " + state[1];
      assertEquals(on, state[2], dart.json("isBiometricsSupported").getString("data"));
      assertEquals(on, state[3], dart.json("isBiometricsEnrolled").getString("data"));
    }
  }
}
