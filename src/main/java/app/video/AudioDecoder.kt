/*
 * Plays the audio track of a media source by opening a MediaExtractor, starting a MediaCodec
 * decoder for the first audio track and streaming 16-bit PCM into an AudioTrack. Callers drive it
 * by calling extractFrame, which feeds one compressed sample (or end of stream) to the codec under
 * extractLock, and decodeFrame, which drains one output buffer into the track under decodeLock. A
 * buffer the track only partly takes is kept as pending and retried first on the next decodeFrame.
 * flush and release take both locks. getAudioRenderPositionUs adds the track's head position to
 * positionBaseUs, and seeks and track rebuilds move that base so the reported time stays
 * continuous.
 */
package app.video

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.videoplayer.VideoPlayerPlugin
import com.pf.common.utility.Logger
import util.TaskScheduler
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock

/**
 * Construction opens the source and the codec right away. When no audio track exists, codec stays
 * null, so every codec call made through ?. does nothing.
 */
class AudioDecoder @Throws(IOException::class) constructor(
    private val context: Context,
    private val path: String
) {
    companion object {
        private const val TAG = "PfAudioDecoder"
        /**
         * Both dequeue timeouts are 1 ms, so extractFrame and decodeFrame return quickly when the
         * codec has nothing ready.
         */
        private const val INPUT_TIMEOUT_US = 1_000L
        private const val OUTPUT_TIMEOUT_US = 1_000L
        /** write 1 回あたりの最大バイト数。 */
        private const val AUDIO_WRITE_CHUNK_BYTES = 4096
    }

    /**
     * Separate locks let input feeding and output draining run at the same time. flush and release
     * hold both locks so that neither pump runs while the codec is being reset.
     */
    private val extractLock = ReentrantLock()
    private val decodeLock = ReentrantLock()

    private var extractor = MediaExtractor()
    private var codec: MediaCodec? = null

    /**
     * These start as the source track's values and are overwritten when the codec reports a new
     * output format.
     */
    private var channelCount = 0
    private var sampleRate = 0
    /** AudioTrack に適用済みの出力サンプルレート。 */
    private var outputSampleRate = 0
    /** AudioTrack に適用済みの出力チャンネル数。 */
    private var outputChannelCount = 0
    /** 1 フレーム（1024 サンプル）の長さ（マイクロ秒）。シーク時の判定に使う。 */
    private var frameDurationUs: Long = 0

    /** 出力先の AudioTrack。出力フォーマットが変わったときは作り直す。 */
    @Volatile
    private var audioTrack: AudioTrack? = null
    /** ミュート状態を AudioTrack に反映済みかどうか。変更時のみ applyMuteState を呼ぶ。 */
    @Volatile
    private var appliedMute = false
    /** audioTrack.write() が途中まで書いた場合、残りを次回 decode で再試行するためここに保持。 */
    private var pendingOutputIndex: Int = -1
    /**
     * pendingOutputIndex of -1 means nothing is pending. AudioTrack.write(ByteBuffer) advances the
     * buffer's position, so pendingBuffer itself records how much has already been written.
     */
    private var pendingBuffer: ByteBuffer? = null
    private var pendingPresentationUs: Long = 0
    /** getAudioRenderPositionUs のベース位置。シーク時と AudioTrack の再生成時に更新する。 */
    private var positionBaseUs: Long = 0
    /** true once the end-of-stream buffer has been queued; flush clears it. */
    @Volatile
    private var inputEnded = false
    /** 要求されたミュート状態。setMuted で設定する。 */
    @Volatile
    private var muted: Boolean = false
    /**
     * The last positive result of getMinBufferSize. createAudioTrack falls back to it when a new
     * query fails.
     */
    private var minBufferSize: Int = 0

    init {
        val format = this.openSource()
        if (format != null) {
            this.openCodec(format)
        }
    }

    /** 音声が現在再生している位置をマイクロ秒で返します。 */
    @Synchronized
    fun getAudioRenderPositionUs(): Long {
        // Head position counts frames at the track's rate, so the output rate is used. For
        // example, with a base of 2,000,000 µs, a head of 22,050 frames and a rate of 44,100 Hz,
        // the result is 2,000,000 + 500,000 = 2,500,000 µs. The result is 0 when there is no track
        // or when an exception occurs.
        return try {
            val track = this.audioTrack ?: return 0L
            val rate = if (outputSampleRate > 0) outputSampleRate else track.sampleRate
            if (rate <= 0) {
                positionBaseUs
            } else {
                positionBaseUs + (track.playbackHeadPosition.toDouble() / rate * 1_000_000L).toLong()
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "getAudioRenderPositionUs failed", e)
            0L
        }
    }

    fun extractFrame(): Boolean {
        var result = false
        // The codec is not touched once the end-of-stream buffer has been queued, nor without one.
        if (this.isEndOfStream()) {
            return false
        }
        TaskScheduler
            .runWithLocks(
                listOf(extractLock),
                name = "AudioDecoderExtractFrame"
            ) {
                try {
                    // 入力バッファが使えるならそのIndexを取得し、符号化された音声データをキューする。
                    val inputBufferIndex =
                        this.codec?.dequeueInputBuffer(INPUT_TIMEOUT_US) ?: -1
                    // A negative index (no free buffer within 1 ms, or no codec) leaves the result
                    // false so the caller can retry.
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = this.codec?.getInputBuffer(inputBufferIndex)
                        val sampleSize =
                            this.extractor.readSampleData(inputBuffer!!, 0)
                        // readSampleData returns a negative size when no sample remains. An empty
                        // buffer flagged END_OF_STREAM is then queued in place of data.
                        if (sampleSize > 0) {
                            this.codec?.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                sampleSize,
                                this.extractor.sampleTime,
                                0
                            )
                            // sampleTime is read before advance, so it is the time of the sample
                            // just queued.
                            this.extractor.advance()
                        } else {
                            this.codec?.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            this.inputEnded = true
                        }
                        // The result is true whenever a buffer was queued, including the
                        // end-of-stream buffer.
                        result = true
                    }
                } catch (e: Exception) {
                    Logger.wtf(
                        TAG,
                        "[AudioDecoder] extract exception: $e",
                        e
                    )
                    throw AudioExtractException("[CompareVideoPlayer] audio extractFrame: $e")
                }
            }
        return result
    }

    /**
     * Returns the presentation time of the buffer completed by this call. It returns null when
     * nothing completed (no output yet, a format change, or a partial write).
     */
    fun decodeFrame(): Long? {
        var lastPresentationUs: Long? = null
        TaskScheduler
            .runWithLocks(
                listOf(decodeLock),
                name = "AudioDecoderDecodeFrame"
            ) {
                try {
                    // A pending buffer blocks new output until it is fully written, which keeps
                    // the samples in order.
                    if (this.pendingOutputIndex >= 0) {
                        if (!this.writeToTrack(this.pendingBuffer)) return@runWithLocks
                        // The buffer is released only after a full write, because a codec output
                        // buffer must not be used after it is released.
                        this.codec?.releaseOutputBuffer(this.pendingOutputIndex, false)
                        lastPresentationUs = this.pendingPresentationUs
                        this.resetPending()
                        return@runWithLocks
                    }

                    val bufferInfo = MediaCodec.BufferInfo()
                    val outputBufferIndex =
                        this.codec?.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_US)
                            ?: MediaCodec.INFO_TRY_AGAIN_LATER

                    when {
                        // A missing codec also maps here through the elvis fallback.
                        outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            this.onOutputFormatChanged(this.codec?.outputFormat)
                        }

                        outputBufferIndex >= 0 -> {
                            val outputBuffer =
                                this.codec?.getOutputBuffer(outputBufferIndex)
                            // デコード結果をデバイス、即ちスピーカからの出力を行い、
                            // デバイス出力が完了したらコーデックのバッファーを開放する。
                            if (outputBuffer != null && bufferInfo.size > 0) {
                                // Narrowing position and limit makes remaining() in writeToTrack
                                // equal bufferInfo.size.
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                if (!this.writeToTrack(outputBuffer)) {
                                    // The codec buffer stays unreleased and is resumed on the next
                                    // call.
                                    this.pendingOutputIndex = outputBufferIndex
                                    this.pendingBuffer = outputBuffer
                                    this.pendingPresentationUs =
                                        bufferInfo.presentationTimeUs
                                    return@runWithLocks
                                }
                            }
                            // render is false because output goes to the AudioTrack and not to a
                            // Surface.
                            this.codec?.releaseOutputBuffer(outputBufferIndex, false)
                            lastPresentationUs = bufferInfo.presentationTimeUs
                        }
                    }
                } catch (e: Exception) {
                    Logger.wtf(
                        TAG,
                        "audio decode exception: $e",
                        e
                    )
                    throw AudioDecodeException("[CompareVideoPlayer] audio decode exception: $e")
                }
            }
        return lastPresentationUs
    }

    /**
     * 指定のバッファーの残りをフレーム単位のチャンクに分けて AudioTrack へ書き込む。
     * @return write が進まず残りがある場合は false（次回 decode で pending を再試行）
     */
    private fun writeToTrack(buffer: ByteBuffer?): Boolean {
        buffer ?: return true

        // 16-bit samples take 2 bytes per channel, so a stereo frame is 4 bytes.
        val bytesPerFrame = if (outputChannelCount > 0) 2 * outputChannelCount else 2
        // AUDIO_WRITE_CHUNK_BYTES はフレーム単位に切り下げる
        val chunkSize =
            Math.max(bytesPerFrame, AUDIO_WRITE_CHUNK_BYTES - (AUDIO_WRITE_CHUNK_BYTES % bytesPerFrame))

        while (buffer.remaining() > 0) {
            // ミュート状態の変化を適用する
            if (this.muted != this.appliedMute) {
                // Checking between chunks means a setMuted call made during a long write takes
                // effect within one chunk.
                this.applyMuteState(this.audioTrack)
            }
            // 前回途中までで残ったバッファ or 新しく来たバッファからの次の出力が可能な部分を取得し、
            // オーディオデバイスへの出力を実行する。
            val toWrite = Math.min(buffer.remaining(), chunkSize)
            // When there is no track, written is 0, and the buffer is kept pending.
            val written =
                this.audioTrack?.write(
                    buffer,
                    toWrite,
                    AudioTrack.WRITE_BLOCKING
                ) ?: 0
            when {
                written < 0 -> {
                    Logger.error(TAG, "AudioTrack.write failed with error code: $written")
                    // The remaining bytes are dropped, and the caller releases the codec buffer.
                    return true // pending を捨てる（エラー時は次に進む）
                }
                // The buffer position is left where the write stopped, so the retry resumes from
                // there.
                written == 0 -> {
                    // まだ処理しきれない状況。まだ未処理で残っていたバッファーはそのまま処理待ちとする
                    return false
                }
            }
        }
        // A null buffer or a fully written buffer both count as done.
        return true
    }

    /** 保留状態を初期化する。*/
    private fun resetPending() {
        this.pendingOutputIndex = -1
        this.pendingBuffer = null
        this.pendingPresentationUs = 0
    }

    /** trueならストリームの終わり、これ以上抽出できるデータが無い状態。 */
    private fun isEndOfStream(): Boolean {
        // The end-of-stream buffer was queued, or there is no codec (no audio track, or released,
        // when the extractor is released too and must not be read).
        return this.codec == null || this.inputEnded
    }

    /** コーデックによるデコードの開始。 */
    @Throws(IOException::class)
    private fun openCodec(format: MediaFormat?) {
        if (format != null) {
            // Without a MIME type, neither a codec nor an AudioTrack is created.
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return

            val mediaCodec = MediaCodec.createDecoderByType(mime)
            this.codec = mediaCodec
            mediaCodec?.configure(format, null, null, 0)
            this.codec?.start()
            // The track starts at the source rate and channelCount. The output fields record them
            // so later format changes can be compared against these values.
            this.audioTrack = this.createAudioTrack(this.sampleRate)
            this.outputSampleRate = this.sampleRate
            this.outputChannelCount = this.channelCount
            this.applyMuteState(this.audioTrack)
            audioTrack?.play()
        }
    }

    /** 音声ソースのオープン。 */
    fun openSource(): MediaFormat? {
        if (this.path.startsWith("assets://")) {
            // The asset is opened through the plugin's application context, not the context passed
            // to the constructor.
            val file = this.path.replace("assets://", "")
            val afd = VideoPlayerPlugin.applicationContext().assets?.openFd(file)
            if (afd != null) {
                this.extractor.setDataSource(afd)
            }
        } else if (this.path.startsWith("/")) {
            // 絶対パス
            extractor.setDataSource(path)
        } else {
            // URI としてセットする
            extractor.setDataSource(context, Uri.parse(path), null)
        }
        val trackCount = extractor.trackCount
        var audioTrackIndex = -1
        var audioTrackFormat: MediaFormat? = null
        // The scan stops at the first audio/ track. audioTrackFormat holds the last format
        // examined, which is the audio track's format when one was found.
        for (i in 0 until trackCount) {
            val format = extractor.getTrackFormat(i)
            audioTrackFormat = format
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("audio/")) {
                audioTrackIndex = i
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                // Assumes 1024 samples per frame. At 44,100 Hz this gives 1024 / 44100 × 1e6 ≈
                // 23,219 µs, and at 48,000 Hz it gives 21,333 µs.
                frameDurationUs = (1024.0 / sampleRate * 1_000_000).toLong()
                minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    if (channelCount == 1) {
                        AudioFormat.CHANNEL_OUT_MONO
                    } else {
                        AudioFormat.CHANNEL_OUT_STEREO
                    },
                    AudioFormat.ENCODING_PCM_16BIT
                )
                break
            }
        }
        // With no audio track, the extractor is released and null makes init skip openCodec.
        if (audioTrackIndex == -1) {
            extractor.release()
            return null
        }

        extractor.selectTrack(audioTrackIndex)
        // Playback starts from the sync sample at or before time zero.
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return audioTrackFormat
    }

    /** 現在のミュートをAudioTrackに反映する。 */
    private fun applyMuteState(track: AudioTrack?) {
        val targetMute = this.muted
        val gain = if (targetMute) 0f else 1f
        // appliedMute changes only when setVolume succeeds, so a skipped or failed apply is
        // retried from writeToTrack.
        track ?: return
        try {
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                return
            }
            track.setVolume(gain)
            this.appliedMute = targetMute
        } catch (e: IllegalStateException) {
            Logger.info(TAG, "Skip applying mute on released AudioTrack: $e")
        } catch (e: Exception) {
            Logger.wtf(TAG, "applyMuteState failed", e)
        }
    }

    /** 新しいサンプルレート・チャンネル数で AudioTrack を作り直し、再生位置と再生状態を引き継ぐ。*/
    private fun reconfigureTrackFromPlaybackParams(sampleRate: Int, channelCount: Int) {
        // The position is read from the old track before it is released, while outputSampleRate
        // still holds the old rate. For example, a head of 88,200 frames at 44,100 Hz gives
        // 2,000,000 µs, which becomes the base for the new track.
        val renderPositionUs = this.getAudioRenderPositionUs()
        val wasPlaying =
            this.audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING
        // Audio still queued in the old track is discarded.
        this.audioTrack?.pause()
        this.audioTrack?.flush()
        this.audioTrack?.release()
        this.audioTrack = this.createAudioTrack(sampleRate, channelCount)
        this.applyMuteState(this.audioTrack)
        this.positionBaseUs = renderPositionUs
        // A paused track stays paused after the rebuild.
        if (wasPlaying) {
            this.audioTrack?.play()
        }
    }

    /** 指定のサンプルレート・チャンネル数でオーディオデバイスを準備する。*/
    private fun createAudioTrack(sampleRate: Int, channelCount: Int = this.channelCount): AudioTrack {
        val channelMask = this.channelMask(channelCount)
        val minWithNewRate = AudioTrack.getMinBufferSize(
            sampleRate,
            channelMask,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is four times the minimum, for example 8,000 → 32,000 bytes. If the query
        // returns a non-positive value, the stored minimum is used instead.
        val bufferBytes = if (minWithNewRate > 0) minWithNewRate * 4 else this.minBufferSize * 4
        if (minWithNewRate > 0) {
            this.minBufferSize = minWithNewRate
        }

        // In stream mode, data is pushed through write() as it is decoded.
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufferBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /** mono/stereo に応じて PCM 出力のチャンネル設定を返す。 */
    private fun channelMask(channelCount: Int): Int {
        // Any count other than 1 maps to the stereo mask.
        return if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
    }

    /** リソースの解放。 */
    fun release() {
        // Holding both locks keeps extract and decode from running during the release. Setting
        // codec to null makes later codec calls do nothing.
        TaskScheduler
            .runWithLocks(
                listOf(
                    this.extractLock,
                    this.decodeLock
                ),
                name = "AudioDecoderRelease"
            ) {
                resetPending()
                this.codec?.stop()
                this.extractor.release()
                this.codec?.release()
                this.audioTrack?.release()
                this.codec = null
            }
    }

    /** コーデックと AudioTrack のフラッシュ。 */
    fun flush() {
        TaskScheduler
            .runWithLocks(
                listOf(
                    this.extractLock,
                    this.decodeLock
                ),
                name = "AudioDecoderFlush"
            ) {
                // Flushing the codec invalidates its buffer indices, so the pending index is
                // cleared with it. The track is left playing afterwards.
                this.codec?.flush()
                this.inputEnded = false
                this.resetPending()
                this.audioTrack?.stop()
                this.audioTrack?.flush()
                this.audioTrack?.play()
            }
    }

    /** AudioTrack の再生／一時停止を切り替える。 */
    fun play(playing: Boolean) {
        // Does nothing when there is no track or the track is not initialized.
        val track = this.audioTrack ?: return
        try {
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                return
            }
            if (playing) {
                track.play()
            } else {
                track.pause()
            }
        } catch (e: IllegalStateException) {
            Logger.debug(TAG, "Skip play/pause on released AudioTrack", e)
        } catch (e: Exception) {
            Logger.wtf(TAG, "play($playing) failed", e)
        }
    }

    /** ミュート状態を設定し、AudioTrack に反映する。 */
    fun setMuted(mute: Boolean) {
        this.muted = mute
        // If this apply is skipped, writeToTrack retries it because appliedMute still differs from
        // muted.
        this.applyMuteState(audioTrack)
    }

    /** 指定位置（マイクロ秒）へのシーク。 */
    fun seekTo(positionUs: Long) {
        try {
            // extractLock is held from the flush (which takes both locks) through the extractor
            // seek, so extractFrame does not use the extractor while it moves.
            TaskScheduler.runWithLocks(listOf(extractLock), name = "AudioDecoderSeek") {
                this.flush()
                this.positionBaseUs = positionUs
                this.extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // 目標時刻より 2 フレーム分以上手前にいる間は advance して目標時刻に近づける
                while (positionUs - this.extractor.sampleTime > 2 * this.frameDurationUs) {
                    if (this.extractor.sampleTime == -1L) break
                    this.extractor.advance()
                }
            }
        } catch (e: Error) {
            Logger.wtf(TAG, "[AudioDecoder] seek error: $e", e)
        } catch (e: Exception) {
            Logger.wtf(TAG, "[AudioDecoder] seek exception: $e", e)
        }
    }

    /**
     * コーデックの出力フォーマットが変わったときに呼ばれる。
     * KEY_SAMPLE_RATE / KEY_CHANNEL_COUNT が含まれていれば、AudioTrack のサンプルレート・チャンネル数を更新する。
     */
    private fun onOutputFormatChanged(outputFormat: MediaFormat?) {
        outputFormat ?: return
        // Format updates without a sample rate are ignored.
        if (!outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) return

        val reportedSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // When the channel count is absent, the current output count is kept.
        val reportedChannelCount = if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } else {
            outputChannelCount
        }
        if (reportedSampleRate <= 0 || reportedChannelCount <= 0) return

        val appliedSampleRate = if (reportedSampleRate == outputSampleRate) {
            outputSampleRate
        } else {
            reportedSampleRate
        }
        val appliedChannelCount = reportedChannelCount
        // The track is rebuilt only when the rate or the channel count actually changes.
        if (appliedSampleRate == outputSampleRate && appliedChannelCount == outputChannelCount) return

        try {
            val oldSampleRate = outputSampleRate
            val oldChannelCount = outputChannelCount
            // サンプルレートを設定しなおす
            this.reconfigureTrackFromPlaybackParams(appliedSampleRate, appliedChannelCount)
            outputSampleRate = appliedSampleRate
            outputChannelCount = appliedChannelCount
            sampleRate = appliedSampleRate
            channelCount = appliedChannelCount
            // The recomputed frame duration feeds the seekTo threshold.
            frameDurationUs = (1024.0 / appliedSampleRate * 1_000_000).toLong()
            Logger.info(TAG,
                "Audio output format changed: sampleRate $oldSampleRate -> $appliedSampleRate (reported: $reportedSampleRate)," +
                    " channels $oldChannelCount -> $appliedChannelCount")
        } catch (e: IllegalArgumentException) {
            Logger.wtf(TAG, "updatePlaybackRateFromOutputFormat failed", e)
        }
    }
}
