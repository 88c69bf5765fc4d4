/*
 * Runs the video player channel against a 32 x 24 test clip registered before each test. A texture
 * id from getTextureId ties each later call to one player, and playback progress arrives as events
 * on a per-texture channel that the test polls from another thread. The tests also follow the
 * activity's pause and resume, read clip info and thumbnails, and export a time range, cancelling
 * it from inside a fake encoder. They check error codes, trace the samples a fake decoder is fed
 * after seeking back from near the end, and catch any uncaught exception when a decoder refuses an
 * HDR format.
 */
package app.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.video.AudioDecoder;

import host.Dart;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartMessenger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    private static final String CHANNEL = "pf_flutter_video_player";
    /**
     * One YUV 4:2:0 frame of 32 x 24: 768 luma bytes plus 384 chroma bytes, 1152 in all.
     */
    private static final int FRAME_BYTES = 32 * 24 * 3 / 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Dart dart;
    private String video;

    @Before
    public void setUp() throws Exception {
        dart = Dart.start();
        video = folder.newFile("clip.mp4").getPath();
        // The clip is 32 x 24, and the player later reports it at 10 fps and 2000 ms long.
        Dart.addVideoFile(video, 32, 24, 10, 20);
    }

    private int newTexture() {
        // With -1 for both ids and one video, the reply's textureId is the handle that every later
        // call for this player uses.
        Map<String, Object> ids = dart.success(CHANNEL, "getTextureId",
                Map.of("textureId", -1, "compareTextureId", -1, "videoNum", 1));
        return (Integer) ids.get("textureId");
    }

    private DartMessenger.Reply initAsset(int id, String path) {
        // Source types and sources travel as parallel lists, and -1 stands for no comparison
        // texture.
        return dart.call(CHANNEL, "initAsset", Map.of("textureId", id, "compareTextureId", -1,
                "sourceType", List.of("path"), "source", List.of(path)));
    }

    @SuppressWarnings("unchecked")
    /** An event before the end of the video (at 2000 ms, where playing stops by itself). */
    private static boolean sawEvent(DartMessenger.Events events, long minPosition, boolean playing) {
        // Events are appended from another thread, so the list is read while holding its lock.
        synchronized (events.values) {
            // Each event is cast to a map whose "position" is a Long and whose "isPlaying" is
            // compared against the wanted state.
            return events.values.stream().map(e -> (Map<String, Object>) e).anyMatch(e ->
                    (Long) e.get("position") >= minPosition && (Long) e.get("position") < 2000 && e.get("isPlaying").equals(playing));
        }
    }

    @Test
    public void playsSeeksPausesAndMutes() {
        int id = newTexture();
        Map<?, ?> status = (Map<?, ?>) initAsset(id, video).value();
        assertEquals(2000L, status.get("duration"));
        assertEquals(32, status.get("width"));
        assertEquals(10.0, status.get("fps"));
        // Progress events come on CHANNEL + "_progress" + id, and the listen call passes the same
        // id.
        DartMessenger.Events events = dart.messenger.listen(CHANNEL + "_progress" + id, id);

        assertEquals(true, dart.success(CHANNEL, "play", id));
        // A playing event at 300 ms or later shows that playback actually advanced.
        assertTrue(Dart.await(() -> sawEvent(events, 300, true), Dart.TIMEOUT_MS));
        assertEquals(true, dart.success(CHANNEL, "seek", Map.of("textureId", id, "milliseconds", 1000)));
        assertTrue(Dart.await(() -> sawEvent(events, 1000, true), Dart.TIMEOUT_MS));
        assertEquals(true, dart.success(CHANNEL, "mute", Map.of("textureId", id, "isMuted", true)));
        assertEquals(true, dart.success(CHANNEL, "pause", id));
        // A minimum of 0 accepts any paused event before the end.
        assertTrue(Dart.await(() -> sawEvent(events, 0, false), Dart.TIMEOUT_MS));

        // The activity's pause pauses a playing video.
        dart.success(CHANNEL, "seek", Map.of("textureId", id, "milliseconds", 0));
        dart.success(CHANNEL, "play", id);
        // Old events are cleared so that only events sent after the activity's pause can satisfy
        // the wait.
        events.values.clear();
        dart.controller.pause();
        assertTrue(Dart.await(() -> sawEvent(events, 0, false), Dart.TIMEOUT_MS));
        // Its resume plays the video it paused again.
        events.values.clear();
        dart.controller.resume();
        assertTrue(Dart.await(() -> sawEvent(events, 0, true), Dart.TIMEOUT_MS));

        // Cleared, the player has no video to seek in.
        assertEquals(true, dart.success(CHANNEL, "clear", id));
        // After clear, seek answers false instead of true.
        assertEquals(false, dart.success(CHANNEL, "seek", Map.of("textureId", id, "milliseconds", 0)));
    }

    @Test
    public void readsVideoInfoThumbnailsAndTranscodeNeed() {
        Map<?, ?> info = dart.success(CHANNEL, "getVideoInfoByPath", Map.of("path", video, "detail", true));
        assertEquals(24, info.get("height"));
        assertEquals(2000L, info.get("duration"));
        // The registered clip also carries a sound track, which the audio decoding test reads.
        assertEquals(true, info.get("hasAudio"));

        // A target of 30 fps, above the clip's 10 fps, needs no transcode.
        assertEquals(false, dart.success(CHANNEL, "needTranscode", Map.of("videoPath", video, "isMp4", true, "targetFps", 30.0)));
        // A target of 5 fps, below the clip's 10 fps, does need one.
        assertEquals(true, dart.success(CHANNEL, "needTranscode", Map.of("videoPath", video, "isMp4", true, "targetFps", 5.0)));

        // All samples of frame 10 (at 1 s) are 160: Y, U and V 160 are RGB (218, 129, 232).
        byte[] thumb = dart.success(CHANNEL, "getThumb", Map.of("video", video, "format", 1, "maxw", 16, "timeMs", 1000));
        Bitmap picture = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // maxw 16 halves the 32-pixel width.
        assertEquals(16, picture.getWidth());
        // A tolerance of 3 allows for rounding in the colour conversion and the image encoding.
        assertEquals(218, Color.red(picture.getPixel(4, 4)), 3);
        // One encoded image is returned per requested time, so index 1 is the frame at 1000 ms.
        List<byte[]> thumbs = dart.success(CHANNEL, "getThumbnailsByCodec", Map.of("video", video, "timeMsList", List.of(0, 1000)));
        Bitmap frame = BitmapFactory.decodeByteArray(thumbs.get(1), 0, thumbs.get(1).length);
        assertEquals(218, Color.red(frame.getPixel(4, 4)), 3);
        assertEquals(232, Color.blue(frame.getPixel(4, 4)), 3);
    }

    @Test
    public void exportsThePartBetweenStartAndEnd() {
        int id = newTexture();
        initAsset(id, video);
        File out = new File(folder.getRoot(), "out/part.mp4");
        Map<String, Object> args = new HashMap<>(Map.of("textureId", id, "source", video, "startTime", 0.2,
                "endTime", 0.7, "outputPath", out.getPath(), "targetFps", 5.0));
        assertEquals(true, dart.success(CHANNEL, "export", args));
        // Frames at 0.2, 0.4 and 0.6 s at 5 fps; the sound's samples at 0.256 .. 0.64 s (64 bytes each).
        assertEquals(3 * FRAME_BYTES + 4 * 64, out.length());

        // An encoder that is told to cancel at the first frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, o) -> {
            // The fake encoder sends cancelExport for the same texture when it handles a frame,
            // then passes the input through unchanged.
            dart.messenger.invoke(CHANNEL, "cancelExport", id);
            o.put(in);
        }));
        // The cancelled reply's code is the exception's class name, and the partial output file is
        // deleted.
        DartMessenger.Reply cancelled = dart.call(CHANNEL, "exportWithAbsolutePath", args);
        assertEquals("java.util.concurrent.CancellationException", cancelled.code());
        assertFalse(out.exists());
    }

    @Test
    public void reportsDecoderErrorsAndUnknownTextures() {
        int id = newTexture();
        DartMessenger.Reply missing = initAsset(id, new File(folder.getRoot(), "none.mp4").getPath());
        // A path to a file that does not exist fails with this code when the decoder is
        // initialised.
        assertEquals("video_decoder_init_failed", missing.code());
        // A mistyped id is answered with an error, and the calls after it still run.
        assertEquals("java.lang.IllegalStateException", dart.call(CHANNEL, "play", "x").code());
        // An id that names no texture still answers true for play.
        assertEquals(true, dart.success(CHANNEL, "play", id + 5));
    }

    @Test
    public void seeksBackToTheFirstFrameFromTheEnd() {
        // A decoder that notes the frame of each sample it is given (all of frame i's bytes are 16 × i).
        List<Integer> fed = Collections.synchronizedList(new ArrayList<>());
        // The fake decoder reads the first byte of each non-empty input and divides it by 16 to
        // get a frame index; the empty end-of-stream input is skipped.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, o) -> {
            if (in.hasRemaining()) {
                // & 0xff reads the byte as unsigned before the division.
                fed.add((in.get(in.position()) & 0xff) / 16);
            }
            o.put(in);
        }));
        int id = newTexture();
        initAsset(id, video);
        // From 1.8 s the decoder is given the last two frames and the end of the stream.
        dart.success(CHANNEL, "seek", Map.of("textureId", id, "milliseconds", 1800));
        // Samples fed during the first seek are cleared, so only those fed for the seek back to 0
        // are counted.
        fed.clear();
        dart.success(CHANNEL, "seek", Map.of("textureId", id, "milliseconds", 0));
        assertFalse(fed.isEmpty());
        // The first sample after the seek back is frame 0, which shows the decoder restarted at
        // the first frame instead of continuing from the end.
        assertEquals(0, (int) fed.get(0));
    }

    @Test
    public void decodesTheSoundToTheEndOfItsStream() throws Exception {
        // 15 samples of sound, then the end-of-stream buffer.
        AudioDecoder audio = new AudioDecoder(RuntimeEnvironment.getApplication(), video);
        int queued = 0;
        // The loop makes 40 rounds, more than the 16 buffers the sound provides, so it runs past
        // the end; extractFrame returns true only when it queued one.
        for (int i = 0; i < 40; i++) {
            if (audio.extractFrame()) {
                queued++;
            }
            audio.decodeFrame();
        }
        audio.release();
        // The count is 15 samples plus the end-of-stream buffer.
        assertEquals(16, queued);
    }

    @Test
    public void goesOnWhenTheDecoderRejectsAnHdrFormat() throws Exception {
        String hdr = folder.newFile("hdr.mp4").getPath();
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 32, 24);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // The ST2084 colour transfer marks this HEVC track as HDR; it holds a single blank frame.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(hdr), format, new byte[FRAME_BYTES]);
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat f, Surface surface, MediaCrypto crypto, int flags) {
                // The decoder rejects the format while it is being configured, the point the
                // player has to survive.
                throw new IllegalArgumentException("HDR format not supported");
            }
        }));
        // The decoder is configured on its own thread: no exception may go uncaught there.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        // The previous default handler is saved and restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            initAsset(newTexture(), hdr);
            // Waits up to 1 s for an uncaught exception; if the wait times out, none was raised.
            Dart.await(() -> !uncaught.isEmpty(), 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        assertEquals(List.of(), uncaught);
    }
}
