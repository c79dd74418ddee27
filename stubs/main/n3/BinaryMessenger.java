/*
 * Stand-in for the Flutter engine's messenger between Dart and the platform (the host, which
 * can't be had here). A call that the Dart side sends on a channel reaches the handler that the
 * plug-in registered for that name, and its reply returns to the sender; a channel with no
 * handler answers notImplemented, as Dart sees it. Each call that the plug-in invokes goes to
 * whoever plays the Dart side.
 */
package n3;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

  /** Whoever plays the Dart side, receiving the calls that plug-ins invoke. */
  public interface DartSide {
    void onInvoke(String channel, MethodCall call);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** A call from Dart on channel; reply receives the answer. */
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(call, reply);
    }
  }

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  void sendToDart(String channel, MethodCall call) {
    if (dartSide != null) {
      dartSide.onInvoke(channel, call);
    }
  }
}
