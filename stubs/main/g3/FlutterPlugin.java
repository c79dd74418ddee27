/*
 * Stand-in for the Flutter engine's plug-in API (the host, which can't be had here): only the
 * members that BiometricPlugin uses. The engine attaches a plug-in and hands it its messenger.
 */
package g3;

import n3.BinaryMessenger;

public interface FlutterPlugin {

  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plug-in when it attaches it. */
  class FlutterPluginBinding {
    /**
     * Flutter's binding also carries the application context; this one has only the messenger.
     */
    private final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }
  }
}
