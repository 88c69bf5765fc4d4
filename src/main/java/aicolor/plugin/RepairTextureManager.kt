/*
 * Keeps the drawable textures of every attached engine in one map keyed by id, with a reference
 * count deciding when to drop them. Textures can be created only while an engine is attached, and
 * frames are drawn and read by id under one lock.
 */
package aicolor.plugin

import android.graphics.Bitmap
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.view.TextureRegistry

object RepairTextureManager : FlutterPlugin {
    private val lock = Any()
    private val frames = mutableMapOf<Long, TextureFrame>()
    private var textureRegistry: TextureRegistry? = null
    private var refCount: Int = 0

    fun createTexture(): Long? {
        synchronized(lock) {
            val registry = textureRegistry ?: return null
            val entry = registry.createSurfaceTexture()
            val textureId = entry.id()
            frames[textureId] = TextureFrame(entry)
            return textureId
        }
    }

    fun disposeTexture(id: Long): Boolean {
        synchronized(lock) {
            val frame = frames.remove(id) ?: return false
            frame.release()
            return true
        }
    }

    fun getFrame(id: Long?): Bitmap? {
        synchronized(lock) {
            val textureId = id ?: return null
            val frame = frames[textureId] ?: return null
            // Returns a copy, which the caller owns: the stored bitmap is recycled when the next
            // frame is drawn or the texture is disposed.
            return frame.lastFrame?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }
        }
    }

    fun disposeAll() {
        // Attach and detach call this inside the lock; a release that throws is ignored, so the
        // rest are still released.
        frames.values.forEach { frame ->
            kotlin.runCatching { frame.release() }
        }
        frames.clear()
    }

    fun updateFrame(bitmap: Bitmap?, id: Long?) {
        synchronized(lock) {
            val image = bitmap ?: return
            val textureId = id ?: return
            val frame = frames[textureId] ?: return
            frame.drawFrame(image)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(lock) {
            if (textureRegistry != null) {
                // A repeat attach replaces the registry, so textures made with the earlier
                // registry are disposed first. The count still rises, so two attaches and then one
                // detach leave a count of 1 and keep the new registry.
                disposeAll()
            }
            refCount += 1
            textureRegistry = binding.textureRegistry
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(lock) {
            refCount -= 1
            if (refCount <= 0) {
                refCount = 0
                if (textureRegistry != null) {
                    disposeAll()
                }
                textureRegistry = null
            }
        }
    }

}
