/*
 * Detects person bounding boxes and then per-person body landmarks on one source image, using a
 * native inference handle kept in `modelWrapper`. Call `setModelPath` (optional) and `initModel`
 * first, then `setSourceImage`. Then call `detectBBox`, and pass one of its relative boxes to
 * `detectPose`, which returns a `Landmarks` set in the order of `Landmarks.all`. `destroy` frees
 * the model handle and recycles the source bitmap, so that bitmap belongs to this object once it
 * is set.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.util.SizeF;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import collections.ListFactory;

/**
 * Person bounding box detection and pose estimation on a source image.
 * <p>
 * Detection input: 320 x 320, pose input: 192 x 256.
 */
public class PoseEstimation2 {
    private static final String TAG = "PoseEstimation2";
    /**
     * Fixed model input sizes: `detectBBox` fits the source into a bitmap of the first, and
     * `detectPose` renders its crop into a bitmap of the second.
     */
    private static final Size detectionInputSize = new Size(320, 320);
    private static final Size poseInputSize = new Size(192, 256);

    private final Context context;
    /**
     * File names are appended directly to this prefix in `initModel`, so a replacement path needs
     * its trailing separator.
     */
    private String modelPath = "assets://models/";
    private ByteBuffer detectionModelBuffer, poseModelBuffer;
    public Bitmap sourceImage;
    private final PoseEstimationInference inference = new PoseEstimationInference();
    /**
     * Handle returned by `inference.initModel` and passed to every inference call; it stays 0
     * until `initModel` runs.
     */
    private long modelWrapper;

    public PoseEstimation2(Context context) {
        this.context = context;
    }

    // Align boxes outside image
    private void alignBox(float[][] boxes, Size size) {
        // Each box is [x, y, w, h, ...] in pixels of `size`. Only the first four entries are
        // changed, in place. Example with size 320x240 and box {300, 10, 50, 20}: x stays 300, w
        // is clamped to 320-300=20, and the result is {0.9375, 0.0417, 0.0625, 0.0833}.
        for (float[] box : boxes) {
            box[0] = Math.max(0, Math.min(size.getWidth(), box[0]));
            box[1] = Math.max(0, Math.min(size.getHeight(), box[1]));
            // Width and height are clamped against the space left after the already clamped x and
            // y, so x+w never exceeds the width and y+h never exceeds the height.
            box[2] = Math.max(0, Math.min(size.getWidth() - box[0], box[2]));
            box[3] = Math.max(0, Math.min(size.getHeight() - box[1], box[3]));

            // Convert to relative coordinate.
            box[0] /= size.getWidth();
            box[1] /= size.getHeight();
            box[2] /= size.getWidth();
            box[3] /= size.getHeight();
        }
    }

    public void destroy() {
        // `modelWrapper` is not reset here, so the object should not run inference after
        // `destroy`.
        inference.deallocModel(modelWrapper);
        if (sourceImage != null && !sourceImage.isRecycled()) {
            sourceImage.recycle();
            sourceImage = null;
        }
    }

