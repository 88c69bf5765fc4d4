/*
 * Stand-in for Flutter's PlatformViewRegistry (stubs/): keeps the factories by view type, and
 * creates a view of a registered type when the Dart side asks for one.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public boolean isRegistered(String viewTypeId) {
        return factories.containsKey(viewTypeId);
    }

    /** The Dart side's request for a view; fails for a type nothing registered. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewTypeId);
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    public PlatformView getView(int viewId) {
        return views.get(viewId);
    }
}
