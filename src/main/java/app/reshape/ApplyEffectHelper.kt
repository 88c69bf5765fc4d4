/*
 * Connects map-based profile requests, face detection and offscreen GL filter rendering for still
 * images. Profiles from createProfiles are written into one UIVenusPipelineSettings by
 * applyMakeupToBitmap, which runs the makeup with FaceData produced by getFaceDataList. The
 * render* methods end in renderToBuffer, which hands the pixels to renderToTexture for a GL pass
 * that writes the result back into the same buffer. buildDetectionResult, scaleFaceData and
 * findBestMatchingFace turn detected faces into plain maps, rescale them between image sizes and
 * match a requested rectangle by overlap. Every engine call goes through
 * VenusPhotoHolder.getInstance(), so initEngine and releaseEngine affect all of them.
 */
package app.reshape

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import aicolor.plugin.ExportFilterGroup
import app.face.FaceData
import app.makeup.MakeupMode
import app.venus.VenusPhotoHolder
import collection.CollectionUtils
import collection.MapUtils
import com.torletro.clgpuimage.FaceAwareFilter
import com.torletro.clgpuimage.GlFilter
import com.torletro.clgpuimage.OffscreenRenderer
import com.torletro.clgpuimage.Rotation
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData
import com.torletro.youcammakeup.jniproxy.UIFaceMetadata
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector
import com.torletro.youcammakeup.jniproxy.UIFaceRect
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector
import com.torletro.youcammakeup.jniproxy.UIMakeupLiveFaceAlignData
import com.torletro.youcammakeup.jniproxy.UIPose
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Logger
import effect.pipeline.EffectPipelineSetting
import engine.EffectEngineInit
import util.SizeUtils
import java.nio.Buffer
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGL10

/**
 * Has only companion functions and keeps no state of its own; all engine state sits behind
 * VenusPhotoHolder.getInstance().
 */
