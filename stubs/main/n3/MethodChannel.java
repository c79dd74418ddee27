/*
 * Stand-in for the Flutter engine's plug-in API (the host, which can't be had here): a named
 * channel over the messenger. Calls from Dart reach the handler set here; invokeMethod sends a
 * call the other way, to Dart.
 */
package n3;

public class MethodChannel {

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** A null handler unregisters the channel. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.sendToDart(name, new MethodCall(method, arguments));
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one call from Dart. */
  public interface Result {
    /**
     * Flutter's Result also has error(code, message, details); this one does not.
     */
    void success(Object result);

    void notImplemented();
  }
}
