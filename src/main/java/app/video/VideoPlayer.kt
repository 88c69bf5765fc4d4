/*
 * The player behind one video texture. setup decodes a video (and, with a second path and texture,
 * a video to compare with it) onto the textures' SurfaceTextures and plays the first video's sound.
 * While it plays, a playback thread feeds the sound up to AUDIO_LEAD_US ahead of a wall clock
 * started at play or seek, takes the position from the sound's clock (the wall clock where there
 * is no sound, or once it has fallen behind by more than that lead, as at its end), renders each
 * video's frame of that position and tells the event sink. At the end of the video it stops there;
 * the next play starts again from 0. Progress events are maps of position and duration in ms and
 * isPlaying, sent on the main thread. export writes a part of a video to a file (VideoExporter).
 */
package app.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import app.concurrent.ThreadFactories
import app.video.export.VideoExporter
import com.pf.common.utility.Logger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import util.ColorFormatHelper

class VideoPlayer {
    companion object {
        private const val TAG = "PfVideoPlayer"
        private const val AUDIO_LEAD_US = 200_000L
        /** Audio samples fed at most in one turn of the playback loop. */
        private const val AUDIO_STEPS = 8
        private const val TURN_MS = 5L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var videos: List<VideoDecoder> = emptyList()
    /** The frame time each video shows now, by the index in videos. */
    private var shownUs = LongArray(0)
    private var audio: AudioDecoder? = null
    private var durationUs = 0L
    private var muted = false
    private var thread: Thread? = null

    @Volatile
    private var ready = false
    @Volatile
    private var playing = false
    @Volatile
    private var positionUs = 0L
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    @Volatile
    private var exporter: VideoExporter? = null

    @Synchronized
    fun setup(context: Context, paths: List<String>, texture: SurfaceTexture, compareTexture: SurfaceTexture?) {
        reset()
        val decoders = mutableListOf<VideoDecoder>()
        try {
            decoders += VideoDecoder(context, paths[0], texture)
            if (paths.size > 1 && compareTexture != null) {
                decoders += VideoDecoder(context, paths[1], compareTexture)
            }
            for (d in decoders) {
                if (d.getVideoWidth() == 0) throw DecoderException("No video track in ${d.path}", null)
            }
            if (ColorFormatHelper.getVideoInfo(context, paths[0], false)["hasAudio"] == true) {
                audio = AudioDecoder(context, paths[0]).also {
                    it.play(false)
                    it.setMuted(muted)
                }
            }
        } catch (e: Exception) {
            decoders.forEach { it.release() }
            audio?.release()
            audio = null
            throw toDecoderException(e)
        }
        videos = decoders
        shownUs = LongArray(decoders.size) { -1 }
        durationUs = decoders[0].getDurationUs()
        render(0)
        ready = true
    }

    fun isReady(): Boolean = ready

    fun isPlaying(): Boolean = playing

    /** Duration in ms, the video's size as shown and its frame rate. */
    fun getStatus(): Map<String, Any> {
        val main = videos.firstOrNull() ?: return emptyMap()
        return mapOf(
            "duration" to durationUs / 1000,
            "width" to main.getVideoWidth(),
            "height" to main.getVideoHeight(),
            "fps" to main.getFrameRate()
        )
    }

    @Synchronized
    fun play() {
        if (!ready || playing) return
        thread?.join()
        if (positionUs >= durationUs) seek(0)
        videos.forEach { it.setPaused(false) }
        audio?.play(true)
        startLoop()
        sendProgress()
    }

    @Synchronized
    fun pause() {
        if (!playing) return
        stopLoop()
        audio?.play(false)
        videos.forEach { it.setPaused(true) }
        sendProgress()
    }

    /** Moves to positionUs (within the video) and replies true; false before setup. */
    @Synchronized
    fun seekTo(positionUs: Long, result: MethodChannel.Result) {
        if (!ready) {
            result.success(false)
            return
        }
        val wasPlaying = playing
        stopLoop()
        seek(positionUs.coerceIn(0, durationUs))
        if (wasPlaying) startLoop() else audio?.play(false)
        sendProgress()
        result.success(true)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        audio?.setMuted(muted)
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /** Stops and lets go of the decoders; setup may run again. */
    @Synchronized
    fun reset() {
        stopLoop()
        thread?.join()
        thread = null
        ready = false
        videos.forEach { it.release() }
        videos = emptyList()
        audio?.release()
        audio = null
        positionUs = 0
        durationUs = 0
    }

    fun release() {
        reset()
        eventSink = null
    }

    /**
     * Writes source from startUs to endUs to output (see VideoExporter); with stopPreviewVideo the
     * preview pauses and lets go of its codecs first, and takes them again at its next frame.
     */
    fun export(
        context: Context,
        source: String,
        output: String,
        startUs: Double,
        endUs: Double,
        fps: Int?,
        minFps: Int?,
        bitrate: Int?,
        maxResolution: Int?,
        minResolution: Int?,
        decodeTimeoutSec: Int?,
        openGLDecodeTimeoutSec: Int?,
        removeAudio: Boolean,
        stopPreviewVideo: Boolean,
        forceSdr: Boolean
    ) {
        if (stopPreviewVideo) {
            synchronized(this) {
                pause()
                videos.forEach { it.stopDecoder() }
            }
        }
        val e = VideoExporter(context)
        exporter = e
        try {
            e.export(
                source, output, startUs.toLong(), endUs.toLong(), fps, minFps, bitrate, maxResolution, minResolution,
                decodeTimeoutSec, openGLDecodeTimeoutSec, removeAudio, forceSdr
            )
        } finally {
            exporter = null
        }
    }

    fun cancelExport() {
        exporter?.cancel()
    }

    private fun seek(toUs: Long) {
        positionUs = toUs
        shownUs.fill(-1)
        render(toUs)
        audio?.seekTo(toUs)
    }

    /** Shows each video's frame at timeUs (its last frame past its end); true when the main one changed. */
    private fun render(timeUs: Long): Boolean {
        var changed = false
        videos.forEachIndexed { i, d ->
            val frameUs = d.getFrameDurationUs().coerceAtLeast(1)
            val lastFrameUs = (d.getDurationUs() - 1).coerceAtLeast(0) / frameUs * frameUs
            val t = minOf(timeUs / frameUs * frameUs, lastFrameUs)
            if (t != shownUs[i]) {
                d.seekTo(t)
                shownUs[i] = t
                if (i == 0) changed = true
            }
        }
        return changed
    }

    private fun startLoop() {
        playing = true
        thread = ThreadFactories.named(TAG).newThread { loop() }.also { it.start() }
    }

    /** Ends the playback loop; the audio track is left as it is. */
    private fun stopLoop() {
        playing = false
        thread?.takeIf { it !== Thread.currentThread() }?.join()
    }

    private fun loop() {
        try {
            playFromPosition()
        } catch (e: Exception) {
            Logger.error(TAG, "playback stopped", e)
            playing = false
            sendProgress()
        }
    }

    private fun playFromPosition() {
        val startUs = positionUs
        val startNs = System.nanoTime()
        while (playing) {
            val wallUs = startUs + (System.nanoTime() - startNs) / 1000
            var clockUs = wallUs
            audio?.let { a ->
                var steps = 0
                while (steps++ < AUDIO_STEPS && a.getAudioRenderPositionUs() < wallUs + AUDIO_LEAD_US) {
                    a.extractFrame()
                    a.decodeFrame()
                }
                val audioUs = a.getAudioRenderPositionUs()
                if (audioUs + AUDIO_LEAD_US >= wallUs) clockUs = audioUs
            }
            if (clockUs >= durationUs) {
                positionUs = durationUs
                render(durationUs)
                playing = false
                audio?.play(false)
                sendProgress()
                return
            }
            positionUs = clockUs
            if (render(clockUs)) sendProgress()
            Thread.sleep(TURN_MS)
        }
    }

    private fun sendProgress() {
        val sink = eventSink ?: return
        val event = mapOf("position" to positionUs / 1000, "duration" to durationUs / 1000, "isPlaying" to playing)
        mainHandler.post { sink.success(event) }
    }
}
