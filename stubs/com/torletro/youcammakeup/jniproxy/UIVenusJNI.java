/*
 * Stand-in (stubs/) for the native face engine behind the jniproxy classes, which can't be had
 * here. Every native object is a handle to a Java object kept in one table; delete_* forgets it.
 * The rules:
 * - Models: the version lists name one file per entry the app reads (prefix + "1" + suffix of
 *   its VenusModelFile family; an entry the app skips is ""). Setting the internal, emulation and
 *   face-lift paths succeeds (0 / true) when every path it needs names an existing file; the
 *   models are loaded once the internal set succeeded and so did each other set the engine was
 *   handed (the older engine wrapper, core/ModelVenusPhoto, hands no face-lift paths).
 * - AnalyzeImage finds one face in an image of at least 8 x 8 pixels (none in a smaller one).
 *   Its box is centred, half the image's width and height: [w/4, h/4, w/4 + w/2, h/4 + h/2].
 * - Alignment (and live alignment) data are 51 points at fixed places inside the box: point i at
 *   x = left + width * (1 + i % 7) / 8, y = top + height * (1 + i / 7) / 9. The left eyebrow is
 *   points 0-3, the right one 4-7 (left, top, right, bottom). GetLandmarks lists them as [x, y].
 * - The mouth is open when the box is taller than wide. The pose: yaw and pitch are the box
 *   centre's offset from the image centre, as a share of half the image size, times 45 degrees;
 *   roll is 0, as the box is upright.
 * - GetMakeupImage copies the source into the target, then raises the colour channels of every
 *   pixel inside the face box handed through the settings (setFaceInfo) by the sum of the
 *   effects' intensities (each setting's first int, whatever its name, less the face inputs:
 *   face info, mouth and cache mode; capped at 255). No face box: no mark.
 * - The removal passes (Run*) paint the buffer they are given as the mask of the last makeup:
 *   white inside its face box (scaled to the buffer's size), black elsewhere; false before any
 *   makeup image was made.
 * - UIIntVector: a growable list of ints. new (no size) is empty; new(size) holds size zeros; add
 *   appends; get and set read and write one entry (an index outside the list throws
 *   IndexOutOfBoundsException); size is the count. A handle that names nothing reads as an empty
 *   list.
 */
