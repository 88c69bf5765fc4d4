/*
 * Classifies a source image as under-exposed, over-exposed, both or neither with a single native
 * model. Call `initModel` first, then `setSourceImage`, then `classify`. `classify` stretches the
 * image to 1024x1024, runs `inference.runClassifier` on the model handle, and turns the two scores
 * into flags with a 0.5 threshold. `release` frees the handle and recycles the source bitmap, so
 * the bitmap belongs to this object once it is set.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;

public class LightingClassifier {

    public ByteBuffer modelBuffer;
    public String modelPath = "assets://models/";
    public Bitmap sourceImage;
    public long modelWrapper;
    public final LightingClassifierInference inference = new LightingClassifierInference();

    /**
     * Non-static inner class, so instances need an enclosing `LightingClassifier`. The flags and
     * scores are independent, and both flags can be true at once.
     */
    public class LightingResult {
        public boolean underExposed;
        public boolean overExposed;

        public float underScore;
        public float overScore;

        public LightingResult(boolean underExposed, boolean overExposed, float underScore, float overScore) {
            this.underExposed = underExposed;
            this.overExposed = overExposed;
            this.underScore = underScore;
            this.overScore = overScore;
        }

        public boolean isNormal() {
            // True only when neither threshold was exceeded.
            return !underExposed && !overExposed;
        }
    }

    public LightingResult classify() {
        if (sourceImage == null) {
            throw new AssertionError("sourceImage must not be null");
        }

        Size newSize = new Size(1024, 1024);
        Log.i("LightingClassifier", "classify_lighting newSize: " + newSize);
        Log.i("LightingClassifier", "classify_lighting: original size: " + sourceImage.getWidth() + "x" + sourceImage.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(newSize.getWidth(), newSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(255, 0, 0, 0));
        // The whole source is stretched to fill 1024x1024 without keeping its aspect. The black
        // fill therefore shows only through transparent source pixels.
        canvas.drawBitmap(sourceImage, new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight()), new RectF(0, 0, newSize.getWidth(), newSize.getHeight()), null);

        long startTime = System.currentTimeMillis();
        float[][] result = inference.runClassifier(modelWrapper, bitmap);
        long endTime = System.currentTimeMillis();
        Log.i("LightingClassifier", "Inference time: " + (endTime - startTime) + "ms");

        // Row 0 of the result holds the under score in column 0 and the over score in column 1.
        float underScore = result[0][0];
        float overScore = result[0][1];

        // The comparison is strict, so a score of exactly 0.5 does not set the flag.
        boolean isUnder = underScore > 0.5f;
        boolean isOver = overScore > 0.5f;

        Log.i("LightingClassifier", "underScore: " + underScore + ", overScore: " + overScore);

        return new LightingResult(isUnder, isOver, underScore, overScore);
    }

    public void release() {
        // `modelWrapper` keeps its old value after this, so `classify` should not be called again.
        inference.deallocModel(modelWrapper);
        if (sourceImage != null && !sourceImage.isRecycled()) {
            sourceImage.recycle();
            sourceImage = null;
        }
    }

    public void initModel() {
        // Any failure, including the `IOException` from loading, is rethrown unchecked with the
        // original as its cause.
        try {
            // Appended directly to `modelPath`, so a custom path needs its trailing separator.
            String classiferModelPath = modelPath + "lighting_cls_v7.2.1r8_1024.tflite";
            modelBuffer = ModelLoader.loadModel(classiferModelPath);
            modelWrapper = inference.initModel(modelBuffer);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setSourceImage(Bitmap sourceImage) {
        // Stores the reference without copying; `release` later recycles this bitmap.
        this.sourceImage = sourceImage;
    }
}
