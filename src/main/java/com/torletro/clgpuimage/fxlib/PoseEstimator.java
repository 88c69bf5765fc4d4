/*
 * Finds one body pose in a still bitmap and moves the arm landmarks toward the middle of the
 * person's silhouette. detectPose squares and shrinks the input, then runs pose detection to get a
 * tilted body box. It crops that box upright with rotateBitmap and runs the landmark model on the
 * crop. It then maps the returned mask back into resized-image space with cropAndRotate, and
 * refineLandmarks adjusts the shoulder, elbow and wrist points. Sizes, the mask, result flags and
 * model buffers are static, so all instances share them and each constructor resets them.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SizeF;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class PoseEstimator {

    /**
     * Side length of the square bitmap fed to pose detection; the padded input is scaled to
     * 224x224 without filtering.
     */
    public final int inputWidth = 224;
    public final int inputHeight = 224;
    /**
     * Size the upright body crop is scaled to before landmark inference; cropAndRotate likewise
     * assumes the mask arrives at 256x256.
     */
    public final int segmentWidth = 256;
    public final int segmentHeight = 256;

    public String modelPath = "assets://models/";
    /**
     * Starts as 100x100 from the constructor and becomes the working size only when both input
     * dimensions are under 500.
     */
    public static SizeF inputSize;
    /**
     * Working image size chosen by detectPose; landmark coordinates are fractions of it, and the
     * mask built by cropAndRotate has exactly these dimensions.
     */
    public static SizeF resizedSize;
    public static Bitmap inputBitmap = null;
    /**
     * Mask in resized-image coordinates where person pixels are blue and everything else black;
     * refinePoint reads only its blue channel.
     */
    public static Bitmap segmentationBitmap = null;
    public final boolean useNnapi = false;
    public static boolean useGpu;
    public static boolean isMultiPerson;
    public static boolean isFailed;
    public static boolean isLowConfidence;
    public static boolean isUnclear = false;
    public static ByteBuffer poseDetectionBuffer;
    public static ByteBuffer poseLandmarkBuffer;


    /**
     * Indexed by pose landmark number 0 to 32, each slot null until detectPose reaches the
     * landmark step; refineLandmarks and the anchor getters read indices 11 to 16.
     */
    public final Landmark[] landmarks = new Landmark[33];

    public PoseEstimator() {
        // the shared static state is reset on every construction
        inputSize = new SizeF(100, 100);
        resizedSize = new SizeF(100, 100);
        useGpu = true;
        isFailed = false;
        isLowConfidence = false;
        isMultiPerson = false;
    }

    public void setModelPath(String path) {
        this.modelPath = path;
    }

    public void setInputSize(SizeF size) {
        this.inputSize = size;
    }

    public void setInputBitmap(Bitmap bitmap) {
        this.inputBitmap = bitmap;
    }

    /**
     * Cuts a tilted box out of bitmap and returns it upright at width x height on black. (x, y) is
     * the box's top-left corner, since the pivot adds half the box size to it.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float x, float y, float width, float height, float rotation) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        // Rotating by 2π minus rotation, converted to degrees, removes the box's tilt about its
        // own centre; rotation 0 gives 360 degrees, which leaves the image as it is.
        matrix.postRotate((float) ((Math.PI * 2 - rotation) / Math.PI * 180), width / 2 + x, (height / 2 + y));
        // Shifts the box's corner to the origin so the fixed-size output keeps only the box.
        matrix.postTranslate(-x, -y);
        Bitmap outputBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, paint);
        return outputBitmap;
    }

    /**
     * Adds x black columns and y black rows on both sides, keeping the image centred. The first
     * canvas places it at (x, y), growing right and bottom, and the second grows right and bottom
     * again. A 600x800 bitmap with x = 100 and y = 0 becomes 800x800.
     */
    public static Bitmap padBitmap(Bitmap bitmap, int x, int y) {
        Bitmap paddedImage = Bitmap.createBitmap(bitmap.getWidth() + x,
                bitmap.getHeight() + y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paddedImage);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, x, y, null);
        Bitmap paddedImage2 = Bitmap.createBitmap(paddedImage.getWidth() + x,
                paddedImage.getHeight() + y, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(paddedImage2);
        canvas2.drawColor(Color.BLACK);
        canvas2.drawBitmap(paddedImage, 0, 0, null);
        return paddedImage2;
    }

    /**
     * Reverses rotateBitmap for the mask. It stretches the 256x256 mask to the box size, turns it
     * back by rotation and places it at (x, y) on a canvas sized from the static resizedSize.
     * resizedSize must therefore already hold the size detectPose chose.
     */
    public static Bitmap cropAndRotate(Bitmap bitmap, float x, float y, float width, float height, float  rotation) {
        Bitmap croppedBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(croppedBitmap);
        canvas2.drawColor(Color.BLACK);
        // The source rectangle is fixed at 256x256, matching the bitmap segmentationToBitmap
        // creates.
        canvas2.drawBitmap(
                bitmap,
                new Rect(0, 0, 256, 256),
                new RectF(0, 0, (int)width, (int)height),
                null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        // Turns by the same angle rotateBitmap removed, about the box centre, so mask pixels line
        // up with the resized image again.
        matrix.postRotate((float) (rotation / Math.PI * 180), width / 2, height / 2);
        matrix.postTranslate(x, y);
        Bitmap outputBitmap = Bitmap.createBitmap((int)resizedSize.getWidth(), (int)resizedSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(croppedBitmap, matrix , paint);
        return outputBitmap;
    }

    /**
     * Counterclockwise rotation of a vector about the origin by rotation radians; with π/2, (1, 0)
     * becomes about (0, 1).
     */
    public static PointF rotatePoint(PointF point, float rotation) {
        PointF rotatedPoint = new PointF();
        rotatedPoint.x = (float) (point.x * Math.cos(rotation) - point.y * Math.sin(rotation));
        rotatedPoint.y = (float) (point.x * Math.sin(rotation) + point.y * Math.cos(rotation));
        return rotatedPoint;
    }

    public float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    public float landmarkDistance(Landmark p1, Landmark p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Moves landmarks 11 to 16, the shoulders, elbows and wrists, across their limbs toward the
     * centre of the segmented silhouette. Points are turned into resized-image pixels only to
     * measure the four arm segments. The search length passed to refinePoint is half the longest
     * one, so segments of 80, 70, 90 and 60 pixels give 45.
     */
    public void refineLandmarks()
    {
        final PointF rightShoulder = new PointF(landmarks[12].x * resizedSize.getWidth(), landmarks[12].y * resizedSize.getHeight());
        PointF rightElbow = new PointF(landmarks[14].x * resizedSize.getWidth(), landmarks[14].y * resizedSize.getHeight());
        PointF rightWrist = new PointF(landmarks[16].x * resizedSize.getWidth(), landmarks[16].y * resizedSize.getHeight());

        PointF leftShoulder = new PointF(landmarks[11].x * resizedSize.getWidth(), landmarks[11].y * resizedSize.getHeight());
        PointF leftElbow = new PointF(landmarks[13].x * resizedSize.getWidth(), landmarks[13].y * resizedSize.getHeight());
        PointF leftWrist = new PointF(landmarks[15].x * resizedSize.getWidth(), landmarks[15].y * resizedSize.getHeight());

        float rightUpperDistance = distance(rightShoulder, rightElbow);
        float rightLowerDistance = distance(rightElbow, rightWrist);
        float leftUpperDistance = distance(leftShoulder,leftElbow);
        float leftLowerDistance = distance(leftElbow, leftWrist);

        int distance = (int) (Math.max(Math.max(rightUpperDistance, rightLowerDistance), Math.max(leftUpperDistance, leftLowerDistance)) *0.5);

        // Order matters: each landmark object is changed in place, so the elbow and wrist calls
        // that follow use the already moved shoulder or elbow as a limb end.
        landmarks[12] = refinePoint(landmarks[12], distance, landmarks[12], landmarks[14]);
        landmarks[14] = refinePoint(landmarks[14], distance, landmarks[12], landmarks[14]);
        landmarks[16] = refinePoint(landmarks[16], distance, landmarks[14], landmarks[16]);
        landmarks[11] = refinePoint(landmarks[11], distance, landmarks[11], landmarks[13]);
        landmarks[13] = refinePoint(landmarks[13], distance, landmarks[11], landmarks[13]);
        landmarks[15] = refinePoint(landmarks[15],distance, landmarks[13], landmarks[15]);
    }

    /**
     * Returns jointPoint, changed in place and moved to the middle of the silhouette across the
     * limb from head to tail. From the limb's midpoint it scans up to dis pixels each way along
     * the perpendicular, stopping at the first background pixel or the mask edge, and applies
     * those offsets to the joint. With stops at 20 and 10 pixels, direction (1, 0) and a
     * 375-pixel-wide mask, x moves by (20 - 10) / 2 / 375.
     */
    public Landmark refinePoint(Landmark jointPoint, int dis, Landmark head, Landmark tail)
    {
        // Orders the ends so head has the smaller y, which fixes which way the perpendicular
        // points.
        if (head.y > tail.y) {
            Landmark temp = head;
            head = tail;
            tail = temp;
        }

        // midpoint is in normalised coordinates, and scale is the limb length in the same units,
        // used to give the perpendicular unit length.
        PointF midpoint = new PointF((head.x + tail.x) / 2, (head.y + tail.y) / 2);
        PointF vec =  new PointF(tail.x - head.x, tail.y - head.y);
        float scale = landmarkDistance(head, tail);

        // A quarter turn makes vec perpendicular to the limb; after dividing by scale, each step
        // along it covers one pixel.
        vec = rotatePoint(vec, (float) (Math.PI /2));
        vec.x /= scale;
        vec.y /= scale;

        // A midpoint outside the image leaves the joint where the model put it.
        if(midpoint.x < 0 || midpoint.x > 1 || midpoint.y < 0 || midpoint.y > 1)
            return jointPoint;

        PointF left = new PointF(jointPoint.x, jointPoint.y);
        PointF right = new PointF(jointPoint.x, jointPoint.y);
        // Scans along +vec; if the walk leaves the mask before finding background, right stays at
        // the joint and this side adds no offset.
        for (int i = 0; i < dis; i++) {
            //if out of bounding box
            int x = (int) (midpoint.x * resizedSize.getWidth() + vec.x * i);
            int y = (int) (midpoint.y * resizedSize.getHeight() + vec.y * i);

            if(x < 0 || x >= segmentationBitmap.getWidth() || y < 0 || y >= segmentationBitmap.getHeight())
                break;

            // Black pixels have blue 0, so this finds the first non-person pixel; dividing the
            // offset by the mask size converts it back to normalised units.
            if(Color.blue(segmentationBitmap.getPixel((int) (midpoint.x * resizedSize.getWidth() + vec.x * i), (int) (midpoint.y * resizedSize.getHeight() + vec.y * i))) == 0)
            {
                right = new PointF(jointPoint.x + (vec.x * i)/segmentationBitmap.getWidth(), (jointPoint.y + (i *vec.y) / segmentationBitmap.getHeight()));
                break;
            }
            // Still inside the silhouette after dis steps, so the full search length becomes the
            // offset.
            if(i == dis - 1)
            {
                right = new PointF(jointPoint.x + (vec.x * dis)/segmentationBitmap.getWidth(), (jointPoint.y + (dis *vec.y) / segmentationBitmap.getHeight()));
            }
        }

        // The same scan along -vec, giving the opposite boundary in left.
        for (int i = 0; i < dis; i++) {
            //if out of bounding box
            int x = (int) (midpoint.x * resizedSize.getWidth() - vec.x * i);
            int y = (int) (midpoint.y * resizedSize.getHeight() - vec.y * i);

            if(x < 0 || x >= segmentationBitmap.getWidth() || y < 0 || y >= segmentationBitmap.getHeight())
                break;

            if(Color.blue(segmentationBitmap.getPixel((int) (midpoint.x * resizedSize.getWidth() - vec.x * i), (int) (midpoint.y * resizedSize.getHeight() - vec.y * i))) == 0)
            {
                left = new PointF(jointPoint.x - (vec.x * i)/segmentationBitmap.getWidth(), (jointPoint.y - (i *vec.y) / segmentationBitmap.getHeight()));
                break;
            }

            if(i == dis - 1)
            {
                left = new PointF(jointPoint.x - (vec.x * dis)/segmentationBitmap.getWidth(), (jointPoint.y - (dis *vec.y) / segmentationBitmap.getHeight()));
            }
        }

        // Averaging the two boundary points centres the joint between the silhouette's edges along
        // the perpendicular.
        PointF cog = new PointF((left.x+right.x)/2, (left.y+right.y)/2);
        jointPoint.x = cog.x;
        jointPoint.y  = cog.y;

        return jointPoint;
    }

    /**
     * Renders the first row of a model mask, read as 256 rows of 256 values in row-major order:
     * any value above zero becomes blue, zero or below becomes black.
     */
    public static Bitmap segmentationToBitmap(float[][] segmentation)
    {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for(int y = 0; y < 256; y++)
        {
            for(int x = 0; x < 256; x++)
            {
                if(segmentation[0][y*256+x] > 0.0) {
                    bitmap.setPixel(x, y, Color.BLUE);
                }
                else
                    bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /**
     * Reads both models from modelPath and passes them to PoseEstimationUtils.initModel; any
     * failure, including the landmark buffer not being a MappedByteBuffer, is rethrown as a
     * RuntimeException.
     */
    public void loadModels() {
        try {
            poseDetectionBuffer = ModelLoader.loadModel(modelPath + "pose_detection.tflite");
            poseLandmarkBuffer = ModelLoader.loadModel(modelPath + "pose_landmark_full.tflite");
            PoseEstimationUtils.initModel(poseDetectionBuffer, (MappedByteBuffer) poseLandmarkBuffer);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs the whole pipeline on inputBitmap and stores results in landmarks, segmentationBitmap
     * and the static flags. When the detector reports failure it returns right after setting the
     * flags.
     */
    public void detectPose() {
        // Picks the working size: under 500 on both sides uses inputSize, and a portrait image
        // taller than 500 is scaled to height 500, so 600x800 gives 375x500.
        if(inputBitmap.getWidth() < 500 && inputBitmap.getHeight() < 500)
        {
            resizedSize = new SizeF(inputSize.getWidth(), inputSize.getHeight());
        }
        else if (inputBitmap.getHeight() > 500 && inputBitmap.getHeight() > inputBitmap.getWidth())
            resizedSize = new SizeF((float)inputBitmap.getWidth()/(float)(inputBitmap.getHeight())*500, 500);
        else
            resizedSize = new SizeF(500, (float)inputBitmap.getHeight()/(float)(inputBitmap.getWidth())*500);

        // Half the gap between the long and short side; padBitmap adds it on both sides of the
        // short side to square the image.
        int x = 0;
        int y = 0;
        if(resizedSize.getWidth() > resizedSize.getHeight()) {
            x = (inputBitmap.getWidth() - inputBitmap.getHeight()) / 2;
        }
        else {
            y = (inputBitmap.getHeight() - inputBitmap.getWidth()) / 2;
        }

        //padding image and resize image
        Bitmap paddingBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(paddingBitmap);
        canvas1.drawBitmap(inputBitmap,
                new Rect(0, 0, inputBitmap.getWidth()-3, inputBitmap.getHeight()-2),
                new RectF(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()), null);

        Bitmap resizedBitmap = Bitmap.createBitmap((int)resizedSize.getWidth(), (int)resizedSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        canvas.drawBitmap(inputBitmap,
                new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()),
                new RectF(0, 0, (int)resizedSize.getWidth(), (int)resizedSize.getHeight()), null);

        // y goes into padBitmap's x parameter, so it pads horizontally; for 600x800, y = 100 gives
        // 800x800 before the scale to 224x224.
        paddingBitmap = padBitmap(paddingBitmap, y, x);
        paddingBitmap = Bitmap.createScaledBitmap(paddingBitmap, inputWidth, inputHeight, false);
        float[][] poseScores = PoseEstimationUtils.runPoseDetection(paddingBitmap, resizedSize.getWidth(), resizedSize.getHeight(), inputBitmap.getWidth(), inputBitmap.getHeight(), useNnapi, useGpu);

        // Index 9 holds the multi-person flag and index 10 the failure flag, which the other three
        // flags all copy.
        isMultiPerson = (poseScores[0][9] == 1.0f);
        isFailed = poseScores[0][10] == 1.0f;
        isLowConfidence = poseScores[0][10] == 1.0f;
        isUnclear = poseScores[0][10] == 1.0f;

        // A nonzero failure value skips landmarks and mask, so both keep whatever an earlier call
        // left.
        if(poseScores[0][10] != 0.0f)
            return;

        PoseEstimationData data = new PoseEstimationData();
        // Indices 0 to 3 are the body box in resized-image pixels, 4 to 7 the box in
        // original-image pixels, and 8 its angle in radians.
        data.resizedX = poseScores[0][0];
        data.resizedY = poseScores[0][1];
        data.resizedBboxWidth = poseScores[0][2];
        data.resizedBboxHeight = poseScores[0][3];

        data.originX = poseScores[0][4];
        data.originY = poseScores[0][5];
        data.bboxWidth = poseScores[0][6];
        data.bboxHeight = poseScores[0][7];

        data.angle = poseScores[0][8];
        data.isMultiPerson = poseScores[0][9];
        data.isFailed = poseScores[0][10];

        // The landmark model sees this upright crop of the body box, scaled to 256x256.
        Bitmap segmentBitmap = rotateBitmap(resizedBitmap, data.resizedX,data.resizedY,data.resizedBboxWidth, data.resizedBboxHeight, data.angle);
        final float[][] segmentationScores = PoseEstimationUtils.getLandmarks(
                Bitmap.createScaledBitmap(segmentBitmap, segmentWidth, segmentHeight, false), resizedSize.getWidth(), resizedSize.getHeight(), inputBitmap.getWidth(), inputBitmap.getHeight(), data, useNnapi, useGpu);

        // Each landmark takes five consecutive floats: x, y, z, visibility, presence.
        for(int i = 0; i < 33; ++i)
        {
            landmarks[i] = new Landmark();
            landmarks[i].x = segmentationScores[0][i*5];
            landmarks[i].y = segmentationScores[0][i*5+1];
            landmarks[i].z = segmentationScores[0][i*5+2];
            landmarks[i].visibility = segmentationScores[0][i*5+3];
            landmarks[i].presence = segmentationScores[0][i*5+4];
        }
        // The mask comes back in crop space, so it is rendered and then turned back into
        // resized-image coordinates, where refinePoint expects it.
        float[][] segmentationResult = PoseEstimationUtils.getSegmentation();
        segmentationBitmap = segmentationToBitmap(segmentationResult);
        segmentationBitmap = cropAndRotate(segmentationBitmap, poseScores[0][0], poseScores[0][1], poseScores[0][2], poseScores[0][3], poseScores[0][8]);

        //refine
        refineLandmarks();
    }

    /**
     * Point 30% of the way from landmark 12 to landmark 14, so x values 0.4 and 0.6 give 0.46; the
     * other anchors do the same for y, or for 11 toward 13.
     */
    public float getLowerAnchorX()
    {
        return (float) (landmarks[12].x + ((landmarks[14].x - landmarks[12].x) * 0.3));
    }

    public float getLowerAnchorY()
    {
        return (float) (landmarks[12].y + ((landmarks[14].y - landmarks[12].y) * 0.3));
    }

    public float getUpperAnchorX()
    {
        return (float) (landmarks[11].x + ((landmarks[13].x - landmarks[11].x) * 0.3));
    }

    public float getUpperAnchorY()
    {
        return (float) (landmarks[11].y + ((landmarks[13].y - landmarks[11].y) * 0.3));
    }

}