    /**
     * @return Array of boxes
     * <pre>
     * {
     *   { x, y, w, h, ... },
     *   ...
     * }
     * x, y, w, h are normalized image coordinates.
     * </pre>
     */
    public float[][] detectBBox() {

        // `setSourceImage` must have been called, and `destroy` nulls the image again.
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        // Make new image as detection input.
        Bitmap sourceBitmapPreprocessed = Bitmap.createBitmap(detectionInputSize.getWidth(), detectionInputSize.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap has the detection input size, so the gray fill shows in the bars the scaled
        // source leaves uncovered.
        Canvas canvas = new Canvas(sourceBitmapPreprocessed);
        canvas.drawColor(Color.argb(255, 114, 114, 114));

        Size inputSize = detectionInputSize;
        float scaleX = (float) inputSize.getWidth() / (float) sourceImage.getWidth();
        float scaleY = (float) inputSize.getHeight() / (float) sourceImage.getHeight();
        // Example: a 640x480 source gives scaleX 0.5 and scaleY 0.667, so factor is 0.5 and `size`
        // is 320x240, the image fitted inside 320x320 with its aspect kept.
        float factor = Float.min(scaleX, scaleY);
        // Scaled size.
        Size size = new Size((int) (sourceImage.getWidth() * factor), (int) (sourceImage.getHeight() * factor));

        // The source is drawn scaled to `size` at the origin, so the returned boxes are in pixels
        // of `size`.
        canvas.drawBitmap(sourceImage, null, new Rect(0, 0, size.getWidth(), size.getHeight()), null);

        float[][] boxes = inference.detectBBox(modelWrapper, sourceBitmapPreprocessed);

        // The boxes are clamped to the scaled size and divided by it, which gives the relative
        // coordinates that `detectPose` expects.
        alignBox(boxes, new Size(size.getWidth(), size.getHeight()));

        return boxes;
    }

    /**
     * Mutable point with depth and two scores. The arithmetic helpers return new instances and
     * never modify `this`.
     */
    public static class Landmark {
        public float x, y, z, visibility, inside_confidence;

        public Landmark() {
            this.x = 0.0f;
            this.y = 0.0f;
            this.z = 0.0f;
            this.visibility = 0.0f;
            this.inside_confidence = 0.0f;
        }

        public Landmark(float x, float y, float z, float visibility, float inside_confidence) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.visibility = visibility;
            this.inside_confidence = inside_confidence;
        }

        public Landmark(Landmark rhs) {
            this(rhs.x, rhs.y, rhs.z, rhs.visibility, rhs.inside_confidence);
        }

        /**
         * Landmark mul functions.
         */
        public Landmark mul(float x, float y, float z) {
            // Only x, y and z are scaled; both scores carry over unchanged.
            return new Landmark(this.x * x, this.y * y, this.z * z, this.visibility, this.inside_confidence);
        }

        public Landmark mul(SizeF rhs) {
            // Scales only x and y, for example turning relative coordinates into pixels; z is left
            // as is.
            return new Landmark(x * rhs.getWidth(), y * rhs.getHeight(), z, visibility, inside_confidence);
        }

        public Landmark add(Landmark rhs) {
            return new Landmark(x + rhs.x, y + rhs.y, z + rhs.z, visibility, inside_confidence);
        }

        public Landmark sub(Landmark rhs) {
            return new Landmark(x - rhs.x, y - rhs.y, z - rhs.z, visibility, inside_confidence);
        }

        public Landmark avg(Landmark rhs) {
            // Averages position and visibility, but keeps this landmark's `inside_confidence`
            // rather than averaging it.
            return new Landmark((x + rhs.x) / 2.0f, (y + rhs.y) / 2.0f, (z + rhs.z) / 2.0f, (visibility + rhs.visibility) / 2.0f, inside_confidence);
        }

        public float distance(Landmark rhs) {
            // Planar distance only; z is ignored.
            return (float) Math.sqrt((x - rhs.x) * (x - rhs.x) + (y - rhs.y) * (y - rhs.y));
        }

        public PointF toPointF() {
            return new PointF(x, y);
        }
    }

    /**
     * Seventeen named body points. `all` holds the same objects as the fields, so writing through
     * `all.get(i)` updates the named field.
     */
    public static class Landmarks {
        Landmark nose = new Landmark();
        Landmark eyeL = new Landmark();
        Landmark eyeR = new Landmark();
        Landmark earL = new Landmark();
        Landmark earR = new Landmark();

        Landmark shoulderL = new Landmark();
        Landmark shoulderR = new Landmark();
        Landmark elbowL = new Landmark();
        Landmark elbowR = new Landmark();
        Landmark wristL = new Landmark();
        Landmark wristR = new Landmark();

        Landmark hipL = new Landmark();
        Landmark hipR = new Landmark();

        Landmark kneeL = new Landmark();
        Landmark kneeR = new Landmark();
        Landmark ankleL = new Landmark();
        Landmark ankleR = new Landmark();

        /**
         * This placeholder is always replaced by `makeAll` in both constructors.
         */
        List<Landmark> all = ListFactory.newList();

        public Landmarks() {
            makeAll();
        }

        private void makeAll() {
            // This order defines the landmark index that `detectPose` uses: nose is 0, and ankleR
            // is 16.
            all = ListFactory.listOf(
                    nose, eyeL, eyeR, earL, earR,
                    shoulderL, shoulderR, elbowL, elbowR, wristL, wristR,
                    hipL, hipR,
                    kneeL, kneeR, ankleL, ankleR
            );
        }

