/*
 * Exposes native preview textures to Flutter over the "photoEditCopilot" method channel,
 * delegating creation, disposal, frame updates and frame capture to RepairTextureManager. The
 * plugin tracks one owned texture id: newTexture replaces it, disposeTexture clears it,
 * updatePreviewPhoto reads its current frame, and detaching from the engine disposes it. Textures
 * from newTextureHandleByFlutter are never tracked, so the Dart side must dispose them. Other
 * components reach the attached plugin through getInstance and push bitmaps with updateTexture.
 */
package aicolor.plugin

import android.graphics.Bitmap
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TexturePlugin: FlutterPlugin, MethodCallHandler {
    
    companion object {
        private const val TAG = "GeneralTexturePlugin"

        /**
         * Volatile so a plugin attached on one thread is visible to callers of getInstance on
         * another; it is null before attach and after detach.
         */
        @Volatile
        private var instance: TexturePlugin? = null
        
        // 获取插件实例以便其他组件访问
        fun getInstance(): TexturePlugin? = instance
    }
    
    private var channel: MethodChannel? = null
    /**
     * The texture this plugin owns. It is set only by newTexture and cleared on a matching dispose
     * or on detach.
     */
    private var textureId: Long? = null
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    fun disposeTexture(call: MethodCall, result: Result) {
        try {
            // Reading the id as Number and then calling toLong accepts both Integer and Long, so a
            // Dart int of 3 arriving as Integer becomes 3L.
            val id = (call.arguments as? Map<*, *>)?.get("textureId") as? Number
            if (id == null) {
                result.error("TEXTURE_ERROR", "Invalid arguments", null)
                return
            }
            
            val textureId = id.toLong()
            val success = RepairTextureManager.disposeTexture(textureId)
            // The owned id is cleared only when disposal reports success and the id matches, so
            // disposing another texture leaves the owned one tracked.
            if (success && this.textureId == textureId) {
                this.textureId = null
            }
            result.success(success)
        } catch (e: Exception) {
            Logger.error(TAG, "disposeTexture failed", e)
            result.error("ERROR", e.message, null)
        }
    }
    
    fun newTexture(result: Result) {
        try {
            // 如果已有纹理，先释放
            textureId?.let { RepairTextureManager.disposeTexture(it) }
            
            val newTextureId = RepairTextureManager.createTexture()
            // Only the newest texture is tracked; the previous one was released above so it does
            // not leak.
            textureId = newTextureId
            
            result.success(newTextureId)
        } catch (e: Exception) {
            Logger.error(TAG, "newTexture failed", e)
            result.error("ERROR", e.message, null)
        }
    }
    
    /**
     * Creates a texture without recording it, so detach will not dispose it.
     */
    fun newTextureForFlutter(result: Result) {
        try {
            val newTextureId = RepairTextureManager.createTexture()
            result.success(newTextureId)
        } catch (e: Exception) {
            Logger.error(TAG, "newTextureHandleByFlutter failed", e)
            result.error("ERROR", e.message, null)
        }
    }
    
    /**
     * Runs on the main scope, saves the owned texture's frame off the main thread, then replies
     * with the written path.
     */
    fun updatePreviewPhoto(call: MethodCall, result: Result) {
        scope.launch {
            try {
                val path = (call.arguments as? Map<*, *>)?.get("path") as? String
                val texture = RepairTextureManager.getFrame(textureId)

                if (path == null || texture == null) {
                    result.error("TEXTURE_ERROR", "Invalid arguments or no texture to capture", null)
                } else {
                    withContext(Dispatchers.IO) {
                        val f = File(path).absoluteFile
                        // The extension after the last dot of the file name becomes jpg, so
                        // "/a/b.png" gives "/a/b.jpg". A name with no dot is returned unchanged.
                        val jpgPath = File(f.parent, f.name.replaceAfterLast(".", "jpg")).path
                        val success = ImageCodec.saveBitmap(texture, jpgPath, 95)
                        
                        // 回到主线程返回结果
                        withContext(Dispatchers.Main) {
                            // The reply is sent on the main thread, and exactly one reply reaches
                            // Dart on every path.
                            if (success) {
                                result.success(jpgPath)
                            } else {
                                result.error("FILE_ERROR", "Failed to save image", null)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "updatePreviewPhoto failed", e)
                result.error("ERROR", e.message, null)
            }
        }
    }
    
    /**
     * The textureId parameter shadows the owned field, so the caller chooses which texture
     * receives the frame.
     */
    fun updateTexture(bitmap: Bitmap?, textureId: Long?) {
        if (bitmap == null) {
            Logger.warn(TAG, "updateTexture: bitmap is null")
            return
        }
        
        // A null bitmap returns before this point, so no coroutine is launched for it. Failures
        // here are only logged because there is no Result to reply to.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    RepairTextureManager.updateFrame(bitmap, textureId)
                }
            } catch (e: Exception) {
                Logger.error(TAG, "updateTexture failed", e)
            }
        }
    }
    
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        // 用 companion object 的 instance 赋值
        instance = this
        // The channel name must match the one used on the Dart side.
        val channel = MethodChannel(binding.binaryMessenger, "photoEditCopilot")
        channel.setMethodCallHandler(this)
        this.channel = channel
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        // 清理 companion object 的 instance
        instance = null
        channel?.setMethodCallHandler(null)
        channel = null
        
        // Only the owned texture is disposed here.
        textureId?.let { RepairTextureManager.disposeTexture(it) }
        textureId = null
    }
    
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "newTexture" -> newTexture(result)
            "disposeTexture" -> disposeTexture(call, result)
            "newTextureHandleByFlutter" -> newTextureForFlutter(result)
            "updatePreviewPhoto" -> updatePreviewPhoto(call, result)
            else -> result.notImplemented()
        }
    }
    
}
