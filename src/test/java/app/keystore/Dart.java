/*
 * Wires a messenger whose Dart side records every pushed call, a set-up FragmentActivity, and the
 * plug-in started through ExampleHost.start. Tests then send calls, act on prompts and take pushed
 * callbacks through it. Both call and finger idle the main looper before returning, so replies and
 * pushed callbacks are already in place for the next assertion.
 */
package app.keystore;

import androidx.fragment.app.FragmentActivity;

import n3.BinaryMessenger;
import n3.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side in the tests, with the plug-in started as ExampleHost starts it. */
final class Dart {

  final BinaryMessenger messenger = new BinaryMessenger();
  final ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
  final FragmentActivity activity = screen.get();
  final BiometricPlugin plugin;
  /** The calls that the plug-in pushed to Dart, in order. */
  final List<MethodCall> pushed = new ArrayList<>();

  Dart() {
    // Set before the plug-in starts, because sendToDart drops any call made while no Dart side is
    // set.
    messenger.setDartSide((channel, call) -> pushed.add(call));
    plugin = ExampleHost.start(activity, messenger);
  }

  /** Sends method with arguments given as name, value pairs; the reply, or "notImplemented". */
  Object call(String method, String... namesAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Reads the values two at a time, so ("a", "1", "b", "2") gives {a=1, b=2} and a null value is
    // stored as null. An odd count throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      arguments.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return ExampleHost.call(messenger, method, arguments);
  }

  /** A call whose reply is the status JSON. */
  JSONObject json(String method, String... namesAndValues) throws Exception {
    return new JSONObject((String) call(method, namesAndValues));
  }

  /** The user acts on the open prompt: succeed, fail or error. */
  void finger(String action) {
    ExampleHost.finger(action);
    ExampleHost.idle();
  }

  /** The one call pushed since the last look, which must be under name; it is taken off. */
  JSONObject takePushed(String name) throws Exception {
    // Exactly one pushed call is required, so an extra push or a push under another name fails the
    // test instead of being skipped.
    if (pushed.size() != 1 || !pushed.get(0).method.equals(name)) {
      throw new AssertionError("expected one " + name + ", pushed " + pushed.size() + ": "
          + (pushed.isEmpty() ? "" : pushed.get(0).method));
    }
    // Removing the call leaves the list empty for the next takePushed.
    return new JSONObject((String) pushed.remove(0).arguments);
  }
}
