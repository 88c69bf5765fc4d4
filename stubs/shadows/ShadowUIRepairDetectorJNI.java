/*
 * Stand-in for the native functions of the engine's image-model detector (UIRepairDetectorJNI,
 * under CUIRepairDetector), as a Robolectric shadow registered in
 * src/test/resources/robolectric.properties, so that the class keeps its lines. Rule: new takes
 * the engine library, the model file and a thread count; the model file must exist (else
 * IllegalArgumentException), and its name (any case) says what the model measures, by the rules
 * of ImageModelRules: "text" the text score; "anime" the anime score; "blur" blur and motion blur;
 * "noise" or "lighting" noise and lighting, with the brightness as the weight; "scratch" the
 * scratch score (another name: IllegalArgumentException). Predict writes those scores of the
 * image buffer's pixels into the label array, in that order, and the weight into the weight
 * array when one is given. delete forgets the handle; a handle that names no detector throws
 * IllegalStateException.
 */
package shadows;

import com.torletro.youcammakeup.jniproxy.CImageBuffer;
import com.torletro.youcammakeup.jniproxy.CUIRepairDetector;
import com.torletro.youcammakeup.jniproxy.CommonJNI;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.torletro.youcammakeup.jniproxy.UIRepairDetectorJNI", isInAndroidSdk = false)
public class ShadowUIRepairDetectorJNI {
    private static final String[] KINDS = {"text", "anime", "blur", "noise", "lighting", "scratch"};
    private static final Map<Long, String> detectors = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long new_CUIRepairDetector(String libraryPath, String modelPath, int threads) {
        if (!new File(modelPath).isFile()) {
            throw new IllegalArgumentException("No model at " + modelPath);
        }
        String name = new File(modelPath).getName().toLowerCase(Locale.ROOT);
        for (String kind : KINDS) {
            if (name.contains(kind)) {
                long handle = nextHandle.getAndIncrement();
                detectors.put(handle, kind);
                return handle;
            }
        }
        throw new IllegalArgumentException("Unknown model " + modelPath);
    }

    @Implementation
    protected static void CUIRepairDetector_Predict(long handle, CUIRepairDetector self, long image, CImageBuffer imageObject,
            float[] labels, float[] weights) {
        String kind = detectors.get(handle);
        if (kind == null) {
            throw new IllegalStateException("No detector " + handle);
        }
        ImageModelRules rules = new ImageModelRules(CommonJNI.colorsOf(image),
                (int) CommonJNI.CImageBuffer_GetWidth(image, imageObject), (int) CommonJNI.CImageBuffer_GetHeight(image, imageObject));
        float[] scores;
        switch (kind) {
            case "text":
                scores = new float[] {rules.text()};
                break;
            case "anime":
                scores = new float[] {rules.anime()};
                break;
            case "blur":
                scores = rules.blur();
                break;
            case "scratch":
                scores = new float[] {rules.scratch()};
                break;
            default:
                scores = new float[] {rules.noise(), rules.lighting()};
                if (weights != null && weights.length > 0) {
                    weights[0] = rules.brightness();
                }
        }
        System.arraycopy(scores, 0, labels, 0, Math.min(scores.length, labels.length));
    }

    @Implementation
    protected static void delete_CUIRepairDetector(long handle) {
        detectors.remove(handle);
    }
}
