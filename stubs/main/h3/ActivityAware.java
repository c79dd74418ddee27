/*
 * Stand-in for the Flutter engine's plug-in API (the host, which can't be had here): a plug-in
 * that the engine also attaches to the activity that shows the Flutter view.
 */
package h3;

public interface ActivityAware {

  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
