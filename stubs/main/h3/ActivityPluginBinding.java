/*
 * Stand-in for the Flutter engine's plug-in API (the host, which can't be had here): what the
 * engine hands an ActivityAware plug-in, the activity it is attached to.
 */
package h3;

import android.app.Activity;

public interface ActivityPluginBinding {

  Activity getActivity();
}
