/*
 * The launcher activity: its Flutter engine gets every plugin of the app.
 */
package com.renvivel.yce

import aicolor.plugin.AdjustServicePlugin
import aicolor.plugin.AiColorServicePlugin
import aicolor.plugin.LightingAutoTunePlugin
import aicolor.plugin.BackgroundRemovalPlugin
import aicolor.plugin.ColorMatchServicePlugin
import aicolor.plugin.EffectServicePlugin
import aicolor.plugin.ObjectRemovalPlugin
import aicolor.plugin.PetDetectionPlugin
import aicolor.plugin.AiStylePlugin
import aicolor.plugin.EnhanceServicePlugin
import aicolor.plugin.RepairServicePlugin
import aicolor.plugin.RepairTextureManager
import aicolor.plugin.TexturePlugin
import aicolor.plugin.VenusViewPlugin
import app.billing.KeyChainPlugin
import app.makeup.view.MakeupEffectPlugin
import app.plugin.GallerySaverPlugin
import app.plugin.ImageConvertPlugin
import app.plugin.MiscUtilsPlugin
import app.plugin.PasteBoardUtilsPlugin
import app.plugin.ScreenshotPlugin
import app.plugin.SharePlugin
import app.sellanex.SellaNexPlugin
import app.videoplayer.VideoPlayerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import plugins.ExifUtilsPlugin

/**
 * Flutter calls configureFlutterEngine when the activity sets up its engine, so each engine it
 * uses gets these plugins; RepairTextureManager is one object shared by every engine, while the
 * other plugins are new instances each time.
 */
class MainActivity : FlutterActivity() {
    /**
     * FlutterActivity's own configureFlutterEngine registers the generated plugins, so the plugins
     * added by hand below come after those.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Each add attaches the plugin to the running engine at once, in the order written here;
        // the engine skips a plugin whose class it already holds, so a plugin that is also among
        // the generated ones is not attached twice.
        flutterEngine.plugins.add(MiscUtilsPlugin())
        flutterEngine.plugins.add(KeyChainPlugin())
        flutterEngine.plugins.add(SharePlugin())
        // TexturePlugin makes its textures through RepairTextureManager, which must be attached first.
        flutterEngine.plugins.add(RepairTextureManager)
        flutterEngine.plugins.add(TexturePlugin())
        flutterEngine.plugins.add(ScreenshotPlugin())
        flutterEngine.plugins.add(ImageConvertPlugin())
        flutterEngine.plugins.add(PasteBoardUtilsPlugin())
        flutterEngine.plugins.add(ExifUtilsPlugin())
        flutterEngine.plugins.add(GallerySaverPlugin())
        flutterEngine.plugins.add(SellaNexPlugin())
        flutterEngine.plugins.add(AdjustServicePlugin())
        flutterEngine.plugins.add(LightingAutoTunePlugin())
        flutterEngine.plugins.add(BackgroundRemovalPlugin())
        flutterEngine.plugins.add(ObjectRemovalPlugin())
        flutterEngine.plugins.add(PetDetectionPlugin())
        flutterEngine.plugins.add(EnhanceServicePlugin())
        flutterEngine.plugins.add(AiStylePlugin())
        flutterEngine.plugins.add(RepairServicePlugin())
        flutterEngine.plugins.add(VideoPlayerPlugin())
        flutterEngine.plugins.add(AiColorServicePlugin())
        flutterEngine.plugins.add(VenusViewPlugin())
        flutterEngine.plugins.add(MakeupEffectPlugin())
        flutterEngine.plugins.add(ColorMatchServicePlugin())
        flutterEngine.plugins.add(EffectServicePlugin())
    }

    /**
     * Java code reaches the lock as MainActivity.Companion.getKeyChainLock(). As a companion
     * member it is one object for the whole process, whichever activity instance is alive.
     */
    companion object {
        /** Held by the backup agent while it backs up or restores the key chain preferences. */
        val keyChainLock = Any()
    }
}
