/*
 * Stand-in for Flutter's ActivityPluginBinding (stubs/).
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();

    /** A HiddenLifecycleReference over the activity's lifecycle. */
    Object getLifecycle();
}
