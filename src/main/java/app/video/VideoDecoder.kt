/*
 * Decodes the video track of an asset, absolute path or URI into the given SurfaceTexture, and
 * renders the frame nearest a requested presentation time. Construction reads size, frame rate,
 * duration and HDR status through a MediaExtractor, then configures a MediaCodec. For HDR,
 * configuration runs on a dedicated handler thread and frames reach the texture through
 * GlHdrTransfer. seekTo first tries output buffers already held in pendingFrames; otherwise it
 * flushes, seeks to the previous sync sample and feeds sample batches until a frame lands near the
 * target. The released, isStopped and running flags gate every step.
 */
package app.video

import com.pf.common.utility.Logger
import hdr.ColorTransferFunction
import hdr.GlHdrTransfer
import util.ColorFormatHelper
import util.TaskScheduler
import app.videoplayer.VideoPlayerPlugin

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

class VideoDecoder(val context: Context, val path: String, val texture: SurfaceTexture) {
    private var outputSurface: Surface? = null
    private var codec: MediaCodec? = null
    private var fps: Double = 0.0
    /**
     * One frame's length in microseconds, computed as 1 / fps seconds. For example, 25 fps gives
     * 40000. It sets the half-frame matching tolerance and the frameCount estimate.
     */
    private var frameDurationUs: Long = 0
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var durationUs: Long = 0
    /**
     * Estimated number of frames, durationUs / frameDurationUs. It caps the number of seek rounds.
     */
    private var frameCount: Int = 0
    private var isHdr: Boolean = false

    private var hdrTransfer: GlHdrTransfer? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var frameThread: HandlerThread? = null
    private var frameHandler: Handler? = null

    private val logTag: String = "PfVideoDecoder"
    /**
     * Each dequeue call in feedCodec waits at most this long, so one feed round blocks for about 2
     * ms at most.
     */
    private val dequeueTimeoutUs = 1000L
    private var extractor: MediaExtractor = MediaExtractor()

    /**
     * Starts true, so callbacks and extraction do nothing until init has found a video track and
     * set up the decoder. Only init clears it.
     */
    private var released: AtomicBoolean = AtomicBoolean(true)
    private var renderEnabled = AtomicBoolean(true)

    private val extractLock = ReentrantLock()
    private val codecLock = ReentrantLock()
    /**
     * Maps a held codec output buffer index to its presentation time, with -1 marking end of
     * stream. These buffers are not yet returned to the codec. feedCodec fills the map,
     * renderPendingFrames drains it, and flush, stop and release clear it.
     */
    private val pendingFrames = mutableMapOf<Int, Long>()

    /**
     * In the HDR path this turns true only after the configure task has started the codec.
     * extractFrame and flush return early until then.
     */
    private var running = AtomicBoolean(false)
    /**
     * Upper bound on seek rounds, applied together with frameCount.
     */
    private val maxSeekAttempts = 1000
    /**
     * Number of samples fed to the codec per seek round before pending frames are checked again.
     */
    private val batchSize = 4

    private var isStopped = AtomicBoolean(false)
    private val bufferInfo = MediaCodec.BufferInfo()