abstract class ApplyEffectHelper {
    companion object {

        /**
         * Only releases the current VenusPhotoHolder instance; it creates nothing itself.
         */
        fun initEngine() {
            VenusPhotoHolder.releaseInstance()
        }

        /**
         * Frees the detector and the pipeline of the current instance, which the detection and
         * makeup calls below use.
         */
        fun releaseEngine() {
            VenusPhotoHolder.getInstance().releaseDetector()
            VenusPhotoHolder.getInstance().releasePipeline()
        }


        /**
         * Treats each key as a profile name and its value as that profile's parameter map. Names
         * for which the factory returns null are skipped, and a non-String key or a non-map value
         * fails its cast. The result follows the map's key iteration order.
         */
        fun createProfiles(args: Map<*, *>): List<BaseProfile> {
            val profiles = mutableListOf<BaseProfile>()
            for (key in args.keys) {
                // Always holds exactly one map, so the inner loop runs once per key.
                val list = mutableListOf<Map<String, Any?>>()
                list.add(MapUtils.getValue(args, key) as Map<String, Any?>)
                val profileFactory = ProfileFactory()
                list.forEach {
                    profileFactory.createProfile(key as String, it)?.let {
                        profiles.add(it)
                    }
                }
            }
            return profiles
        }

        /**
         * Builds a throwaway profile from an empty parameter map only to read its mode; returns
         * null when the factory has no profile for the name.
         */
        fun getModeByName(name: String): MakeupMode? {
            val profileFactory = ProfileFactory()
            val profile = profileFactory.createProfile(name, MapUtils.emptyMap())
            return profile?.mode
        }

        fun renderWithSetting(
            dstImage: ImageBufferWrapper,
            effectPipelineSetting: EffectPipelineSetting,
            faceList: List<FaceData>?,
            texture: SurfaceTexture?
        ) {
            // Falls back to a bare GlFilter when the setting has no current effect, so rendering
            // still runs.
            val effect = effectPipelineSetting.currentEffect() ?: GlFilter()
            renderWithFaces(dstImage, effect, faceList, texture)
        }

        fun renderWithFaces(
            dstImage: ImageBufferWrapper,
            effect: GlFilter,
            faceList: List<FaceData>?,
            texture: SurfaceTexture?
        ) {
            // Converts pixel rectangles to fractions of the image size. For example, left 100 on a
            // 400-wide image becomes 0.25. A null face list gives an empty array.
            val faceRects =
                faceList?.map {
                    RectF(
                        it.rect.left.toFloat() / dstImage.width,
                        it.rect.top.toFloat() / dstImage.height,
                        it.rect.right.toFloat() / dstImage.width,
                        it.rect.bottom.toFloat() / dstImage.height
                    )
                }?.toTypedArray() ?: arrayOf()

            renderToBuffer(dstImage, effect, faceRects, texture)
        }

        fun renderWithName(
            dstImage: ImageBufferWrapper,
            name: String?,
            intensity: Float,
            faceList: List<FaceData>?,
            texture: SurfaceTexture?
        ) {
            // A null name and a color table that yields no current effect both end up as a bare
            // GlFilter.
            val effect =
                name?.let {
                    EffectPipelineSetting().apply { setColorTable(it, intensity) }.currentEffect() ?: GlFilter()
                } ?: GlFilter()

            renderWithFaces(dstImage, effect, faceList, texture)
        }

        /**
         * Applies every profile to one fresh settings object and then adds face info, so profile
         * values and face data reach the engine in a single applyMakeup call. The result comes
         * from a newly allocated buffer of the source's size.
         */
        fun applyMakeupToBitmap(
            context: Context,
            srcImage: Bitmap,
            profileList: List<BaseProfile>,
            faceData: FaceData,
            mode: MakeupMode?
        ): Bitmap {
            val uiVenusPipelineSettings = UIVenusPipelineSettings()
            profileList.forEach {
                it.apply(context, faceData, uiVenusPipelineSettings)
            }
            // The cache mode is set only when a mode is given; otherwise the settings keep
            // whatever the profiles left.
            mode?.let { uiVenusPipelineSettings.setMakeupCacheMode(mode.makeupCacheMode) }
            // Only the rect and the static alignment are passed; the other two face inputs are
            // null.
            uiVenusPipelineSettings.setFaceInfo(
                faceData.rect,
                faceData.alignment,
                null,
                null
            )
            uiVenusPipelineSettings.setMouthOpen(faceData.mouthState.isMouthOpen)

            val srcWrapper = ImageBufferWrapper(srcImage)
            val dstWrapper = ImageBufferWrapper()
            // 4 bytes per pixel, at the same width and height as the source.
            dstWrapper.allocate(srcWrapper.width, srcWrapper.height, 4)
            VenusPhotoHolder.getInstance().getMakeupImage(
                srcWrapper.imageBuffer,
                dstWrapper.imageBuffer,
                uiVenusPipelineSettings,
                UIFaceMetadataVector()
            )
            // Only the source wrapper is released; the destination's bitmap is the return value.
            srcWrapper.release()
            return dstWrapper.androidBitmap
        }

        /**
         * Sends the buffer to the removal pass for its mode and returns that pass's result. The
         * four wrinkle-type modes share one pass, and any other mode returns false without
         * touching the engine.
         */
        fun checkBuffer(mode: MakeupMode, buffer: CImageBuffer): Boolean {
            return when (mode) {
                MakeupMode.DARK_CIRCLE_REMOVAL -> {
                    VenusPhotoHolder.getInstance().runDarkCircleRemoval(buffer)
                }

                MakeupMode.EYE_BAG_REMOVAL -> {
                    VenusPhotoHolder.getInstance().runEyeBagRemoval(buffer)
                }

                MakeupMode.PORE_REMOVAL -> {
                    VenusPhotoHolder.getInstance().runPoreRemoval(buffer)
                }

                MakeupMode.REDNESS_REMOVAL -> {
                    VenusPhotoHolder.getInstance().runRednessRemoval(buffer)
                }

                MakeupMode.UNEVEN_SKINTONE -> {
                    VenusPhotoHolder.getInstance().runUnevenSkintone(buffer)
                }

                MakeupMode.WRINKLE_REMOVAL,
                MakeupMode.FOREHEAD_LINES,
                MakeupMode.EYE_WRINKLES,
                MakeupMode.NASOLABIAL_FOLDS -> {
                    VenusPhotoHolder.getInstance().runWrinkleRemoval(buffer)
                }

                else -> false
            }
        }

        /**
         * Fills the list from either the live or the static alignment; the other alignment field
         * is not read.
         */
        fun getLandmarks(faceData: FaceData, useLive: Boolean): List<Any> {
            val landmark = ArrayList<Any>()
            if (useLive) {
                VenusPhotoHolder.getInstance().getLiveLandmarks(faceData.liveAlignment, landmark)
            } else {
                VenusPhotoHolder.getInstance().getLandmarks(faceData.alignment, landmark)
            }
            return landmark
        }

        /**
         * Flattens faces into parallel lists that share an index, one entry per face, with
         * coordinates rescaled from the detection image to the input image. For example, an input
         * size of 1080 over a detection size of 540 gives a scale of 2.0, so a rect left of 50 is
         * reported as 100. Width and height are right minus left and bottom minus top after
         * scaling. detectedSourceImageSize echoes the list that was passed in.
         */
        fun buildDetectionResult(
            faceData: List<FaceData>,
            detectSourceImageSize: List<*>,
            inputSourceImageSize: List<*>,
            useLiveLandmarks: Boolean,
            shouldScaleInPlace: Boolean
        ): Map<String, Any?> {
            val rects = ArrayList<Any?>()
            val landmarks = ArrayList<Any>()
            val rolls = ArrayList<Double>()
            val yaws = ArrayList<Double>()
            val pitches = ArrayList<Double>()
            val isMouthOpenList = ArrayList<Boolean>()

            // 計算縮放係數
            val scale = ((CollectionUtils.elementOf(inputSourceImageSize) as Number).toDouble() /
                (CollectionUtils.elementOf(detectSourceImageSize) as Number).toInt())

            faceData.forEach { originalFaceData ->
                // 為每個人臉計算縮放後的數據
                val faceData = if (scale != 1.0) {
                    // With shouldScaleInPlace true, the caller's FaceData is changed, so passing
                    // it in again would scale it twice.
                    scaleFaceData(originalFaceData, scale, shouldScaleInPlace)
                } else {
                    originalFaceData
                }

                landmarks.add(getLandmarks(faceData, useLiveLandmarks))
                rects.add(
                    MapUtils.mapOf(
                        "left" to faceData.rect.left.toDouble(),
                        "top" to faceData.rect.top.toDouble(),
                        "width" to (faceData.rect.right - faceData.rect.left).toDouble(),
                        "height" to (faceData.rect.bottom - faceData.rect.top).toDouble()
                    )
                )
                rolls.add(faceData.pose.roll.toDouble())
                yaws.add(faceData.pose.yaw.toDouble())
                pitches.add(faceData.pose.pitch.toDouble())
                isMouthOpenList.add(faceData.mouthState.isMouthOpen)
            }

            return MapUtils.mapOf(
                "rects" to rects,
                "landmarks" to landmarks,
                "rolls" to rolls,
                "yaws" to yaws,
                "pitches" to pitches,
                "isMouthOpenList" to isMouthOpenList,
                "detectedSourceImageSize" to detectSourceImageSize
            )
        }

        /**
         * Runs detection once, then asks for each face only what the flags request; fields that
         * are not requested keep FaceData's defaults.
         */
        fun getFaceDataList(
            tempSource: Bitmap,
            needRect: Boolean = true,
            needMetadata: Boolean = true,
            needAlignment: Boolean = true,
            needPose: Boolean = false,
            needMouthOpen: Boolean = true,
            useLiveAlignment: Boolean = false
        ): ArrayList<FaceData> {
            val faceDataList = ArrayList<FaceData>()
            val srcImage = ImageBufferWrapper(tempSource)
            Logger.debug("ApplyEffectHelper", "[getFaceDataList] resized: ${srcImage.width}x${srcImage.height}")

            // The source wrapper is released in finally, so it is freed even if detection throws;
            // the later calls pass only face counts and rects, never the image.
            val faceCount = try {
                VenusPhotoHolder.getInstance().analyzeImage(srcImage.imageBuffer)
            } finally {
                srcImage.release()
            }
            if (faceCount <= 0) return faceDataList

            // get face rects and metadata
            val shouldGetFaceRects = needRect || needAlignment || needPose
            val faceRectVector = UIFaceRectVector()
            val metadataVector = UIFaceMetadataVector()
            // The mouth check reads the detected rects too, even when no rect is returned.
            if (shouldGetFaceRects || needMouthOpen) {
                VenusPhotoHolder.getInstance()
                    .getFaceInfos(faceCount, faceRectVector)
            }
            if (needMetadata) {
                VenusPhotoHolder.getInstance()
                    .getFaceMetadata(faceCount, metadataVector)
            }

            var index = 0
            // Face indices run from 0 until faceCount and match the positions in both vectors.
            while (index < faceCount) {
                val faceData = FaceData(index)
                if (needAlignment) {
                    // Only one of liveAlignment or alignment is filled per call, chosen by
                    // useLiveAlignment.
                    if (useLiveAlignment) {
                        val liveAlignment = UIMakeupLiveFaceAlignData()
                        VenusPhotoHolder.getInstance().getLiveFaceAlignment(
                            faceRectVector.get(index),
                            liveAlignment
                        )
                        faceData.liveAlignment = liveAlignment
                    } else {
                        val alignment = UIFaceAlignmentData()
                        VenusPhotoHolder.getInstance().getFaceAlignmentData(
                            faceRectVector.get(index),
                            alignment
                        )
                        faceData.alignment = alignment
                    }
                }

                if (shouldGetFaceRects) {
                    faceData.rect = UIFaceRect(faceRectVector.get(index))
                    if (needPose) {
                        val pose = UIPose()
                        // The pose is computed from the rect stored just above, so it depends on
                        // that assignment running first.
                        VenusPhotoHolder.getInstance().getFacePose(faceData.rect, pose)
                        faceData.pose = pose
                    }
                }
                if (needMetadata) {
                    faceData.metadata = UIFaceMetadata(metadataVector.get(index))
                }
                if (needMouthOpen) {
                    val isMouthOpen = VenusPhotoHolder.getInstance().detectOpenMouth(faceRectVector.get(index))
                    faceData.mouthState = FaceData.MouthState().apply { this.isMouthOpen = isMouthOpen }
                }
                faceDataList.add(faceData)
                index++
            }
            return faceDataList
        }

        /**
         * Renders the effect in place: pixels are read from the buffer's byte buffer and the GL
         * result is written back into it. Any Throwable, including a missing byte buffer or a
         * failed render, is logged and swallowed, so callers get no error signal.
         */
        fun renderToBuffer(
            buffer: ImageBufferWrapper,
            effect: GlFilter?,
            faceRects: Array<RectF>,
            texture: SurfaceTexture?
        ) {
            // Called before any GL object is created below.
            EffectEngineInit.prepare()
            val width = SizeUtils.toRenderSize(buffer.width)
            val height = SizeUtils.toRenderSize(buffer.height)
            // The channel order is swapped for the GL pass and swapped back in finally, so the
            // buffer leaves in its original order whether or not rendering succeeds.
            buffer.swapChannels()
            val byteBuffer = buffer.byteBuffer
            val startTime = System.nanoTime()
            try {
                renderToTexture(byteBuffer!!, width, height, effect, faceRects, texture)
            } catch (e: Throwable) {
                Logger.error("ApplyEffectHelper", "GL error occurred", e)
            } finally {
                Logger.debug(
                    "ApplyEffectHelper",
                    "tryToRenderEffect($width, $height) cost ${System.nanoTime() - startTime} ns"
                )
                buffer.swapChannels()
            }
        }

        /**
         * Builds a one-filter group and uploads the pixels as a texture. It renders offscreen at 8
         * bits per RGBA channel with no depth or stencil, then either presents to the given
         * SurfaceTexture or reads the pixels back into original. The effect is destroyed
         * afterwards, so a GlFilter passed in cannot be reused for a later call.
         */
        fun renderToTexture(
            original: ByteBuffer,
            width: Int,
            height: Int,
            effect: GlFilter?,
            faceRects: Array<RectF>,
            texture: SurfaceTexture?
        ) {
            val buffer = original as Buffer
            val group = ExportFilterGroup.Builder(width, height).addFilter(effect).build()
            val filter = RendererAdapter(group)
            val rotation = Rotation.NORMAL
            // The flip flags depend on whether a SurfaceTexture target is given.
            filter.renderer.setRotationAndFlip(rotation, false, texture != null)
            // rewind resets the position so the upload starts at the first pixel.
            filter.renderer.queueTextureLoad(buffer.rewind(), width, height)
            val config = OffscreenRenderer.ConfigBuilder().depthSize(0).stencilSize(0).redSize(8).greenSize(8)
                .blueSize(8).alphaSize(8).build()
            val glRenderer = OffscreenRenderer(width, height, EGL10.EGL_NO_CONTEXT, config, true, texture)
            try {
                glRenderer.setRenderer(filter)
                // Face-aware effects get the normalized rects and the same NORMAL rotation the
                // renderer uses.
                if (effect is FaceAwareFilter) {
                    effect.setRotation(rotation)
                    effect.setOrientation(0, false)
                    effect.setFaceRects(faceRects)
                }
                // A failed render throws, and renderToBuffer's catch logs it.
                if (!glRenderer.render()) throw IllegalStateException("Can't render effect.")
                if (texture != null) {
                    glRenderer.swapBuffers()
                } else {
                    // Reads the frame back into the same buffer that held the input, replacing the
                    // source pixels with the rendered result.
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer.rewind())
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.copyPixelsFromBuffer(buffer)
                }
            } finally {
                // Cleanup runs in this order: effect, texture, pending tasks, then the offscreen
                // renderer.
                effect?.destroy()
                filter.renderer.releaseTexture()
                filter.renderer.runPendingTasks()
                glRenderer.release()
            }
        }


