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

    dart.plugin.onDetachedFromEngine(new FlutterPluginBinding(dart.messenger));
    assertEquals("notImplemented", dart.call("getPlatformVersion"));
  }
}