package com.torletro.youcammakeup.jniproxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UIVenusJNI {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final int POINTS = 51;
    private static final Set<String> FACE_INPUTS = Set.of("faceInfo", "mouthOpen", "makeupCacheMode");

    private UIVenusJNI() {
    }

    static final class Photo {
        int width;
        int height;
        boolean internal;
        boolean emulationFailed;
        boolean faceLiftFailed;
        int[] madeBox;
        int madeWidth;
        int madeHeight;
    }

    static final class Pose {
        float roll;
        float yaw;
        float pitch;
    }

    /** A face brow: the handles of its left, top, right and bottom points. */
    static final class Brow {
        final long[] points = new long[4];
    }

    private static long add(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    private static void free(long handle) {
        objects.remove(handle);
    }

    private static boolean exists(String... paths) {
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                return false;
            }
        }
        return true;
    }

    // Photo engine.

    public static long new_CUIVenusPhoto() {
        return add(new Photo());
    }

    public static void delete_CUIVenusPhoto(long handle) {
        free(handle);
    }

    private static void versions(long vector, String... names) {
        List<String> list = get(vector);
        list.addAll(Arrays.asList(names));
    }

    public static int CUIVenusPhoto_GetInternalModelVersion(long self, CUIVenusPhoto photo, long vector, UIFaceModelCacheVector v) {
        versions(vector, "YMK_Davinci_1_t.model", "YMK_Venus_1_android_tflite.regressor", "skin_map_net_1.bin", "",
                "second_step_eye_model_1_t.model", "second_step_mouth_model_1_t.model");
        return 0;
    }

    public static boolean CUIVenusPhoto_GetEmulationModelVersion(long self, CUIVenusPhoto photo, long vector, UIFaceModelCacheVector v) {
        versions(vector, "skin_wrinkle_net_1.bin", "skin_redness_net_1.bin", "skin_pore_net_1.bin", "skin_age_spot_net_1.bin", "",
                "skin_wrinkle_removal_net_1.bin");
        return true;
    }

    public static int CUIVenusPhoto_GetFaceLiftInternalModelVersion(long self, CUIVenusPhoto photo, long vector, UIFaceModelCacheVector v) {
        versions(vector, "second_step_contour_model_1_t.model", "makeup_region_model_1_t.model", "eyeglass_detect_1.bin");
        return 0;
    }

    public static int CUIVenusPhoto_SetInternalModelPaths(long self, CUIVenusPhoto photo, String detect, String align, String skinMap, String hairMask, boolean aiTracking) {
        Photo p = get(self);
        p.internal = exists(detect, align, skinMap);
        return p.internal ? 0 : 0x80004005;
    }

    public static int CUIVenusPhoto_SetInternalModelPaths(long self, CUIVenusPhoto photo, String detect, String align, String skinMap, String hairMask, String eyeSecondStep, String mouthSecondStep, boolean aiTracking) {
        Photo p = get(self);
        p.internal = exists(detect, align, skinMap, eyeSecondStep, mouthSecondStep);
        return p.internal ? 0 : 0x80004005;
    }

    public static boolean CUIVenusPhoto_SetEmulationModelPaths(long self, CUIVenusPhoto photo, String wrinkle, String redness, String poreDetect, String ageSpot, String textureRemoval, String wrinkleRemoval) {
        Photo p = get(self);
        p.emulationFailed = !exists(wrinkle, redness, poreDetect, ageSpot, wrinkleRemoval);
        return !p.emulationFailed;
    }

    public static int CUIVenusPhoto_SetFaceLiftModelPaths(long self, CUIVenusPhoto photo, String contourSecondStep, String makeupRegion, String eyeglassDetect) {
        Photo p = get(self);
        p.faceLiftFailed = !exists(contourSecondStep, makeupRegion, eyeglassDetect);
        return p.faceLiftFailed ? 0x80004005 : 0;
    }

    public static boolean CUIVenusPhoto_IsModelLoaded(long self, CUIVenusPhoto photo) {
        Photo p = get(self);
        return p.internal && !p.emulationFailed && !p.faceLiftFailed;
    }

    public static int CUIVenusPhoto_AnalyzeImage(long self, CUIVenusPhoto photo, long buffer, CImageBuffer image) {
        Photo p = get(self);
        p.width = (int) image.getWidth();
        p.height = (int) image.getHeight();
        return p.width >= 8 && p.height >= 8 ? 1 : 0;
    }

    public static void CUIVenusPhoto_ReleaseDetector(long self, CUIVenusPhoto photo) {
        Photo p = get(self);
        p.width = 0;
        p.height = 0;
    }

    public static void CUIVenusPhoto_ReleasePipeline(long self, CUIVenusPhoto photo) {
        Photo p = get(self);
        p.madeBox = null;
    }

    public static int CUIVenusPhoto_GetFaceInfos(long self, CUIVenusPhoto photo, int count, long vector, UIFaceRectVector v) {
        Photo p = get(self);
        List<Long> rects = get(vector);
        for (int i = 0; i < count && p.width >= 8 && p.height >= 8; i++) {
            int left = p.width / 4;
            int top = p.height / 4;
            rects.add(add(new int[]{left, top, left + p.width / 2, top + p.height / 2}));
        }
        return 0;
    }

    public static int CUIVenusPhoto_GetFaceMetadata(long self, CUIVenusPhoto photo, int count, long vector, UIFaceMetadataVector v) {
        List<Long> metadata = get(vector);
        for (int i = 0; i < count; i++) {
            metadata.add(add(new int[]{i}));
        }
        return 0;
    }

    private static float[] points(int[] box) {
        float[] xy = new float[POINTS * 2];
        for (int i = 0; i < POINTS; i++) {
            xy[2 * i] = box[0] + (box[2] - box[0]) * (1 + i % 7) / 8f;
            xy[2 * i + 1] = box[1] + (box[3] - box[1]) * (1 + i / 7) / 9f;
        }
        return xy;
    }

    public static int CUIVenusPhoto_GetFaceAlignmentData(long self, CUIVenusPhoto photo, long rect, UIFaceRect r, long data, UIFaceAlignmentData d) {
        objects.put(data, points(get(rect)));
        return 0;
    }

    public static int CUIVenusPhoto_GetLiveFaceAlignData(long self, CUIVenusPhoto photo, long rect, UIFaceRect r, long data, UIMakeupLiveFaceAlignData d) {
        objects.put(data, points(get(rect)));
        return 0;
    }

    private static void landmarks(float[] xy, List<Object> out) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            out.add(Arrays.asList((double) xy[i], (double) xy[i + 1]));
        }
    }

    public static void CUIVenusPhoto_GetLandmarks(long self, CUIVenusPhoto photo, long data, UIFaceAlignmentData d, List<Object> out) {
        landmarks(get(data), out);
    }

    public static void CUIVenusPhoto_GetLiveLandmarks(long self, CUIVenusPhoto photo, long data, UIMakeupLiveFaceAlignData d, List<Object> out) {
        landmarks(get(data), out);
    }

    public static boolean CUIVenusPhoto_DetectOpenMouth(long self, CUIVenusPhoto photo, long rect, UIFaceRect r) {
        int[] box = get(rect);
        return box[3] - box[1] > box[2] - box[0];
    }

    public static int CUIVenusPhoto_GetFacePose(long self, CUIVenusPhoto photo, long rect, UIFaceRect r, long pose, UIPose o) {
        Photo p = get(self);
        int[] box = get(rect);
        Pose out = get(pose);
        out.roll = 0f;
        out.yaw = p.width == 0 ? 0f : ((box[0] + box[2]) / 2f - p.width / 2f) / (p.width / 2f) * 45f;
        out.pitch = p.height == 0 ? 0f : ((box[1] + box[3]) / 2f - p.height / 2f) / (p.height / 2f) * 45f;
        return 0;
    }

    public static boolean CUIVenusPhoto_GetMakeupImage(long self, CUIVenusPhoto photo, long source, CImageBuffer src, long target, CImageBuffer dst, long settings, UIVenusPipelineSettings s, long metadata, UIFaceMetadataVector m) {
        if (!CImageBuffer.copyTo(src, dst, null)) {
            return false;
        }
        Map<String, Object[]> values = get(settings);
        Object[] faceInfo = values.get("faceInfo");
        UIFaceRect rect = faceInfo == null ? null : (UIFaceRect) faceInfo[0];
        if (rect == null) {
            return true;
        }
        int amount = 0;
        for (Map.Entry<String, Object[]> setting : values.entrySet()) {
            if (FACE_INPUTS.contains(setting.getKey())) {
                continue;
            }
            for (Object value : setting.getValue()) {
                if (value instanceof Integer) {
                    amount += Math.abs((Integer) value);
                    break;
                }
            }
        }
        int width = (int) dst.getWidth();
        int height = (int) dst.getHeight();
        int depth = (int) dst.getBytesPerPixel();
        byte[] pixels = CommonJNI.pixels(CImageBuffer.getHandle(dst));
        for (int y = Math.max(0, rect.getTop()); y < Math.min(height, rect.getBottom()); y++) {
            for (int x = Math.max(0, rect.getLeft()); x < Math.min(width, rect.getRight()); x++) {
                for (int c = 0; c < Math.min(3, depth); c++) {
                    int o = (y * width + x) * depth + c;
                    pixels[o] = (byte) Math.min(255, (pixels[o] & 0xff) + amount);
                }
            }
        }
        Photo p = get(self);
        p.madeBox = new int[]{rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()};
        p.madeWidth = width;
        p.madeHeight = height;
        return true;
    }

    public static boolean CUIVenusPhoto_RunRemoval(long self, CUIVenusPhoto photo, long buffer, CImageBuffer image) {
        Photo p = get(self);
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int depth = (int) image.getBytesPerPixel();
        if (p.madeBox == null || width == 0 || height == 0) {
            return false;
        }
        byte[] pixels = CommonJNI.pixels(buffer);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x * p.madeWidth / width;
                int sy = y * p.madeHeight / height;
                boolean inside = sx >= p.madeBox[0] && sx < p.madeBox[2] && sy >= p.madeBox[1] && sy < p.madeBox[3];
                for (int c = 0; c < depth; c++) {
                    pixels[(y * width + x) * depth + c] = (byte) (inside || c == 3 ? 255 : 0);
                }
            }
        }
        return true;
    }

    // Pipeline settings: each setting's values by name.

    public static long new_UIVenusPipelineSettings() {
        return add(new LinkedHashMap<String, Object[]>());
    }

    public static void delete_UIVenusPipelineSettings(long handle) {
        free(handle);
    }

    public static void UIVenusPipelineSettings_set(long self, String name, Object... values) {
        Map<String, Object[]> settings = get(self);
        settings.put(name, values);
    }

    // Face rects: [left, top, right, bottom].

    public static long new_UIFaceRect__SWIG_0() {
        return add(new int[4]);
    }

    public static long new_UIFaceRect__SWIG_1(long other, UIFaceRect o) {
        int[] box = get(other);
        return add(box == null ? new int[4] : box.clone());
    }

    public static void delete_UIFaceRect(long handle) {
        free(handle);
    }

    // Iris radii: [left, right], none measured yet in a new one; a copy takes the other's.

    public static long new_UIIrisRadius__SWIG_0() { return add(new float[2]); }
    public static long new_UIIrisRadius__SWIG_1(long other, UIIrisRadius o) { return add(radii(other).clone()); }
    public static void delete_UIIrisRadius(long handle) { free(handle); }

    private static float[] radii(long handle) {
        float[] radii = get(handle);
        return radii == null ? new float[2] : radii;
    }

    private static int edge(long rect, int index) {
        int[] box = get(rect);
        return box[index];
    }

    private static void edge(long rect, int index, int value) {
        int[] box = get(rect);
        box[index] = value;
    }

    public static int UIFaceRect_getLeft(long self, UIFaceRect r) {
        return edge(self, 0);
    }

    public static int UIFaceRect_getTop(long self, UIFaceRect r) {
        return edge(self, 1);
    }

    public static int UIFaceRect_getRight(long self, UIFaceRect r) {
        return edge(self, 2);
    }

    public static int UIFaceRect_getBottom(long self, UIFaceRect r) {
        return edge(self, 3);
    }

    public static void UIFaceRect_setLeft(long self, UIFaceRect r, int value) {
        edge(self, 0, value);
    }

    public static void UIFaceRect_setTop(long self, UIFaceRect r, int value) {
        edge(self, 1, value);
    }

    public static void UIFaceRect_setRight(long self, UIFaceRect r, int value) {
        edge(self, 2, value);
    }

    public static void UIFaceRect_setBottom(long self, UIFaceRect r, int value) {
        edge(self, 3, value);
    }

    // Vectors: lists of element handles (rects, metadata), of file names, of ints.

    public static long new_UIFaceRectVector() {
        return add(new ArrayList<Long>());
    }

    public static void delete_UIFaceRectVector(long handle) {
        free(handle);
    }

    public static long UIFaceRectVector_get(long self, UIFaceRectVector v, int index) {
        List<Long> rects = get(self);
        return rects.get(index);
    }

    public static long new_UIFaceMetadataVector__SWIG_0() {
        return add(new ArrayList<Long>());
    }

    public static void delete_UIFaceMetadataVector(long handle) {
        free(handle);
    }

    public static long UIFaceMetadataVector_get(long self, UIFaceMetadataVector v, int index) {
        List<Long> metadata = get(self);
        return metadata.get(index);
    }

    public static long new_UIFaceModelCacheVector__SWIG_0() {
        return add(new ArrayList<String>());
    }

    public static void delete_UIFaceModelCacheVector(long handle) {
        free(handle);
    }

    public static void UIFaceModelCacheVector_add(long self, UIFaceModelCacheVector v, String value) {
        List<String> names = get(self);
        names.add(value);
    }

    public static String UIFaceModelCacheVector_get(long self, UIFaceModelCacheVector v, int index) {
        List<String> names = get(self);
        return names.get(index);
    }

    // Face metadata: the face's index.

    public static long new_UIFaceMetadata__SWIG_0() {
        return add(new int[1]);
    }

    public static long new_UIFaceMetadata__SWIG_1(long other, UIFaceMetadata o) {
        int[] metadata = get(other);
        return add(metadata == null ? new int[1] : metadata.clone());
    }

    public static void delete_UIFaceMetadata(long handle) {
        free(handle);
    }

    // Alignment data: the points as x0, y0, x1, y1, ...

    public static long new_UIFaceAlignmentData__SWIG_0() {
        return add(new float[POINTS * 2]);
    }

    public static long new_UIFaceAlignmentData__SWIG_1(long other, UIFaceAlignmentData o) {
        float[] xy = get(other);
        return add(xy.clone());
    }

    public static void delete_UIFaceAlignmentData(long handle) {
        free(handle);
    }

    private static void scale(long handle, float factor) {
        float[] xy = get(handle);
        for (int i = 0; i < xy.length; i++) {
            xy[i] *= factor;
        }
    }

    public static void UIFaceAlignmentData_scale(long self, UIFaceAlignmentData d, float factor) {
        scale(self, factor);
    }

    /** A brow of the alignment (0 left, 1 right) whose points are copies of its four points. */
    public static long UIFaceAlignmentData_brow(long self, UIFaceAlignmentData d, int side) {
        float[] xy = get(self);
        Brow brow = new Brow();
        for (int i = 0; i < 4; i++) {
            int point = side * 4 + i;
            brow.points[i] = add(new float[]{xy[2 * point], xy[2 * point + 1]});
        }
        return add(brow);
    }

    public static long new_UIMakeupLiveFaceAlignData__SWIG_0() {
        return add(new float[POINTS * 2]);
    }

    public static long new_UIMakeupLiveFaceAlignData__SWIG_1(long other, UIMakeupLiveFaceAlignData o) {
        float[] xy = get(other);
        return add(xy.clone());
    }

    public static void delete_UIMakeupLiveFaceAlignData(long handle) {
        free(handle);
    }

    public static void UIMakeupLiveFaceAlignData_scale(long self, UIMakeupLiveFaceAlignData d, float factor) {
        scale(self, factor);
    }

    private static long browPoint(long brow, int index) {
        Brow b = get(brow);
        return b.points[index];
    }

    public static long UIFaceBrow_left_get(long self, UIFaceBrow b) {
        return browPoint(self, 0);
    }

    public static long UIFaceBrow_top_get(long self, UIFaceBrow b) {
        return browPoint(self, 1);
    }

    public static long UIFaceBrow_right_get(long self, UIFaceBrow b) {
        return browPoint(self, 2);
    }

    public static long UIFaceBrow_bottom_get(long self, UIFaceBrow b) {
        return browPoint(self, 3);
    }

    public static void delete_UIFaceBrow(long handle) {
        Brow brow = get(handle);
        if (brow != null) {
            Arrays.stream(brow.points).forEach(UIVenusJNI::free);
        }
        free(handle);
    }

    // Pose.

    public static long new_UIPose() {
        return add(new Pose());
    }

    public static void delete_UIPose(long handle) {
        free(handle);
    }

    public static float UIPose_getRoll(long self, UIPose p) {
        Pose pose = get(self);
        return pose.roll;
    }

    public static float UIPose_getYaw(long self, UIPose p) {
        Pose pose = get(self);
        return pose.yaw;
    }

    public static float UIPose_getPitch(long self, UIPose p) {
        Pose pose = get(self);
        return pose.pitch;
    }

    // Points: [x, y].

    public static long new_UIFacePoint__SWIG_0() {
        return add(new float[2]);
    }

    public static void delete_UIFacePoint(long handle) {
        free(handle);
    }

    public static float UIFacePoint_x_get(long self, UIFacePoint p) {
        float[] xy = get(self);
        return xy[0];
    }

    public static float UIFacePoint_y_get(long self, UIFacePoint p) {
        float[] xy = get(self);
        return xy[1];
    }

    public static void UIFacePoint_x_set(long self, UIFacePoint p, float value) {
        float[] xy = get(self);
        xy[0] = value;
    }

    public static void UIFacePoint_y_set(long self, UIFacePoint p, float value) {
        float[] xy = get(self);
        xy[1] = value;
    }

    // Model rects (brow: head, top, tail; eye: left, top, right, bottom): copies of the points set.

    private static void setPoint(long rect, int index, long point) {
        float[][] points = get(rect);
        float[] xy = get(point);
        points[index] = xy == null ? null : xy.clone();
    }

    public static long new_UIModelBrowEngineRect__SWIG_0() {
        return add(new float[3][]);
    }

    public static void delete_UIModelBrowEngineRect(long handle) {
        free(handle);
    }

    public static void UIModelBrowEngineRect_head_set(long self, UIModelBrowEngineRect r, long point, UIFacePoint p) {
        setPoint(self, 0, point);
    }

    public static void UIModelBrowEngineRect_top_set(long self, UIModelBrowEngineRect r, long point, UIFacePoint p) {
        setPoint(self, 1, point);
    }

    public static void UIModelBrowEngineRect_tail_set(long self, UIModelBrowEngineRect r, long point, UIFacePoint p) {
        setPoint(self, 2, point);
    }

    public static long new_UIModelEyeRect__SWIG_0() {
        return add(new float[4][]);
    }

    public static void delete_UIModelEyeRect(long handle) {
        free(handle);
    }

    public static void UIModelEyeRect_left_set(long self, UIModelEyeRect r, long point, UIFacePoint p) {
        setPoint(self, 0, point);
    }

    public static void UIModelEyeRect_top_set(long self, UIModelEyeRect r, long point, UIFacePoint p) {
        setPoint(self, 1, point);
    }

    public static void UIModelEyeRect_right_set(long self, UIModelEyeRect r, long point, UIFacePoint p) {
        setPoint(self, 2, point);
    }

    public static void UIModelEyeRect_bottom_set(long self, UIModelEyeRect r, long point, UIFacePoint p) {
        setPoint(self, 3, point);
    }

    // Colour [r, g, b] and shimmer [colour, strength, density, granularity].

    public static long new_UIColor__SWIG_0() {
        return add(new int[3]);
    }

    public static void delete_UIColor(long handle) {
        free(handle);
    }

    private static void channel(long color, int index, int level) {
        int[] rgb = get(color);
        rgb[index] = level;
    }

    public static void UIColor_setRLevel(long self, UIColor c, int level) {
        channel(self, 0, level);
    }

    public static void UIColor_setGLevel(long self, UIColor c, int level) {
        channel(self, 1, level);
    }

    public static void UIColor_setBLevel(long self, UIColor c, int level) {
        channel(self, 2, level);
    }

    public static long new_UIShimmer__SWIG_0(int color, int strength, int density, int granularity) {
        return add(new int[]{color, strength, density, granularity});
    }

    public static void delete_UIShimmer(long handle) {
        free(handle);
    }

    // Int vectors.

    private static List<Integer> intVector(long handle) {
        List<Integer> vector = get(handle);
        return vector == null ? new ArrayList<>() : vector;
    }

    public static long new_UIIntVector__SWIG_0() {
        return add(Collections.synchronizedList(new ArrayList<Integer>()));
    }

    public static long new_UIIntVector__SWIG_1(long size) {
        return add(Collections.synchronizedList(new ArrayList<>(Collections.nCopies((int) size, 0))));
    }

    public static void delete_UIIntVector(long handle) {
        free(handle);
    }

    public static void UIIntVector_add(long handle, UIIntVector self, int value) {
        intVector(handle).add(value);
    }

    public static int UIIntVector_get(long handle, UIIntVector self, int index) {
        return intVector(handle).get(index);
    }

    public static void UIIntVector_set(long handle, UIIntVector self, int index, int value) {
        intVector(handle).set(index, value);
    }

    public static long UIIntVector_size(long handle, UIIntVector self) {
        return intVector(handle).size();
    }
}
