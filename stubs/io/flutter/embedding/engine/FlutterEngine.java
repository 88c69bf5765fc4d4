/*
 * Stand-in for Flutter's FlutterEngine (stubs/): the renderer and the Dart VM cannot be had here.
 * It holds the messenger that plays the Dart side, the texture and platform-view registries, and
 * the plugins: adding one attaches it with its binding, and to the activity when one is attached.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final DartMessenger dartExecutor = new DartMessenger();
    private final TextureRegistry renderer = new TextureRegistry();
    private final PlatformViewRegistry platformViews = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        // Flutter's FlutterEngine constructor registers the app's generated plugins by default;
        // this one starts no renderer or Dart VM and adds no plugin, so callers add each through
        // getPlugins.
        FlutterPlugin.FlutterAssets assets = new FlutterPlugin.FlutterAssets() {
            // Flutter's build puts its assets under flutter_assets/ among the APK's assets.
            @Override
            public String getAssetFilePathByName(String assetFileName) {
                return "flutter_assets/" + assetFileName;
            }

            @Override
            public String getAssetFilePathBySubpath(String assetSubpath) {
                return "flutter_assets/" + assetSubpath;
            }
        };
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, renderer, platformViews, assets));
    }

    public DartMessenger getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViews;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Only the plugins are detached and removed here; Flutter's destroy also detaches the Dart
     * executor and releases the native engine's resources.
     */
    public void destroy() {
        plugins.removeAll();
    }

    public static final class PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private ActivityPluginBinding activityBinding;

        PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        /**
         * A second call replaces the binding without first detaching the plugins from the earlier
         * activity, as Flutter's registry does.
         */
        public void attachToActivity(Activity activity, HiddenLifecycleReference lifecycle) {
            activityBinding = new ActivityPluginBinding() {
                @Override
                public Activity getActivity() {
                    return activity;
                }

                @Override
                public Object getLifecycle() {
                    return lifecycle;
                }
            };
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        public void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            activityBinding = null;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }

        public void removeAll() {
            detachFromActivity();
            for (FlutterPlugin plugin : plugins.values()) {
                plugin.onDetachedFromEngine(binding);
            }
            plugins.clear();
        }
    }
}
