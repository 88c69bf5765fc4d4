/*
 * Plays the Dart side in tests and in the host: starts MainActivity under Robolectric and talks to
 * its engine's plugins through the stand-in messenger, waiting for replies that come back later.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.yce.MainActivity;

import app.video.export.YuvFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

public final class Dart {
    public static final long TIMEOUT_MS = 20_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final FlutterEngine engine;
    public final DartMessenger messenger;

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.engine = activity.getFlutterEngine();
        this.messenger = engine.getDartExecutor();
    }

    /** Launches the app's start activity, as Android does, on this machine's free disk space. */
    public static Dart start() {
        File disk = new File(System.getProperty("java.io.tmpdir"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Sends a call and waits for its reply, running the main looper meanwhile. */
    public DartMessenger.Reply call(String channel, String method, Object arguments) {
        DartMessenger.Reply reply = messenger.invoke(channel, method, arguments);
        await(reply::isDone, TIMEOUT_MS);
        return reply;
    }

    /** The value of a successful reply; any other reply fails. */
    @SuppressWarnings("unchecked")
    public <T> T success(String channel, String method, Object arguments) {
        DartMessenger.Reply reply = call(channel, method, arguments);
        if (!DartMessenger.Reply.SUCCESS.equals(reply.kind())) {
            throw new AssertionError(channel + " " + method + ": " + reply);
        }
        return (T) reply.value();
    }

    /** A call's argument map from keys and values in turn. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /** Runs the main looper until the condition holds; false when time ran out first. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Gives the media framework a video item's track, as a device's media store would. */
    public static void addVideoTrack(Uri uri, String mime, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), format, new byte[16]);
    }

    /** Installs a decoder for a mime type, as a device's codecs would. */
    public static void addDecoder(String mime) {
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setIsEncoder(false)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("decoder." + mime).setIsEncoder(false).setCapabilities(caps).build());
    }

    /**
     * Gives the media framework a small video file at path, as a device's extractor and codecs
     * would: an H.264 track of raw I420 frames (each sample one frame, all of frame i's bytes 16 × i)
     * at fps, an AAC track of 8 kHz mono samples of 1024 PCM frames, decoders and an H.264 encoder
     * that pass frames through (the AAC decoder gives silence), and each frame's picture at its time
     * for the metadata retriever's thumbnails.
     */
    public static void addVideoFile(String path, int width, int height, int fps, int frames) {
        int frameBytes = width * height * 3 / 2;
        byte[] video = new byte[frameBytes * frames];
        for (int i = 0; i < frames; i++) {
            Arrays.fill(video, i * frameBytes, (i + 1) * frameBytes, (byte) (16 * i));
        }
        long durationUs = frames * 1_000_000L / fps;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, video);
        int audioSamples = (int) (durationUs * 8000 / 1_000_000 / 1024);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        audio.setLong(MediaFormat.KEY_DURATION, audioSamples * 1024 * 1_000_000L / 8000);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[64 * audioSamples]);
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(64, 2048, (in, out) -> {
            if (in.hasRemaining()) {
                out.put(new byte[2048]);
            }
        }));
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        for (int i = 0; i < frames; i++) {
            ByteBuffer frame = ByteBuffer.wrap(video, i * frameBytes, frameBytes).slice();
            YuvFrame picture = new YuvFrame(width, height).readFrom(List.of(new YuvFrame.Plane(frame, 0, width, 1),
                    new YuvFrame.Plane(frame, width * height, chromaWidth, 1), new YuvFrame.Plane(frame, width * height + chromaSize, chromaWidth, 1)));
            ShadowMediaMetadataRetriever.addFrame(path, i * 1_000_000L / fps, picture.toBitmap());
        }
    }
}