        /**
         * Multiplies the rect coordinates by scale and truncates them with toInt; for example,
         * right 101 at scale 1.5 gives 151. With inPlace, targetFaceData itself is changed.
         * Otherwise a new FaceData(0) gets copies of both alignment objects. Both alignments are
         * scaled, and pose and mouthState are shared by reference.
         */
        fun scaleFaceData(targetFaceData: FaceData, scale: Double, inPlace: Boolean): FaceData {
            val result = if (inPlace) targetFaceData else FaceData(0)
            if (!inPlace) {
                result.alignment = UIFaceAlignmentData(targetFaceData.alignment)
                result.liveAlignment = UIMakeupLiveFaceAlignData(targetFaceData.liveAlignment)
            }
            result.rect.top = (targetFaceData.rect.top * scale).toInt()
            result.rect.left = (targetFaceData.rect.left * scale).toInt()
            result.rect.right = (targetFaceData.rect.right * scale).toInt()
            result.rect.bottom = (targetFaceData.rect.bottom * scale).toInt()
            result.alignment.scale(scale.toFloat())
            result.liveAlignment.scale(scale.toFloat())
            result.pose = targetFaceData.pose
            result.mouthState = targetFaceData.mouthState
            return result
        }

        // return index, if no match, return -1
        fun findBestMatchingFace(targetFace: List<*>, detectedFace: ArrayList<*>): Int {
            if (targetFace.size != 4) {
                throw IllegalArgumentException("TargetFace must have 4 elements: [left, top, right, bottom]")
            }

            val targetRect = RectF(
                (targetFace[0] as Number).toInt().toFloat(),
                (targetFace[1] as Number).toInt().toFloat(),
                (targetFace[2] as Number).toInt().toFloat(),
                (targetFace[3] as Number).toInt().toFloat()
            )

            var bestIndex = -1
            // A face must overlap the target at all to match.
            var bestOverlap = 0f

            for (i in detectedFace.indices) {
                // Each element must be a FaceData, or the cast throws.
                val currentFaceData = detectedFace[i] as FaceData
                val currentRect = RectF(
                    currentFaceData.rect.left.toFloat(),
                    currentFaceData.rect.top.toFloat(),
                    currentFaceData.rect.right.toFloat(),
                    currentFaceData.rect.bottom.toFloat()
                )

                val overlap = computeOverlapRatio(targetRect, currentRect)
                if (overlap > bestOverlap) {
                    bestOverlap = overlap
                    bestIndex = i
                }
            }

            return bestIndex
        }

        /**
         * Computes intersection-over-union, or 0 when the rects do not intersect. For example,
         * (0,0,10,10) and (5,0,15,10) intersect in 50 and their union is 100 + 100 - 50 = 150, so
         * the ratio is about 0.33. A zero union also gives 0 instead of dividing.
         */
        fun computeOverlapRatio(rect1: RectF, rect2: RectF): Float {
            val intersection = RectF()
            if (!intersection.setIntersect(rect1, rect2)) return 0f
            val intersectionArea = intersection.width() * intersection.height()
            val unionArea = (rect1.width() * rect1.height()) + (rect2.width() * rect2.height()) - intersectionArea
            return if (unionArea > 0f) intersectionArea / unionArea else 0f
        }

    }
}
