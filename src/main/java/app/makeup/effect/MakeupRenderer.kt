/*
 * Applies parsed makeup profiles to images along two separate paths. parseProfile turns a profile
 * key and its map into a MakeupType and profile pair, and applyMakeup copies those profiles into a
 * UIVenusPipelineSettings so VenusPhotoHolder renders a new bitmap. applyColorTable instead builds
 * a single GPU filter from a colour table and passes it to renderEffect. renderEffect swaps
 * channels, renders the filter offscreen with OpenGL, and reads the result back into the same
 * pixel buffer, so the image is changed in place.
 */
package app.makeup.effect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.opengl.GLES20
import app.face.FaceData
import app.makeup.feature.MakeupType
import app.makeup.view.ExportFilterGroup
import com.torletro.clgpuimage.FaceAwareFilter
import com.torletro.clgpuimage.GlFilter
import com.torletro.clgpuimage.OffscreenRenderer
import com.torletro.clgpuimage.Rotation
import com.torletro.youcammakeup.core.VenusPhotoHolder
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Logger
import effect.pipeline.EffectPipelineSetting
import engine.EffectEngineInit
import util.SizeUtils
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGL10

class MakeupRenderer {
    companion object {
        /**
         * Writes its result into dstImage's own byte buffer; rendering errors are logged in
         * renderEffect and never reach the caller.
         */
        fun applyColorTable(dstImage: ImageBufferWrapper, colorTablePath: String, intensity: Float, faceData: FaceData?) {
            val colorTableBuilder = EffectPipelineSetting()
            colorTableBuilder.setColorTable(colorTablePath, intensity)
            // The !! throws NullPointerException if the builder produced no current effect.
            val gpuFilter = colorTableBuilder.currentEffect()!!

            // Without face data the region array is empty, and renderToBuffer hands that empty
            // array to a FaceAwareFilter.
            val regionRects = if (null != faceData) {
                val w = dstImage.width
                val h = dstImage.height
                // Face bounds become fractions of the image size, e.g. rect (200, 300, 600, 900)
                // on a 1000x1500 image gives (0.2, 0.2, 0.6, 0.6).
                val rectF = RectF(faceData.rect.left.toFloat() / w, faceData.rect.top.toFloat() / h, faceData.rect.right.toFloat() / w, faceData.rect.bottom.toFloat() / h)

                arrayOf(rectF)
            } else {
                arrayOf()
            }

            renderEffect(dstImage, gpuFilter, regionRects)
        }

        /**
         * Each known makeup type is read from profileList and written into one settings object,
         * then rendered into a fresh output buffer of the source's width and height.
         */
        fun applyMakeup(context: Context, srcImage: Bitmap, profileList: Map<MakeupType, ToggleProfile>, faceData: FaceData): Bitmap {
            val venusPipelineSettings = UIVenusPipelineSettings()

            venusPipelineSettings.apply {
                // The as? casts give null when a key is missing or holds another profile class,
                // and the apply helpers then skip that effect.
                applyLipstick(this, profileList[MakeupType.LIP_STICK] as? LipstickEffect, faceData)
                applyEyelash(context, this, profileList[MakeupType.EYE_LASHES] as? EyeEffect)
                applyEyebrow(context, this, profileList[MakeupType.EYE_BROW] as? EyebrowEffect, faceData)
                applySkinProfiles(this, profileList)

                setFaceInfo(faceData.rect, faceData.alignment, null, null)
            }

            val imgBuffer = ImageBufferWrapper(srcImage)
            val imgBufferOutput = ImageBufferWrapper().also {
                // Four bytes per pixel are allocated for the output.
                it.allocate(imgBuffer.width, imgBuffer.height, 4)
            }

            // An empty UIFaceMetadataVector is passed; face position comes only from setFaceInfo
            // above.
            VenusPhotoHolder.getInstance().getMakeupImage(imgBuffer.imageBuffer, imgBufferOutput.imageBuffer, venusPipelineSettings, UIFaceMetadataVector())

            // Only the input buffer is released here; the returned bitmap comes from the output
            // buffer.
            imgBuffer.release()
            return imgBufferOutput.androidBitmap
        }

        /**
         * Each type is looked up on its own, so types absent from the map leave their settings
         * untouched.
         */
        private fun applySkinProfiles(venusPipelineSettings: UIVenusPipelineSettings, skinProfileList: Map<MakeupType, ToggleProfile>) {
            (skinProfileList[MakeupType.SKIN_SMOOTHER] as? IntensityEffect)?.let {
                venusPipelineSettings.setSkinSmoother(it.intensity)
            }
            (skinProfileList[MakeupType.TEETH_WHITENER] as? IntensityEffect)?.let {
                // Teeth whitening is the only intensity effect here that also passes its enabled
                // flag.
                venusPipelineSettings.setTeethWhitener(it.enabled, it.intensity)
            }
            (skinProfileList[MakeupType.FACE_RESHAPE] as? IntensityEffect)?.let {
                venusPipelineSettings.setFaceReshape(it.intensity)
            }
            (skinProfileList[MakeupType.FACE_WIDTH] as? IntensityEffect)?.let {
                venusPipelineSettings.setFaceWidth(it.intensity)
            }
            (skinProfileList[MakeupType.APPLE_CHEEK] as? IntensityEffect)?.let {
                venusPipelineSettings.setAppleCheek(it.intensity)
            }
            (skinProfileList[MakeupType.FACE_FOREHEAD] as? IntensityEffect)?.let {
                venusPipelineSettings.setForehead(it.intensity)
            }
            (skinProfileList[MakeupType.EYE_SIZE] as? IntensityEffect)?.let {
                venusPipelineSettings.setEyeSize(it.intensity)
            }
            (skinProfileList[MakeupType.NOSE_SIZE] as? IntensityEffect)?.let {
                venusPipelineSettings.setNoseSize(it.intensity)
            }
            (skinProfileList[MakeupType.NOSE_BRIDGE] as? IntensityEffect)?.let {
                venusPipelineSettings.setNoseBridge(it.intensity)
            }
            (skinProfileList[MakeupType.NOSE_WIDTH] as? IntensityEffect)?.let {
                venusPipelineSettings.setNoseWidth(it.intensity)
            }
            (skinProfileList[MakeupType.LIP_SIZE] as? IntensityEffect)?.let {
                venusPipelineSettings.setLipSize(it.intensity)
            }
            (skinProfileList[MakeupType.HEAD_SIZE] as? IntensityEffect)?.let {
                // Head size is sent negated, e.g. intensity 30 is set as -30.
                venusPipelineSettings.setHeadSize(-it.intensity)
            }
            (skinProfileList[MakeupType.SHINE_REMOVAL] as? IntensityEffect)?.let {
                venusPipelineSettings.setShineRemoval(it.intensity)
            }
            (skinProfileList[MakeupType.EYE_SPARKLE] as? IntensityEffect)?.let {
                venusPipelineSettings.setEyeSparkle(it.intensity)
            }
            (skinProfileList[MakeupType.EYE_BAG_REMOVAL] as? IntensityEffect)?.let {
                venusPipelineSettings.setEyeBagRemoval(it.intensity)
            }
            (skinProfileList[MakeupType.DARK_CIRCLE_REMOVAL] as? IntensityEffect)?.let {
                venusPipelineSettings.setDarkCircleRemoval(it.intensity)
            }
            (skinProfileList[MakeupType.UNEVEN_SKINTONE] as? IntensityEffect)?.let {
                venusPipelineSettings.setUnevenSkinTone(it.intensity)
            }
            (skinProfileList[MakeupType.WRINKLE_REMOVAL] as? IntensityEffect)?.let {
                // One wrinkle intensity drives three separate removal settings.
                venusPipelineSettings.setWrinkleRemoval(it.intensity)
                venusPipelineSettings.setFineLineRemoval(it.intensity)
                venusPipelineSettings.setDeepWrinkleRemoval(it.intensity)
            }
            (skinProfileList[MakeupType.REDNESS_REMOVAL] as? IntensityEffect)?.let {
                venusPipelineSettings.setRednessRemoval(it.intensity)
            }
            (skinProfileList[MakeupType.SMILE] as? IntensityEffect)?.let {
                venusPipelineSettings.setSmile(it.intensity)
            }
            // Blemish removal needs no cast because it reads only the enabled flag that every
            // ToggleProfile has.
            skinProfileList[MakeupType.BLEMISH_REMOVAL]?.let {
                venusPipelineSettings.setBlemishRemoval(it.enabled)
            }
        }

        private fun applyEyelash(context: Context, venusPipelineSettings: UIVenusPipelineSettings, profile: EyeEffect?) {
            profile?.let {
                // The profile is prepared with the context before its values, with a trailing 0,
                // go to the settings.
                it.prepare(context)
                venusPipelineSettings.setEyelash(it.intensity, it.color, it.modelCache, it.eyeRect, 0)
            }
        }

        private fun applyEyebrow(context: Context, venusPipelineSettings: UIVenusPipelineSettings, profile: EyebrowEffect?, faceData: FaceData) {
            profile?.let {
                it.prepare(context)
                // Profile values are combined with the detected left and right eyebrow points from
                // faceData.
                venusPipelineSettings.setEyebrow(
                    it.intensity,
                    it.hiddenIntensity,
                    it.color, it.modelCache, it.browRectFirst, it.browRectSecond, it.browRectThird, it.browRectFourth, it.browRectFifth, it.mode, 0,
                    faceData.alignment.leftEyebrow, faceData.alignment.rightEyebrow
                    , it.positionX, it.positionY
                    , it.thickness, it.curvature, it.definition, it.oversize
                    , it.headLocation, it.tailLocation, it.goldenRatio, it.matchOriginalThickness
                    , it.is3DMode)
            }
        }

        private fun applyLipstick(venusPipelineSettings: UIVenusPipelineSettings, profile: LipstickEffect?, faceData: FaceData) {
            profile?.let {
                // Only the first colour is used; colors!! throws if the list is null, and index 0
                // throws if it is empty. The blend mode is sent as its enum ordinal, so reordering
                // that enum changes the value passed.
                venusPipelineSettings.setLipstick(it.intensity,
                    faceData.mouthState.isMouthOpen,
                    it.blendMode.ordinal,
                    it.colors!![0].toArgb(),
                    100
                    , 50, it.glossLevel, it.shimmer)
            }
        }

        /**
         * Maps a key to its makeup type and profile class. Some keys differ from the type names,
         * e.g. "spots" gives UNEVEN_SKINTONE and "faceCheek" gives APPLE_CHEEK. An unknown key
         * logs a warning and returns null.
         */
        fun parseProfile(profileKey: String, profileDict: Map<String, Any>): Pair<MakeupType, ToggleProfile>? {
            return when (profileKey) {
                "skinSmoother" -> {
                    MakeupType.SKIN_SMOOTHER to IntensityEffect(profileDict)
                }

                "faceCheek" -> {
                    MakeupType.APPLE_CHEEK to IntensityEffect(profileDict)
                }

                "faceWidth" -> {
                    MakeupType.FACE_WIDTH to IntensityEffect(profileDict)
                }

                "eyebrow" -> {
                    MakeupType.EYE_BROW to EyebrowEffect(profileDict)
                }

                "eyeBag" -> {
                    MakeupType.EYE_BAG_REMOVAL to IntensityEffect(profileDict)
                }

                "headSize" -> {
                    MakeupType.HEAD_SIZE to IntensityEffect(profileDict)
                }

                "blemish" -> {
                    // Blemish is built as a plain ToggleProfile, so only its enabled flag is
                    // parsed.
                    MakeupType.BLEMISH_REMOVAL to ToggleProfile(profileDict)
                }

                "smile" -> {
                    MakeupType.SMILE to IntensityEffect(profileDict)
                }

                "spots" -> {
                    MakeupType.UNEVEN_SKINTONE to IntensityEffect(profileDict)
                }

                "lipSize" -> {
                    MakeupType.LIP_SIZE to IntensityEffect(profileDict)
                }

                "forehead" -> {
                    MakeupType.FACE_FOREHEAD to IntensityEffect(profileDict)
                }

                "faceShaper" -> {
                    MakeupType.FACE_RESHAPE to IntensityEffect(profileDict)
                }

                "eyeEnlarger" -> {
                    MakeupType.EYE_SIZE to IntensityEffect(profileDict)
                }

                "noseWidth" -> {
                    MakeupType.NOSE_WIDTH to IntensityEffect(profileDict)
                }

                "eyelashes" -> {
                    MakeupType.EYE_LASHES to EyeEffect(profileDict)
                }

                "redness" -> {
                    MakeupType.REDNESS_REMOVAL to IntensityEffect(profileDict)
                }

                "noseBridge" -> {
                    MakeupType.NOSE_BRIDGE to IntensityEffect(profileDict)
                }

                "lipstick" -> {
                    MakeupType.LIP_STICK to LipstickEffect(profileDict)
                }

                "teethWhitener" -> {
                    MakeupType.TEETH_WHITENER to IntensityEffect(profileDict)
                }

                "eyeSparkle" -> {
                    MakeupType.EYE_SPARKLE to IntensityEffect(profileDict)
                }

                "noseSize" -> {
                    MakeupType.NOSE_SIZE to IntensityEffect(profileDict)
                }

                "wrinkle" -> {
                    MakeupType.WRINKLE_REMOVAL to IntensityEffect(profileDict)
                }

                "darkCircle" -> {
                    MakeupType.DARK_CIRCLE_REMOVAL to IntensityEffect(profileDict)
                }

                "shineRemoval" -> {
                    MakeupType.SHINE_REMOVAL to IntensityEffect(profileDict)
                }

                else -> {
                    Logger.warn("convertProfiles", "unsupported profile : [$profileKey] $profileDict")
                    null
                }
            }
        }

        /**
         * Runs filter over the buffer at the size returned by SizeUtils.toRenderSize and times the
         * work in nanoseconds. Any Throwable from rendering is logged and swallowed.
         */
        private fun renderEffect(imageBuffer: ImageBufferWrapper, filter: GlFilter?, regionRects: Array<RectF>) {
            EffectEngineInit.prepare()
            val width = SizeUtils.toRenderSize(imageBuffer.width)
            val height = SizeUtils.toRenderSize(imageBuffer.height)
            // Channels are swapped before the GL pass and swapped again in finally, so the second
            // swap runs whether rendering succeeds or fails.
            imageBuffer.swapChannels()
            // The !! throws NullPointerException if the wrapper has no byte buffer; that happens
            // before the try, so it is not caught.
            val pixelsBuffer = imageBuffer.byteBuffer
            val startTime = System.nanoTime()
            try {
                renderToBuffer(pixelsBuffer!!, width, height, filter, regionRects)
            } catch (e: Throwable) {
                // Rendering failures are logged and not passed on
                Logger.error("ApplyEffectHelper", "GL error occurred", e)
            } finally {
                Logger.debug("ApplyEffectHelper", "tryToRenderEffect($width, $height) cost ${System.nanoTime() - startTime} ns")
                imageBuffer.swapChannels()
            }
        }

        private fun renderToBuffer(pixelsBuffer: ByteBuffer, width: Int, height: Int, filter: GlFilter?, regionRects: Array<RectF>) {
            // Wraps the single filter in an export group and an EffectRenderer, uploads the
            // pixels, renders offscreen, and reads the result back into pixelsBuffer.
            val filterGroupBuilder = ExportFilterGroup.ExportFilterGroupBuilder(width, height)

            filterGroupBuilder.addFilter(filter)

            val exportGroupFilter = filterGroupBuilder.build()

            val filterGroup = EffectRenderer(exportGroupFilter)
            val rotation: Rotation = Rotation.NORMAL
            val flipHorizontal = false
            val flipVertical = false

            filterGroup.pipeline.setRotationAndFlip(rotation, flipHorizontal, flipVertical)

            // The buffer is rewound so the upload starts at byte 0, whatever its position was
            // before.
            filterGroup.pipeline.updateFrame(pixelsBuffer.rewind(), width, height)

            // Eight bits per colour channel, with no depth or stencil buffer, matches the RGBA
            // unsigned-byte format read back below.
            val config = OffscreenRenderer.ConfigBuilder()
                    .depthSize(0)
                    .stencilSize(0)
                    .redSize(8)
                    .greenSize(8)
                    .blueSize(8)
                    .alphaSize(8)
                    .build()

            Logger.debug("XXXX", "width ${width}, height: ${height}")

            // A new offscreen surface is created for each call, with no shared EGL context.
            val offscreenSurface = OffscreenRenderer(width, height, EGL10.EGL_NO_CONTEXT, config, true, null)
            try {
                offscreenSurface.setRenderer(filterGroup)
                // A face-aware filter gets the same rotation and flip as the pipeline, plus the
                // face rectangles; from applyColorTable these are empty when no face data was
                // given.
                if (filter is FaceAwareFilter) {
                    filter.setRotation(rotation)
                    filter.setOrientation(0, flipHorizontal)
                    filter.setFaceRects(regionRects)
                }

                val hasSurface = offscreenSurface.render()
                // A false result becomes an exception, which renderEffect catches and logs.
                if (!hasSurface) {
                    throw IllegalStateException("Can't render effect.")
                }
                // Overwrites pixelsBuffer from its start, so it must hold width*height*4 bytes,
                // e.g. 6,000,000 bytes for 1000x1500.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelsBuffer.rewind())
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(pixelsBuffer)

                Logger.debug("XXXXXX", "")
            } finally {
                // The passed-in filter is destroyed here, so a filter cannot be reused after one
                // render.
                if (null != filter) {
                    filter.destroy()
                }
                exportGroupFilter.destroy()
                filterGroup.pipeline.release()
                filterGroup.pipeline.flushTasks()

                // The offscreen surface is released last, after the filters and pipeline are torn
                // down.
                offscreenSurface.release()
            }
        }
    }
}
