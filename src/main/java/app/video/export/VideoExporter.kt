/*
 * Writes the part of a video between two times (start included, end not) to an MP4 file: the
 * frames are decoded, scaled and encoded again as H.264 at the target bitrate and frame rate, and
 * the sound's samples are copied as they are unless it is removed. Times in the output start at 0.
 *
 * - Frame rate: the source's, lowered to targetFps or raised to minFps. Output frame k is at
 *   k / fps s and shows the source frame nearest it (frames are dropped or repeated).
 * - Size: the source's, scaled up until the short edge reaches minResolution, then down until the
 *   long edge is within maxResolution; both edges are rounded down to even numbers.
 * - Bitrate: the given one, else the source's, else 0.2 bit a pixel.
 * - Colour: HDR colour keys are kept on the output only when forceSdr is off.
 * A decoder that gives no frame for the decode timeout (for an HDR source made SDR, the OpenGL one)
 * fails the export; cancel stops it between frames, deletes the file and throws
 * CancellationException.
 */
package app.video.export

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import app.video.isResourceError
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import util.ColorFormatHelper

class VideoExporter(private val context: Context) {
    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val DEFAULT_TIMEOUT_SEC = 10
        private const val DEFAULT_FPS = 30.0
        private const val AUDIO_BUFFER_BYTES = 1 shl 20
    }

    @Volatile
    private var cancelled = false
    private var muxer: MediaMuxer? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var audioExtractor: MediaExtractor? = null

    fun cancel() {
        cancelled = true
    }

    fun export(
        source: String,
        output: String,
        startUs: Long,
        endUs: Long,
        targetFps: Int?,
        minFps: Int?,
        bitrate: Int?,
        maxResolution: Int?,
        minResolution: Int?,
        decodeTimeoutSec: Int?,
        openGLDecodeTimeoutSec: Int?,
        removeAudio: Boolean,
        forceSdr: Boolean
    ) {
        var decoder: FrameDecoder? = null
        var encoder: MediaCodec? = null
        var done = false
        try {
            decoder = setUp("video decoder") { FrameDecoder(context, source) }
            val format = decoder.format ?: throw ExportInitException("No video track in $source", null)
            val sourceFps = ColorFormatHelper.frameRate(format) ?: DEFAULT_FPS
            val fps = when {
                targetFps != null && sourceFps > targetFps -> targetFps.toDouble()
                minFps != null && sourceFps < minFps -> minFps.toDouble()
                else -> sourceFps
            }
            var scale = 1.0
            val shortEdge = minOf(decoder.width, decoder.height)
            val longEdge = maxOf(decoder.width, decoder.height)
            if (minResolution != null && shortEdge < minResolution) scale = minResolution.toDouble() / shortEdge
            if (maxResolution != null && longEdge * scale > maxResolution) scale = maxResolution.toDouble() / longEdge
            val width = maxOf(2, (decoder.width * scale).toInt() / 2 * 2)
            val height = maxOf(2, (decoder.height * scale).toInt() / 2 * 2)
            val hdr = ColorFormatHelper.isHdr(format)

            val encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate ?: format.bitRate() ?: (width * height * fps / 5).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, fps.toInt())
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                if (hdr && !forceSdr) {
                    for (key in listOf(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.KEY_COLOR_RANGE)) {
                        if (format.containsKey(key)) setInteger(key, format.getInteger(key))
                    }
                }
            }
            val videoEncoder = setUp("video encoder") { MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC) }
            encoder = videoEncoder
            setUp("video encoder") {
                videoEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                videoEncoder.start()
            }
            muxer = setUp("output $output") {
                MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also {
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) it.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
            }
            if (!removeAudio) {
                audioExtractor = setUp("audio of $source") { MediaExtractor().also { ColorFormatHelper.setDataSource(it, context, source) } }
            }

            val timeoutSec = (if (hdr && forceSdr) openGLDecodeTimeoutSec else decodeTimeoutSec) ?: DEFAULT_TIMEOUT_SEC
            val spanUs = endUs - startUs
            val halfSourceFrameUs = (500_000 / sourceFps).toLong()
            var slot = 0L
            val inputFormat = videoEncoder.inputFormat
            try {
                decoder.decodeFrom(startUs, timeoutSec * 1000L) { ptsUs, frame ->
                    if (cancelled || ptsUs >= endUs) return@decodeFrom false
                    val rel = ptsUs - startUs
                    if (rel < -halfSourceFrameUs) return@decodeFrom true
                    var slotUs = (slot * 1_000_000 / fps).toLong()
                    while (slotUs < rel + halfSourceFrameUs && slotUs < spanUs) {
                        encode(videoEncoder, inputFormat, frame.scaled(width, height), slotUs, 0)
                        slot++
                        slotUs = (slot * 1_000_000 / fps).toLong()
                    }
                    true
                }
            } catch (e: MediaCodec.CodecException) {
                if (e.isResourceError()) throw ExportDecoderException(e.errorCode, e.message ?: "video decoder failed", e)
                throw e
            }
            if (cancelled) throw CancellationException("Export of $source cancelled")
            encode(videoEncoder, inputFormat, null, (slot * 1_000_000 / fps).toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            copyAudio(startUs, endUs)
            muxer!!.stop()
            done = true
        } finally {
            decoder?.release()
            encoder?.release()
            muxer?.release()
            audioExtractor?.release()
            if (!done) File(output).delete()
        }
    }

    /** Runs one setup step; a codec short of resources fails as a decoder failure, anything else as an init failure. */
    private fun <T> setUp(what: String, step: () -> T): T {
        try {
            return step()
        } catch (e: MediaCodec.CodecException) {
            if (e.isResourceError()) throw ExportDecoderException(e.errorCode, "$what: ${e.message}", e)
            throw ExportInitException("$what: ${e.message}", e)
        } catch (e: ExportInitException) {
            throw e
        } catch (e: Exception) {
            throw ExportInitException("$what: ${e.message}", e)
        }
    }

    private fun MediaFormat.bitRate(): Int? = if (containsKey(MediaFormat.KEY_BIT_RATE)) getInteger(MediaFormat.KEY_BIT_RATE) else null

    /** Queues one frame (or, with no frame, the end of the stream) and writes what the encoder has ready. */
    private fun encode(encoder: MediaCodec, inputFormat: MediaFormat, frame: YuvFrame?, ptsUs: Long, flags: Int) {
        while (true) {
            val input = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (input >= 0) {
                var size = 0
                if (frame != null) {
                    frame.writeTo(YuvFrame.planesOf(encoder, input, true, inputFormat, frame.width, frame.height))
                    size = YuvFrame.byteCount(frame.width, frame.height)
                }
                encoder.queueInputBuffer(input, 0, size, ptsUs, flags)
                break
            }
            drain(encoder, false)
        }
        drain(encoder, flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
    }

    /** Moves the encoder's ready output into the file; toEnd waits for the stream's last buffer. */
    private fun drain(encoder: MediaCodec, toEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val output = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer(encoder.outputFormat)
                output >= 0 -> {
                    val data = encoder.getOutputBuffer(output)!!
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer!!.writeSampleData(videoTrack, data, info)
                    }
                    encoder.releaseOutputBuffer(output, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                !toEnd -> return
            }
        }
    }

    private fun startMuxer(videoFormat: MediaFormat) {
        val muxer = muxer!!
        videoTrack = muxer.addTrack(videoFormat)
        audioExtractor?.let { extractor ->
            val track = ColorFormatHelper.findTrack(extractor, "audio/")
            if (track >= 0) {
                extractor.selectTrack(track)
                audioTrack = muxer.addTrack(extractor.getTrackFormat(track))
            }
        }
        muxer.start()
    }

    private fun copyAudio(startUs: Long, endUs: Long) {
        val extractor = audioExtractor ?: return
        if (audioTrack < 0) return
        val buffer = ByteBuffer.allocate(AUDIO_BUFFER_BYTES)
        val info = MediaCodec.BufferInfo()
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (!cancelled) {
            val size = extractor.readSampleData(buffer, 0)
            val timeUs = extractor.sampleTime
            if (size < 0 || timeUs >= endUs) break
            if (timeUs >= startUs) {
                info.set(0, size, timeUs - startUs, extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC)
                muxer!!.writeSampleData(audioTrack, buffer, info)
            }
            extractor.advance()
        }
        if (cancelled) throw CancellationException("Export cancelled")
    }
}