        // copy constructor
        public Landmarks(Landmarks rhs) {
            this.nose = new Landmark(rhs.nose);
            this.eyeL = new Landmark(rhs.eyeL);
            this.eyeR = new Landmark(rhs.eyeR);
            this.earL = new Landmark(rhs.earL);
            this.earR = new Landmark(rhs.earR);
            this.shoulderL = new Landmark(rhs.shoulderL);
            this.shoulderR = new Landmark(rhs.shoulderR);
            this.elbowL = new Landmark(rhs.elbowL);
            this.elbowR = new Landmark(rhs.elbowR);
            this.wristL = new Landmark(rhs.wristL);
            this.wristR = new Landmark(rhs.wristR);
            this.hipL = new Landmark(rhs.hipL);
            this.hipR = new Landmark(rhs.hipR);
            this.kneeL = new Landmark(rhs.kneeL);
            this.kneeR = new Landmark(rhs.kneeR);
            this.ankleL = new Landmark(rhs.ankleL);
            this.ankleR = new Landmark(rhs.ankleR);
            // Must run after the copies are assigned. Otherwise `all` would still point at the
            // landmarks created by the field initializers instead of the copies.
            makeAll();
        }

        public LandmarksWrapper getLandmarksWrapper() {
            return new LandmarksWrapper(this);
        }
    }

    /**
     * Public, field-for-field copy of a `Landmarks`. Because the landmarks are copied, changes
     * made through the wrapper do not reach the source set.
     */
    public static class LandmarksWrapper {
        public Landmark nose = new Landmark();
        public Landmark eyeL = new Landmark();
        public Landmark eyeR = new Landmark();
        public Landmark earL = new Landmark();
        public Landmark earR = new Landmark();

        public Landmark shoulderL = new Landmark();
        public Landmark shoulderR = new Landmark();
        public Landmark elbowL = new Landmark();
        public Landmark elbowR = new Landmark();
        public Landmark wristL = new Landmark();
        public Landmark wristR = new Landmark();

        public Landmark hipL = new Landmark();
        public Landmark hipR = new Landmark();

        public Landmark kneeL = new Landmark();
        public Landmark kneeR = new Landmark();
        public Landmark ankleL = new Landmark();
        public Landmark ankleR = new Landmark();

        /**
         * Raw list built by `makeAll`, with the same order as `Landmarks.all`.
         */
        public List all = ListFactory.newList();

        public LandmarksWrapper(Landmarks landmarks) {
            this.nose = new Landmark(landmarks.nose);
            this.eyeL = new Landmark(landmarks.eyeL);
            this.eyeR = new Landmark(landmarks.eyeR);
            this.earL = new Landmark(landmarks.earL);
            this.earR = new Landmark(landmarks.earR);
            this.shoulderL = new Landmark(landmarks.shoulderL);
            this.shoulderR = new Landmark(landmarks.shoulderR);
            this.elbowL = new Landmark(landmarks.elbowL);
            this.elbowR = new Landmark(landmarks.elbowR);
            this.wristL = new Landmark(landmarks.wristL);
            this.wristR = new Landmark(landmarks.wristR);
            this.hipL = new Landmark(landmarks.hipL);
            this.hipR = new Landmark(landmarks.hipR);
            this.kneeL = new Landmark(landmarks.kneeL);
            this.kneeR = new Landmark(landmarks.kneeR);
            this.ankleL = new Landmark(landmarks.ankleL);
            this.ankleR = new Landmark(landmarks.ankleR);
            makeAll();
        }


        public final void makeAll() {
            all = ListFactory.listOf(
                    nose, eyeL, eyeR, earL, earR,
                    shoulderL, shoulderR, elbowL, elbowR, wristL, wristR,
                    hipL, hipR,
                    kneeL, kneeR, ankleL, ankleR
            );
        }
    }

