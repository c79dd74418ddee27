/*
 * Runs under JUnit so that Robolectric supplies the Android classes. main stores the calls-file
 * path in a system property, runs play through JUnitCore, prints any failure traces and exits with
 * 0 or 1. play hands each line to the command log, the prompt shadow, the device shadows or the
 * plug-in's channel, and idles the main looper after each line. Replies and pushed callbacks both
 * pass through remember, and arguments swaps in the values it kept for "$NAME". The static helpers
 * are shared with the tests through Dart, so the example and the tests start and drive the plug-in
 * the same way.
 */
package app.keystore;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import command.CommandLog;
import device.AndroidKeyStoreProvider;
import g3.FlutterPlugin.FlutterPluginBinding;
import n3.BinaryMessenger;
import n3.MethodCall;
import n3.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The example start. It does the Flutter engine's part (the host) under Robolectric: installs the
 * device's AndroidKeyStore stand-in, builds a FragmentActivity, creates BiometricPlugin and attaches
 * it to the engine and to the activity. Then it plays the Dart side from the calls file named on the
 * command line, one line each:
 * <pre>
 * METHOD {JSON arguments}             a call on plugin_biometrics_auth; its reply is printed
 * finger succeed|fail|error           the user acts on the open prompt
 * device biometric enrolled|none|no-hardware
 * device lock on|off                  the device's state
 * command ID TEXT                     handed to a CommandLog, printed at the end
 * </pre>
 * Each callback that the plug-in pushes to Dart is printed with its name. An argument "$NAME" takes
 * the last value seen under NAME in a reply's or a callback's data ("$data" when data is text), so
 * that a ciphertext, iv or signature can be handed on.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  /** The last value seen under each name in a reply's or callback's data. */
  private final Map<String, String> seen = new HashMap<>();

  public static void main(String[] args) {
    // The path travels in a system property because JUnitCore builds the class itself and play
    // takes no arguments. With no argument, args[0] throws ArrayIndexOutOfBoundsException.
    System.setProperty("example.calls", args[0]);
    Result result = JUnitCore.runClasses(ExampleHost.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The host's part: the device's keystore, then the plug-in attached to the engine and the activity. */
  static BiometricPlugin start(FragmentActivity activity, BinaryMessenger messenger) {
    AndroidKeyStoreProvider.install();
    BiometricPlugin plugin = new BiometricPlugin();
    plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
    plugin.onAttachedToActivity(() -> activity);
    return plugin;
  }

  @Test
  public void play() throws Exception {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    BinaryMessenger messenger = new BinaryMessenger();
    // Every pushed callback is printed after "<-" and its data is remembered, so a later line can
    // hand on a value such as $ciphertext.
    messenger.setDartSide((channel, call) -> {
      System.out.println("<- " + call.method + " " + call.arguments);
      remember(call.arguments);
    });
    start(activity, messenger);
    // Only "command" lines reach this log; its text is printed once the last line has run.
    CommandLog commandLog = new CommandLog(0, false);

    // The whole file is read first. After trimming, blank lines and lines starting with # are
    // skipped.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      // Splits off the first word only, so in `encryptData {"data":"a b"}` the JSON rest keeps its
      // spaces.
      String[] words = line.split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      switch (words[0]) {
        case "command":
          // For example, "command 3 ls -l" gives id 3 and text "ls -l". A missing text becomes
          // empty, and an id that is not a number throws NumberFormatException.
          String[] command = rest.split("\\s+", 2);
          commandLog.onCommand(Integer.parseInt(command[0]), command.length > 1 ? command[1] : "");
          break;
        case "finger":
          finger(rest);
          break;
        case "device":
          device(activity, rest);
          break;
        default:
          // Any other first word is sent as a method on the channel; the tests expect
          // notImplemented for one the plug-in does not know.
          Object reply = call(messenger, words[0], arguments(rest));
          System.out.println("= " + reply);
          remember(reply);
      }
      // Idling after each line lets prompt callbacks queued on the main looper run, so their
      // values are remembered before the next line reads them.
      idle();
    }
    System.out.print("command log:\n" + commandLog);
  }

  /** Sends a call on the plug-in's channel as Dart does; the reply, or "notImplemented". */
  static Object call(BinaryMessenger messenger, String method, Map<String, Object> arguments) {
    // A one-slot array lets the anonymous Result hand the reply out. It stays null if the handler
    // has not answered by the time the looper is idled.
    Object[] reply = new Object[1];
    messenger.send("plugin_biometrics_auth", new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = result;
      }

      @Override
      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    // Idled before reading, so a reply posted to the main looper instead of given at once is still
    // caught.
    idle();
    return reply[0];
  }

  /** Prompts and their callbacks run on the main looper. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void remember(Object reply) {
    try {
      // Only status JSON counts. Object data stores each key, so ciphertext and iv become
      // $ciphertext and $iv. Text data is stored under "data". A later value replaces an earlier
      // one under the same name.
      Object data = new JSONObject(String.valueOf(reply)).opt("data");
      if (data instanceof JSONObject) {
        for (Iterator<String> keys = ((JSONObject) data).keys(); keys.hasNext(); ) {
          String key = keys.next();
          seen.put(key, ((JSONObject) data).getString(key));
        }
      } else if (data != null) {
        seen.put("data", data.toString());
      }
    } catch (JSONException notStatusJson) {
      // getPlatformVersion answers plain text.
    }
  }

  private Map<String, Object> arguments(String json) throws Exception {
    // An empty rest sends null arguments, for which MethodCall.argument gives null for every key.
    if (json.isEmpty()) {
      return null;
    }
    JSONObject object = new JSONObject(json);
    Map<String, Object> arguments = new HashMap<>();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // JSON null becomes Java null rather than JSONObject.NULL, so the plug-in sees the value as
      // absent.
      Object value = object.isNull(key) ? null : object.get(key);
      // For example, "$iv" becomes the last iv seen, and a name never seen gives null. Only whole
      // string values are swapped; numbers and booleans pass through as parsed.
      if (value instanceof String && ((String) value).startsWith("$")) {
        value = seen.get(((String) value).substring(1));
      }
      arguments.put(key, value);
    }
    return arguments;
  }

  static void finger(String action) {
    // Acts on the session that Robolectric's BiometricPrompt shadow holds as current. Callers idle
    // the looper afterwards so the result is delivered.
    switch (action) {
      case "succeed":
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        break;
      case "fail":
        ShadowBiometricPrompt.failCurrentSessionOnce();
        break;
      case "error":
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by the user");
        break;
      default:
        throw new IllegalArgumentException("finger succeed|fail|error, not " + action);
    }
  }

  static void device(Context context, String state) {
    // Shadows of this context's BiometricManager and KeyguardManager, so a state set here is what
    // the plug-in reads through the same services.
    ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
    ShadowKeyguardManager keyguard = Shadow.extract(context.getSystemService(KeyguardManager.class));
    switch (state) {
      case "biometric enrolled":
        // "enrolled" and "no-hardware" both use authenticator type 0 and differ only in
        // canAuthenticate. "none" sets BIOMETRIC_ERROR_NONE_ENROLLED and leaves canAuthenticate as
        // it was.
        biometrics.setAuthenticatorType(0);
        biometrics.setCanAuthenticate(true);
        break;
      case "biometric none":
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        break;
      case "biometric no-hardware":
        biometrics.setAuthenticatorType(0);
        biometrics.setCanAuthenticate(false);
        break;
      case "lock on":
      case "lock off":
        keyguard.setIsDeviceSecure(state.equals("lock on"));
        keyguard.setIsKeyguardSecure(state.equals("lock on"));
        break;
      default:
        throw new IllegalArgumentException("device biometric enrolled|none|no-hardware or lock on|off, not " + state);
    }
  }
}
