/*
 * Decodes the video track of a source into YuvFrames with the device's decoder (into buffers, not
 * onto a surface), for export and for thumbnails. decodeFrom seeks to the sync sample at or before
 * a time and hands on every frame decoded from there, with its presentation time, until the
 * receiver has had enough or the track ends. A decoder that gives no frame for stallTimeoutMs
 * while it is fed counts as short of resources.
 */
package app.video.export

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import util.ColorFormatHelper

class FrameDecoder(context: Context, path: String) {
    private val extractor = MediaExtractor()
    private var codec: MediaCodec? = null
    private var used = false

    /** The video track's format, or null when the source has no video track. */
    val format: MediaFormat?
    val width: Int
    val height: Int

    init {
        try {
            ColorFormatHelper.setDataSource(extractor, context, path)
            val track = ColorFormatHelper.findTrack(extractor, "video/")
            format = if (track >= 0) extractor.getTrackFormat(track) else null
            width = format?.getInteger(MediaFormat.KEY_WIDTH) ?: 0
            height = format?.getInteger(MediaFormat.KEY_HEIGHT) ?: 0
            if (format != null) {
                extractor.selectTrack(track)
                val config = MediaFormat(format)
                config.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
                val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                codec = c
                c.configure(config, null, null, 0)
                c.start()
            }
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    fun decodeFrom(fromUs: Long, stallTimeoutMs: Long, onFrame: (ptsUs: Long, frame: YuvFrame) -> Boolean) {
        val codec = codec ?: return
        if (used) codec.flush()
        used = true
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var outputFormat = codec.outputFormat
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var lastFrameMs = SystemClock.elapsedRealtime()
        while (true) {
            if (!inputDone) {
                val input = codec.dequeueInputBuffer(TIMEOUT_US)
                if (input >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val output = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.outputFormat
            } else if (output >= 0) {
                lastFrameMs = SystemClock.elapsedRealtime()
                var more = true
                if (info.size > 0) {
                    val planes = YuvFrame.planesOf(codec, output, false, outputFormat, width, height)
                    more = onFrame(info.presentationTimeUs, YuvFrame(width, height).readFrom(planes))
                }
                codec.releaseOutputBuffer(output, false)
                if (!more || info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (SystemClock.elapsedRealtime() - lastFrameMs > stallTimeoutMs) {
                throw ExportDecoderException(
                    MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE,
                    "The video decoder gave no frame in $stallTimeoutMs ms", null
                )
            }
        }
    }

    /** The first frame at or after timeUs (within half a frame), or the last one before the end. */
    fun frameAt(timeUs: Long, stallTimeoutMs: Long): YuvFrame? {
        val halfFrameUs = ColorFormatHelper.frameRate(format)?.let { 500_000 / it }?.toLong() ?: 0L
        var found: YuvFrame? = null
        decodeFrom(timeUs, stallTimeoutMs) { ptsUs, frame ->
            found = frame
            ptsUs < timeUs - halfFrameUs
        }
        return found
    }

    fun release() {
        codec?.release()
        codec = null
        extractor.release()
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
    }
}
