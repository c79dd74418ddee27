/*
 * Serves the plugin_biometrics_auth method channel by turning each incoming call into a
 * BiometricKeystore request and replying with the string that request returns. onAttachedToEngine
 * must run first, since it creates the channel and registers this object as its handler. The
 * activity-lifecycle callbacks keep the activity field current for the calls that pass it on.
 * Dialog-style calls hand this plugin to BiometricKeystore, and the send methods push later
 * results back over the same channel under separate callback method names.
 */
package app.keystore;

import android.app.Activity;
import android.os.Build;

import h3.ActivityAware;
import h3.ActivityPluginBinding;

import g3.FlutterPlugin;
import g3.FlutterPlugin.FlutterPluginBinding;

import n3.MethodCall;
import n3.MethodChannel;
import n3.MethodChannel.MethodCallHandler;
import n3.MethodChannel.Result;

/**
 * BiometricPlugin
 */
public class BiometricPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  private Activity activity;
  private MethodChannel channel;

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Each branch that does not reply by itself fills this in, and the single success call at the
    // end sends whatever it holds, which is null if no branch set it.
    String finalResult = null;

    if (call.method.equals("getPlatformVersion")) {
      finalResult = "Android " + android.os.Build.VERSION.RELEASE;
    } else if (call.method.equals("isBiometricsSupported")) {
      if (!BiometricKeystore.isDeviceSecure(activity)) {
        finalResult = BiometricKeystore.buildStatusJson("OK", "false");
      } else {
        finalResult = BiometricKeystore.buildStatusJson("OK", "true");
      }
    } else if (call.method.equals("isBiometricsEnrolled")) {
      if (!BiometricKeystore.isAuthenticationAvailable(activity)) {
        finalResult = BiometricKeystore.buildStatusJson("OK", "false");
      } else {
        finalResult = BiometricKeystore.buildStatusJson("OK", "true");
      }
    } else if (call.method.equals("removeKeyByAlias")) {
      String keyAlias = call.argument("userAlias");
      finalResult = BiometricKeystore.deleteKeys(keyAlias);
    } else if (call.method.equals("generateNewKeyPair")) {
      String userAlias = call.argument("userAlias");
      boolean userAuthRequired;
      // userAuthRequired must be exactly the string TRUE or FALSE, matched case-sensitively. A
      // missing value, or one such as true, gets an ERROR status through success rather than a
      // channel error, and the method stops before any key is generated.
      if (call.argument("userAuthRequired") != null) {
        if (call.argument("userAuthRequired").equals("TRUE"))
          userAuthRequired = true;
        else if (call.argument("userAuthRequired").equals("FALSE")) {
          userAuthRequired = false;
        } else {
          result.success(BiometricKeystore.buildStatusJson("ERROR", "Invalid value for field userAuthRequired"));
          return;
        }

      } else {
        result.success(BiometricKeystore.buildStatusJson("ERROR", "Invalid value for field userAuthRequired"));
        return;
      }
      int duration;
      if (call.argument("duration") != null) {
        try {
          // duration arrives as a string and is parsed as a decimal int, so "30" gives 30, while
          // "30s" throws and produces the duration ERROR status.
          duration = Integer.parseInt(call.argument("duration"));
        } catch (Exception e) {
          result.success(BiometricKeystore.buildStatusJson("ERROR", "Invalid value for field duration"));
          return;
        }
      } else {
        result.success(BiometricKeystore.buildStatusJson("ERROR", "Invalid value for field duration"));
        return;
      }

      finalResult = BiometricKeystore.generateKeysWithValidity(userAlias, userAuthRequired, duration);
      // This branch replies and returns by itself, so the shared success call at the end is not
      // reached a second time.
      result.success(finalResult);
      return;
    } else if (call.method.equals("generateNewKeyPairWithoutDuration")) {
      String userAlias = call.argument("userAlias");
      // This variant always requests user authentication and takes no duration argument.
      boolean userAuthRequired = true;
      finalResult = BiometricKeystore.generateKeys(userAlias, userAuthRequired);
    } else if (call.method.equals("encryptData")) {
      String data = call.argument("data");
      String userAlias = call.argument("userAlias");
      finalResult = BiometricKeystore.encryptData(userAlias, data);
    } else if (call.method.equals("decryptData")) {
      String cipherText = call.argument("cipherText");
      String IV = call.argument("iv");
      String userAlias = call.argument("userAlias");
      finalResult = BiometricKeystore.decryptData(userAlias, cipherText, IV);
    } else if (call.method.equals("signData")) {
      String text = call.argument("data");
      String userAlias = call.argument("userAlias");
      finalResult = BiometricKeystore.signData(userAlias, text);
    } else if (call.method.equals("verifySignature")) {
      String text = call.argument("data");
      String signature = call.argument("signature");
      String userAlias = call.argument("userAlias");
      finalResult = BiometricKeystore.verifySignature(userAlias, text, signature);
    } else if (call.method.equals("initiateAuthenticationDialog")) {
      String dialogTitle = call.argument("dialogTitle");
      String dialogSubTitle = call.argument("dialogSubTitle");
      String cancelButtonTitle = call.argument("cancelButtonTitle");

      // authenticateWithPrompt is an instance method, so a fresh BiometricKeystore is made for
      // each call. The plugin itself is passed along, which gives access to getActivity and
      // sendAuthenticationResult.
      BiometricKeystore biometricKeystore = new BiometricKeystore();

      finalResult = biometricKeystore.authenticateWithPrompt(activity, dialogTitle, dialogSubTitle, cancelButtonTitle,
          this);

    } else if (call.method.equals("initiateDecipherDialog")) {
      String cipherText = call.argument("cipherText");
      String IV = call.argument("iv");

      String userAlias = call.argument("userAlias");

      // Below API level M (23), finalResult is left null and the caller receives a null success.
      // The same check guards the cipher and sign dialogs.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        finalResult = BiometricKeystore.decryptWithBiometric(userAlias, cipherText, IV, this);
      }

    } else if (call.method.equals("initiateCipherDialog")) {
      String text = call.argument("text");

      String userAlias = call.argument("userAlias");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        finalResult = BiometricKeystore.encryptWithBiometric(userAlias, text, this);
      }

    } else if (call.method.equals("initiateSignDialog")) {
      String text = call.argument("text");

      String userAlias = call.argument("userAlias");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        finalResult = BiometricKeystore.signWithBiometric(userAlias, text, this);
      }

    } else {
      // Unknown method names get notImplemented and skip the final success, so every call is
      // answered exactly once.
      result.notImplemented();
      return;
    }

    result.success(finalResult);

  }

  /**
   * Package-private so other classes in app.keystore can reach the current activity. It returns
   * null while no activity is attached.
   */
  Activity getActivity() {
    return activity;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // The activity stays null until this runs. A config change hands in the new activity on
    // reattach, and a detach lets the old one go.
    activity = binding.getActivity();

  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugin_biometrics_auth");
    channel.setMethodCallHandler(this);
  }

  /**
   * Sends a later result to the other end under authenticationDialogCallback. channel is null
   * until onAttachedToEngine runs, so all the send methods depend on that call having happened.
   */
  public void sendAuthenticationResult(String result) {
    channel.invokeMethod("authenticationDialogCallback", result);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // Dropping the reference lets the old activity go, and calls that pass activity after this
    // point hand on null.
    activity = null;
  }

  /**
   * Each kind of dialog result has its own callback name on the channel, so the receiving side can
   * tell cipher, decipher and sign results apart.
   */
  public void sendCipherResults(String result) {
    channel.invokeMethod("cipherResultsCallback", result);

    return;
  }

  public void sendDecipherResults(String result) {
    channel.invokeMethod("decipherResultsCallback", result);

    return;
  }

  public void sendSignResults(String result) {
    channel.invokeMethod("signResultsCallback", result);

    return;
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is removed, and the channel field stays set.
    channel.setMethodCallHandler(null);
  }

}