    /** HDR 需要在 onFrameAvailableListener中，更新 Texture */
    private fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // Runs on frameHandler's thread. The HDR transfer's frame setup, the texture update and
        // the draw must happen in this order. Exceptions are reported and swallowed, so one bad
        // frame does not end the looper thread.
        try {
            if (released.get()) {
                return
            }
            hdrTransfer?.beginFrame()
            this@VideoDecoder.surfaceTexture?.updateTexImage()
            hdrTransfer?.drawFrame()
        } catch (e: Exception) {
            Logger.report("EGL Error: ${e.message}", e)
        }
    }

    private var format: MediaFormat? = null
    /**
     * Order matters here. openVideoTrack sets isHdr, initFrameThread needs isHdr to decide whether
     * to create the thread, and initDecoder posts to that thread's handler. When no video track
     * exists, format is null and no codec is created.
     */
    init {
        format = openVideoTrack()
        initFrameThread()
        format?.let {
            initDecoder(it)
            released.set(false)
        }
    }

    private fun initFrameThread() {
        // Creates the handler thread only once, and only for HDR. The SDR path decodes straight to
        // the surface and needs no thread.
        if (isHdr&& frameThread == null) {
            frameThread = HandlerThread("FrameAvailableThread")
            frameThread!!.start()
            frameHandler = Handler(frameThread!!.looper)
        }
    }

    /** 打开视频轨 */
    private fun openVideoTrack(): MediaFormat? {
        // 1. 设置 DataSource
        if (path.startsWith("assets://")) {
            val assetPath = path.replace("assets://", "")
            val context = VideoPlayerPlugin.applicationContext()
            val afd: AssetFileDescriptor? = context?.let {
                val am = it.assets
                am?.openFd(assetPath)
            }
            afd?.let { extractor.setDataSource(it) }
        } else if (path.startsWith("/")) {
            // Absolute paths go straight to the extractor. Any other string is parsed as a URI and
            // opened with the constructor context.
            extractor.setDataSource(path)
        } else {
            extractor.setDataSource(context, Uri.parse(path), null)
        }

        // Picks the first track whose MIME type starts with "video/".
        val videoTrackIndex = (0 until extractor.trackCount).firstOrNull { index ->
            val trackFormat = extractor.getTrackFormat(index)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            mime?.startsWith("video/") == true
        } ?: return run {
            extractor.release()
            null
        }

        val trackFormat = extractor.getTrackFormat(videoTrackIndex)
        val mime: String? = trackFormat.getString(MediaFormat.KEY_MIME)

        Logger.debug(logTag, "video mime: $mime, video format: ${trackFormat}")

        // 2. 记录视频基础信息
        val rotation = if (trackFormat.containsKey("rotation-degrees")) {
            // The rotation key is optional; when it is missing, the video is treated as unrotated.
            trackFormat.getInteger("rotation-degrees")
        } else {
            0
        }

        // For 90 or 270 degrees, width and height are swapped to display orientation. A 1920x1080
        // track rotated 90 degrees reports 1080x1920.
        if (rotation == 90 || rotation == 270) {
            videoWidth = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
            videoHeight = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
        } else {
            videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
            videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
        }

        // Both frame rate and duration must be present. Otherwise estimateFps scans the whole file
        // to derive them.
        if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE) && trackFormat.containsKey(
                MediaFormat.KEY_DURATION)) {
            fps = trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
            durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION)
        } else {
            estimateFps(path)
        }

        isHdr = ColorFormatHelper.isHdr(trackFormat)
        // Example: 30 fps gives 1/30 s × 1,000,000, which is 33333 µs.
        frameDurationUs = (1 / fps * 1_000_000).toLong()

        // 3. 选择视频轨
        extractor.selectTrack(videoTrackIndex)

        // 计算总帧数
        updateTotalFrames()
        // Selecting the track and rewinding to the first sync sample leaves decoding ready to
        // start at time 0.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        return trackFormat
    }

    /**
     * Uses its own extractor, so the main extractor's selected track and position stay unchanged.
     * The finally block always releases it.
     */
    private fun estimateFps(path: String) {
        val extractor = MediaExtractor()
        val sampleTimes = mutableListOf<Long>()
        try {
            // 1. 设置 DataSource
            if (path.startsWith("assets://")) {
                val assetPath = path.replace("assets://", "")
                val afd = VideoPlayerPlugin.applicationContext().assets?.openFd(assetPath)
                afd?.let { extractor.setDataSource(it) }
            } else if (path.startsWith("/")) {
                extractor.setDataSource(path)
            } else {
                extractor.setDataSource(context, Uri.parse(path), null)
            }

            // 2. 查找视频轨
            var trackFormat: MediaFormat? = null
            // Selects the first video track. After the loop, trackFormat holds the format of the track
            // where the loop stopped.
            for (i in 0 until extractor.trackCount) {
                trackFormat = extractor.getTrackFormat(i)
                val mime = trackFormat.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    extractor.selectTrack(i)
                    break
                }
            }

            // 3. 遍历所有帧，记录 presentationTimeUs
            while (true) {
                val sampleTime = extractor.sampleTime
                if (sampleTime == -1L) break
                sampleTimes += sampleTime
                extractor.advance()
            }

            // 4. 优先用 KEY_FRAME_RATE，如果没有再用时间推算
            fps = if (trackFormat?.containsKey(MediaFormat.KEY_FRAME_RATE) == true) {
                // Prefers a declared frame rate over one derived from timestamps.
                trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
            } else if (sampleTimes.size >= 2) {
                // 相邻帧时间差
                val diffs = sampleTimes.zipWithNext { a, b -> b - a }
                // Example: samples at 0, 33333 and 66666 µs give an average gap of 33333 µs, which
                // is 30.0 fps.
                val avgUs = diffs.average()
                if (avgUs > 0) 1_000_000.0 / avgUs else 0.0
            } else {
                0.0
            }

            // 5. 计算 duration
            durationUs = if (trackFormat?.containsKey(MediaFormat.KEY_DURATION) == true) {
                // Without a duration key, the timestamp of the last sample read stands in for the
                // duration.
                trackFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                // 用最后一帧时间作为 duration
                sampleTimes.lastOrNull() ?: 0L
            }
        } catch (e: Exception) {
            // On an exception, fps and durationUs keep whatever values were assigned before it.
            Logger.wtf(logTag, "[calculateFPSFromMediaExtractor] exception: $e", e)
            e.printStackTrace()
        } finally {
            extractor.release()
        }
    }


    private fun initDecoder(mediaFormat: MediaFormat?) {
        if (mediaFormat == null || texture == null) {
            Logger.debug(logTag, "initDecoder: mediaFormat or texture is null")
            throw IllegalArgumentException("mediaFormat or texture is null")
        }
        try {
            val mime = mediaFormat.getString(MediaFormat.KEY_MIME)

            if (mime.isNullOrEmpty()) {
                throw IllegalArgumentException("MIME type is null")
            }

            // The decoder is created from the track's MIME type, but configuration depends on the
            // HDR path.
            codec = MediaCodec.createDecoderByType(mime)

            // HDR configuration is posted to frameHandler and finishes asynchronously. Callers see
            // that through the running flag. SDR output goes straight into a Surface wrapping the
            // texture.
            if (isHdr) {
                frameHandler?.post(createConfigureTask(mediaFormat))
            } else {
                // A restart after stopDecoder lets go of the surface of the codec before.
                outputSurface?.release()
                outputSurface = Surface(texture)
                Logger.debug(logTag, "initDecoder: configuring decoder with format=$mediaFormat, isHDR=$isHdr, surface=$outputSurface")

                codec?.configure(mediaFormat, outputSurface, null, 0)
                codec?.start()
                Logger.debug(logTag, "initDecoder: decoder started successfully")
            }
        } catch (e: Exception) {
            // Frees the surface, the codec and the HDR transfer in separate try blocks, so one
            // failing release does not skip the others. It then rethrows the result of
            // toDecoderException.
            Logger.debug(logTag, "initDecoder failed. mediaFormat: $mediaFormat, isHDR: $isHdr, surface=$outputSurface, e: $e")
            try {
                outputSurface?.release()
            } catch (ex: Exception) {
                Logger.debug(logTag, "Exception during surface.release(): $ex")
            }
            try {
                codec?.release()
            } catch (ex: Exception) {
                Logger.debug(logTag, "Exception during decoder.release(): $ex")
            }
            codec = null

            try {
                hdrTransfer?.release()
            }catch (ex: Exception) {
                Logger.debug(logTag, "Exception during mHDR2SDRTransfer.release(): $ex")
            }
            hdrTransfer = null
            throw toDecoderException(e)
        }
    }

    /**
     * Runs on frameThread. HLG maps to ColorTransferFunction.HLG and every other transfer maps to
     * ST2084.
     */
    private fun createConfigureTask(format: MediaFormat): Runnable {
        return Runnable {
            val rotation = if (format.containsKey("rotation-degrees")) {
                format.getInteger("rotation-degrees")
            } else {
                0
            }

            val colorTransfer = ColorFormatHelper.getColorTransfer(format)

            val transferFunction = if(colorTransfer == MediaFormat.COLOR_TRANSFER_HLG){
                ColorTransferFunction.HLG
            }else{
                ColorTransferFunction.ST2084
            }
            val transfer = GlHdrTransfer().also {
                hdrTransfer = it
            }

            // The codec decodes into the SurfaceTexture returned by createSurfaceTexture. Its
            // frame listener is bound to frameHandler, so onFrameAvailable runs on this same
            // thread.
            surfaceTexture?.release()
            surfaceTexture =
                transfer.createSurfaceTexture(context, texture, Size(this@VideoDecoder.videoWidth, this@VideoDecoder.videoHeight), rotation, transferFunction)
            surfaceTexture?.setOnFrameAvailableListener({ st -> onFrameAvailable(st) }, frameHandler)

            outputSurface?.release()
            outputSurface = Surface(surfaceTexture)
            try {
                codec?.configure(format, outputSurface, null, 0)
                codec?.start()
            } catch (e: Exception) {
                // A format the codec rejects leaves the decoder not running, with its codec let go
                // (release frees the rest); the handler thread goes on.
                Logger.error(logTag, "configure exception: $e", e)
                codec?.release()
                codec = null
                return@Runnable
            }
            // running is set only after start, so extraction never feeds an unstarted codec.
            running.set(true)
        }
    }

    /**
     * One feed round: queues at most one input sample and takes at most one output buffer. Output
     * buffers are stored in pendingFrames rather than released here. Negative output IDs are
     * ignored. completed becomes true only when the round completes without throwing, and
     * extractFrame reports that as success.
     */
    private fun feedCodec(completed: Ref.BooleanRef) {
        try {
            // A null codec yields -1, so both the input and output steps are skipped.
            val inputBufferId = codec?.dequeueInputBuffer(dequeueTimeoutUs) ?: -1

            if (inputBufferId >= 0) {
                val inputBuffer = codec?.getInputBuffer(inputBufferId)
                val size = extractor.readSampleData(inputBuffer!!, 0)

                // A size of zero or less means the extractor has no more samples, so an empty
                // end-of-stream buffer is queued instead.
                if (size > 0) {
                    codec?.queueInputBuffer(
                        inputBufferId,
                        0, size,
                        extractor.sampleTime.toFloat().toLong(),
                        0
                    )
                    // Advancing only after queueing keeps the sampleTime passed above matched to
                    // the data just read.
                    extractor.advance()
                } else {
                    codec?.queueInputBuffer(
                        inputBufferId,
                        0, 0,
                        0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                }
            }

            val outputBufferId = codec?.dequeueOutputBuffer(bufferInfo, dequeueTimeoutUs) ?: -1
            if (outputBufferId >= 0) {
                // -1 marks the end-of-stream buffer
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // The end-of-stream entry is kept, so renderPendingFrames can report the end
                    // once the target reaches the duration.
                    pendingFrames[outputBufferId] = -1
                } else {
                    pendingFrames[outputBufferId] = bufferInfo.presentationTimeUs
                }
            }
            completed.element = true
        } catch (e: Error) {
            Logger.wtf(logTag, "extract error: $e", e)
        } catch (e: Exception) {
            Logger.wtf(logTag, "extract exception: $e", e)
        }

    }

    /**
     * Returns false when the decoder is released, stopped, or still waiting for the HDR configure
     * task, and also when feedCodec threw.
     */
    private fun extractFrame(): Boolean {
        val completed = Ref.BooleanRef()

        if (released.get() || isStopped.get()) {
            return false
        }

        if (isHdr && !running.get()) {
            return false
        }

        // Both locks are passed because feedCodec touches both the codec and the extractor.
        TaskScheduler.runWithLocks(
            listOf(codecLock, extractLock),
            name = "VideoDecoderExtractFrame",
        ) {
            feedCodec(completed)
        }

        return completed.element
    }

    /**
     * Decides, for each held output buffer, whether to render it, drop it or keep it. It renders
     * at most one matching frame per call, because isFound blocks a second match.
     */
    private fun renderPendingFrames(
        timeUs: Long,
        isEnd: Ref.BooleanRef,
        isFound: Ref.BooleanRef
    ) {
        try {
            val iterator = pendingFrames.iterator()

            while (iterator.hasNext()) {
                if (released.get()) {
                    return
                }

                val (index, frameTimeUs) = iterator.next()

                // The end-of-stream marker is rendered only once the target time is at or past
                // durationUs. It then signals the end.
                if (timeUs >= durationUs && frameTimeUs == -1L) {
                    codec?.releaseOutputBuffer(index, true)
                    iterator.remove()
                    isEnd.element = true
                } else if (!isFound.element && frameTimeUs != -1L && abs(frameTimeUs - timeUs) < frameDurationUs * 0.5) {
                    // A match lies within half a frame of the target, and is never the
                    // end-of-stream marker. At 30 fps the tolerance is 16666 µs, so target 1000000
                    // matches frame 1010000.
                    codec?.releaseOutputBuffer(index, true)
                    iterator.remove()
                    isFound.element = true
                } else if (
                    frameTimeUs != -1L && timeUs > frameTimeUs
                    || extractor.sampleTime != -1L && extractor.sampleTime < frameTimeUs
                ) {
                    // Drops, without rendering, frames earlier than the target and frames later
                    // than the extractor's next sample. All other frames stay held for later
                    // calls.
                    codec?.releaseOutputBuffer(index, false)
                    iterator.remove()
                }
            }
        } catch (e: Error) {
            Logger.wtf(logTag, "decode error: $e", e)
        } catch (e: Exception) {
            Logger.wtf(logTag, "decode exception: $e", e)
        }
    }

    /**
     * Returns -1 at end of stream, 1 when a frame was rendered, and 0 otherwise.
     */
    private fun decodeFrame(timeUs: Long): Int {
        val isFound = Ref.BooleanRef()
        val isEnd = Ref.BooleanRef()

        TaskScheduler.runWithLocks(
            listOf(codecLock),
            name = "VideoDecoderDecodeFrame",
        ) {
            renderPendingFrames(timeUs, isEnd, isFound)
        }
        if (isEnd.element) return -1
        return if (isFound.element) 1 else 0
    }

    /**
     * Example: 10 s at 30 fps is 10000000 / 33333, which gives 300 frames.
     */
    private fun updateTotalFrames() {
        val estimatedFrames = durationUs / frameDurationUs
        frameCount = estimatedFrames.toInt()
    }

    /**
     * Flushing returns all output buffers to the codec, so held indexes become invalid and must be
     * cleared together.
     */
    private fun flushInternal() {
        codec?.flush()
        pendingFrames.clear()
    }

    private fun flush() {
        if (released.get() || isStopped.get()) {
            return
        }

        if (isHdr && !running.get()) {
            return
        }

        // Both locks are taken because the flush must not interleave with a feed round.
        TaskScheduler.runWithLocks(
            listOf(codecLock, extractLock),
        ) {
            flushInternal()
        }
    }

    fun release() {
        // Set first, so seek loops, rendering and frame callbacks stop before resources go away.
        released.set(true)
        frameThread?.quitSafely()

        TaskScheduler.runWithLocks(
            listOf(codecLock, extractLock),
            name = "VideoDecoderRelease",
        ) {
            releaseResources()
        }
        // Drops any callbacks still queued on the frame thread, such as a pending configure task.
        frameHandler?.removeCallbacksAndMessages(null)
        hdrTransfer?.shutdown()
    }

    /**
     * Stops the codec before releasing the extractor and the codec, then tears down the HDR
     * transfer and surfaces. Fields are nulled so later calls become no-ops.
     */
    private fun releaseResources() {
        try {
            codec?.stop()
            pendingFrames.clear()
            extractor.release()
            codec?.release()
            codec = null
            running.set(false)
            hdrTransfer?.release()
            surfaceTexture?.setOnFrameAvailableListener(null)
            surfaceTexture?.release()
            outputSurface?.release()
            outputSurface = null
            hdrTransfer = null
            surfaceTexture = null
        } catch (e: Exception) {
            Logger.wtf(logTag, "release exception: $e", e)
        }
    }

    /**
     * Does nothing once released, or without a video track. Restarts a stopped decoder first. The
     * fast path renders an already-held frame without flushing.
     */
    fun seekTo(timeUs: Long) {
        if (released.get()) return
        if (isStopped.get()) {
            restartIfStopped()
        }

        val result = decodeFrame(timeUs)
        if (result == 1) return

        // The flush is needed because held frames belong to the old position. The seek then lands
        // on the sync sample at or before the target.
        flush()
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        var foundTarget = false
        var attempts = 0
        // The round count is capped at min(frameCount, 1000). For example, a 300-frame clip allows
        // up to 300 rounds of 4 feeds each.
        while (!foundTarget && attempts < min(frameCount, maxSeekAttempts)) {
            for (i in 0 until batchSize) {
                if (released.get()) {
                    return
                }

                // no extract after seek end
                if (extractor.sampleTime >= durationUs) continue

                // A failed feed aborts the seek: the decoder was stopped, released, not yet
                // running, or threw.
                if (!extractFrame()) {
                    Logger.error(logTag, "Seek failed: extractFrame() returned false, attempts=$attempts, batchIndex=$i, target=$timeUs")
                    return
                }
            }
            val step = decodeFrame(timeUs)
            // Stops once the end-of-stream frame has been rendered.
            if (step == -1) {
                return
            }

            foundTarget = step == 1
            attempts++
        }
    }

    /**
     * Rebuilds the codec from the saved format under both locks. isStopped is cleared before
     * initDecoder runs. For HDR, running turns true only once the posted configure task has run.
     * Failures are logged and not rethrown.
     */
    fun restartIfStopped() {
        if (!isStopped.get()) return

        TaskScheduler.runWithLocks(
            listOf(codecLock, extractLock),
            name = "VideoDecoderReStartDecoder",
        ) {
            restartDecoderInternal()
        }
    }

    private fun restartDecoderInternal() {
        try {
            isStopped.set(false)
            initDecoder(format)
        } catch (e: Exception) {
            Logger.wtf(logTag, "re-start decoder exception: $e", e)
        }
    }

    /**
     * Frees only the codec and the HDR transfer. The extractor, format and frame thread stay, so
     * restartIfStopped can rebuild the decoder.
     */
    fun stopDecoder() {
        TaskScheduler.runWithLocks(
            listOf(codecLock, extractLock),
            name = "VideoDecoderStopDecoder",
        ) {
            stopDecoderInternal()
        }
    }

    /**
     * isStopped and running are set first, so extraction and flush return early while teardown
     * proceeds.
     */
    private fun stopDecoderInternal() {
        try {
            isStopped.set(true)
            running.set(false)
            hdrTransfer?.release()
            hdrTransfer = null
            codec?.stop()
            pendingFrames.clear()
            codec?.release()
            codec = null
        } catch (e: Exception) {
            Logger.wtf(logTag, "stop decoder exception: $e", e)
        }
    }

    /**
     * Reads the map without taking codecLock.
     */
    fun hasPendingFrames(): Boolean {
        return pendingFrames.isNotEmpty()
    }

    /**
     * Restarts a stopped decoder before storing the inverse of paused in renderEnabled.
     */
    fun setPaused(paused: Boolean) {
        restartIfStopped()
        renderEnabled.set(paused.not())
    }

    /**
     * The values returned by these getters are fixed once openVideoTrack or estimateFps has run.
     */
    fun getDurationUs(): Long {
        return durationUs
    }

    fun getFrameRate(): Double {
        return fps
    }

    fun getFrameDurationUs(): Long {
        return frameDurationUs
    }

    fun getVideoWidth(): Int {
        return videoWidth
    }

    fun getVideoHeight(): Int {
        return videoHeight
    }
}
