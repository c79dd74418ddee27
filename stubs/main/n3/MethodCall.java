/*
 * Stand-in for the Flutter engine's plug-in API (the host, which can't be had here): a call from
 * Dart, its method name and its arguments as a map of argument names to values.
 */
package n3;

import java.util.Map;

public final class MethodCall {

  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null when there is none; the caller's type is not checked here. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    }
    // Flutter also reads JSONObject arguments; this stub casts all arguments to Map.
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}
