/*
 * Stand-in for the sample timing of a device's media extractor, which Robolectric's
 * ShadowMediaExtractor leaves out (it has no sample times, flags or seeking). A track's sample data
 * (given with ShadowMediaExtractor.addTrack) is cut into samples of the format's
 * KEY_MAX_INPUT_SIZE bytes (all of it one sample when the format has none); of n samples, sample
 * i is at i × KEY_DURATION / n (0 without a duration). Every sample is a sync sample; seekTo moves
 * to the sample at or before the time (at or after it with SEEK_TO_NEXT_SYNC). Past the last
 * sample the time and the flags are -1. Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor {
    private int sample;

    private byte[] data() {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(getSampleTrackIndex()), "sampleData");
    }

    private int sampleSize() {
        MediaFormat format = getTrackFormat(getSampleTrackIndex());
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : Math.max(1, data().length);
    }

    private int count() {
        return getSampleTrackIndex() < 0 ? 0 : (data().length + sampleSize() - 1) / sampleSize();
    }

    private long durationUs() {
        MediaFormat format = getTrackFormat(getSampleTrackIndex());
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        super.selectTrack(index);
        sample = 0;
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample >= count()) {
            return -1;
        }
        int from = sample * sampleSize();
        int size = Math.min(sampleSize(), data().length - from);
        buffer.clear();
        buffer.position(offset);
        buffer.put(data(), from, size);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (sample >= count()) {
            return false;
        }
        sample++;
        return sample < count();
    }

    @Implementation
    protected long getSampleTime() {
        return sample < count() ? sample * durationUs() / count() : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return sample < count() ? MediaExtractor.SAMPLE_FLAG_SYNC : -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int n = count();
        long duration = durationUs();
        if (n == 0 || duration <= 0) {
            sample = 0;
            return;
        }
        long scaled = timeUs * n;
        long index = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? (scaled + duration - 1) / duration : scaled / duration;
        sample = (int) Math.max(0, Math.min(n - 1, index));
    }
}