    /**
     * Require source image and detected body bounding box.
     *
     * @param bbox [x, y, w, h, ...] Relative.
     */
    public Landmarks detectPose(float[] bbox) {
        // Needs a source image and a box in the relative [x, y, w, h] form returned by
        // `detectBBox`.
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        Size inputSize = poseInputSize;
        // Prepare input image.
        Bitmap bitmap = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The gray fill shows in the letterbox bars left around the crop.
        canvas.drawColor(Color.argb(255, 128, 128, 128));

        // Build source
        Size sourceSize = new Size((int) (bbox[2] * sourceImage.getWidth()), (int) (bbox[3] * sourceImage.getHeight()));
        float srcAspect = (float) sourceSize.getWidth() / (float) sourceSize.getHeight();
        float dstAspect = (float) inputSize.getWidth() / (float) inputSize.getHeight();
        // The crop is fitted to the input aspect. Example: a 0.5x0.5 box on an 800x600 image is a
        // 400x300 crop with aspect 1.333 against 0.75, so scaleX is 1 and scaleY is 0.5625. That
        // makes `destSize` 192x144.
        float scaleX = srcAspect > dstAspect ? 1.0f : (srcAspect / dstAspect);
        float scaleY = srcAspect > dstAspect ? (dstAspect / srcAspect) : 1.0f;
        // Destination
        Size destSize = new Size((int) (inputSize.getWidth() * scaleX), (int) (inputSize.getHeight() * scaleY));
        // Pixel rectangle of the box within the source. Its size comes from `sourceSize`, which is
        // truncated to whole pixels.
        Rect srcRect = new Rect((int) (bbox[0] * sourceImage.getWidth()), (int) (bbox[1] * sourceImage.getHeight()),
                (int) (bbox[0] * sourceImage.getWidth()) + sourceSize.getWidth(), (int) (bbox[1] * sourceImage.getHeight()) + sourceSize.getHeight());
        // Centers the fitted crop. In the example above it becomes (0, 56, 192, 200), with
        // 56-pixel bars above and below.
        Rect destRect = new Rect((inputSize.getWidth() - destSize.getWidth()) / 2, (inputSize.getHeight() - destSize.getHeight()) / 2,
                (inputSize.getWidth() - destSize.getWidth()) / 2 + destSize.getWidth(), (inputSize.getHeight() - destSize.getHeight()) / 2 + destSize.getHeight());
        canvas.drawBitmap(sourceImage, srcRect, destRect, null);

        // The following `postProcessPose` call receives this array together with the box, the
        // source size and the input size. The loop below then reads the same array, so it sees
        // whatever that call leaves in place.
        float[] landmarks = inference.detectPose(modelWrapper, bitmap);

        // postprocess landmarks
        inference.postProcessPose(new RectF(bbox[0], bbox[1], bbox[0] + bbox[2], bbox[1] + bbox[3]),
                new SizeF(sourceImage.getWidth(), sourceImage.getHeight()), new SizeF(inputSize.getWidth(), inputSize.getHeight()), landmarks);

        Landmarks lmx = new Landmarks();
        // Five floats per landmark: x, y, z, visibility, inside_confidence. Group i/5 fills entry
        // i/5 of `all`, so the array is expected to hold 17 groups.
        for (int i = 0; i < landmarks.length; i += 5) {
            Landmark lm = lmx.all.get(i / 5);
            lm.x = landmarks[i];
            lm.y = landmarks[i + 1];
            lm.z = landmarks[i + 2];
            lm.visibility = landmarks[i + 3];
            lm.inside_confidence = landmarks[i + 4];
        }

        return lmx;
    }

    public void initModel() throws IOException {
        // Both models are read from the configured prefix, which may be an asset prefix or a file
        // path (see `ModelLoader.loadModel`).
        String detectModelPath = modelPath + "rtmdet_260213.tflite";
        String poseModelPath = modelPath + "dwpose_260310.tflite";
        detectionModelBuffer = ModelLoader.loadModel(detectModelPath);
        poseModelBuffer = ModelLoader.loadModel(poseModelPath);
        // The buffers stay referenced in fields for the lifetime of this object, next to the
        // handle built from them.
        modelWrapper = inference.initModel(detectionModelBuffer, poseModelBuffer);
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * Stores the reference without copying; `destroy` later recycles this bitmap.
     */
    public void setSourceImage(Bitmap sourceImage) {
        this.sourceImage = sourceImage;
    }
}
