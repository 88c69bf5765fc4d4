/*
 * Rates one image for noise and lighting with a TensorFlow Lite model and folds in its average
 * brightness. loadModel reads the model and keeps the native handle that classify passes to the
 * inference wrapper and release frees. classify stretches a copy of sourceImage to 512x512 only to
 * measure brightness, then runs the model on the original bitmap. getResultCounts turns the two
 * scores plus brightness into five counters.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class VideoClassifier {
    public static final Size MAX_SIZE = new Size(4090, 4090);
    public static final Size INPUT_SIZE = new Size(224, 224);
    public String modelPath = "assets://models/";

    public ByteBuffer modelBuffer;
    public long modelHandle;

    public final Context context;
    public final VideoClassifierInference classifier;
    public Bitmap sourceImage;

    public VideoClassifier(Context context) {
        this.context = context;
        this.classifier = new VideoClassifierInference();
    }

    /**
     * Sets the model path.
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setSourceImage(Bitmap sourceImage) {
        this.sourceImage = sourceImage;
    }

    /**
     * Releases the model and the source image.
     */
    public void release() {
        // Frees whatever handle loadModel stored, then recycles the source image, so the caller's
        // bitmap cannot be drawn afterwards.
        classifier.deallocModel(modelHandle);
        if (sourceImage != null && !sourceImage.isRecycled()) {
            sourceImage.recycle();
            sourceImage = null;
        }
    }

    /**
     * Mean luma from 0 to 1 using Rec. 601 weights on each pixel's red, green and blue bytes,
     * ignoring alpha; an all-red bitmap gives 76 per pixel, so about 0.298.
     */
    public float computeAverageBrightness(Bitmap bitmap) {
        if(bitmap == null) {
            throw new IllegalArgumentException("Bitmap must not be null");
        }

        int pixelNum =  bitmap.getWidth() * bitmap.getHeight();
        long sumBrightness = 0;
        for (int y = 0; y < bitmap.getHeight(); ++y) {
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                int pixel = bitmap.getPixel(x, y);
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                // Each pixel's luma is truncated to an integer before summing; a long holds the
                // sum because 255 per pixel over millions of pixels passes the int range.
                int brightness = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                sumBrightness += brightness;
            }
        }
        return (float) sumBrightness / (255 * pixelNum);
    }
    /**
     * Classify sourceImage.
     */
    public int[] classify() {
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }
        // Brightness is measured on a fixed 512x512 copy, stretched whatever the aspect ratio, so
        // its cost does not depend on the source size.
        Size size = new Size(512, 512);
        Log.i("VideoClassifier", "classify_video: " + size);
        Log.i("VideoClassifier", "classify_video: " + sourceImage.getWidth() + " " + sourceImage.getHeight());

        final Bitmap resizedBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(resizedBitmap);
        canvas.drawColor(Color.argb(255, 0, 0, 0));
        canvas.drawBitmap(sourceImage,
                new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight()),
                new RectF(0, 0, size.getWidth(), size.getHeight()),
                null);

        final float brightness = computeAverageBrightness(resizedBitmap);

        final long startMs = System.currentTimeMillis();
        // The model receives the original sourceImage, not the 512x512 copy.
        final float[][] scores = classifier.runClassifier(modelHandle, sourceImage);
        final long inferenceTimeMs = System.currentTimeMillis() - startMs;
        Log.i("VideoClassifier", "Inference time: " + inferenceTimeMs + "ms");

        return getResultCounts(scores, brightness);
    }

    /**
     * Returns five counters: one of slots 0 and 1 is set, and one of slots 2, 3 and 4. Slot 0
     * means a denoise score of at most 0.5, slot 1 above it. Slot 2 means a lighting score of at
     * most 0.5, or above that with brightness above 0.5. Otherwise brightness above 0.25 gives
     * slot 3 and darker gives slot 4, so lighting 0.8 with brightness 0.3 yields slot 3.
     */
    public final int [] getResultCounts(float [][] outputData, float brightness) {

        float denoiseScore = outputData[0][0];
        float lightingScore = outputData[0][1];

        Log.i("VideoClassifier", "getResult denoise_score: " + denoiseScore);
        Log.i("VideoClassifier", "getResult lighting_score: " + lightingScore);
        Log.i("VideoClassifier", "getResult avg_b: " + brightness);

        int [] resultCounts = new int[5];
        if (denoiseScore <= 0.5) {
            resultCounts[0]++;
        } else {
            resultCounts[1]++;
        }

        if (lightingScore <= 0.5) {
            resultCounts[2]++;
        } else {
            // the lighting score alone is not decisive, so the average brightness decides
            if (brightness > 0.5) {
                resultCounts[2]++;
            } else if (brightness > 0.25) {
                resultCounts[3]++;
            } else {
                resultCounts[4]++;
            }
        }

        Log.i("VideoClassifier", "getResult: " + resultCounts[0] + " " + resultCounts[1] + " " + resultCounts[2] + " " + resultCounts[3] + " " + resultCounts[4]);

        return resultCounts;
    }

    /**
     * Loads the model and initializes the classifier.
     */
    public void loadModel() {
        // Any load failure, including a buffer that is not a MappedByteBuffer, is rethrown as a
        // RuntimeException; modelHandle is set only when both steps succeed.
        try {
            String path = modelPath + "video_cls_512.tflite";
            this.modelBuffer = ModelLoader.loadModel(path);
            modelHandle = classifier.initModel((MappedByteBuffer) modelBuffer);

        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
