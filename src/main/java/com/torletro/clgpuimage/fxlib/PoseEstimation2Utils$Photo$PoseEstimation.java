/*
 * Derives an ellipse around the torso from a landmark set: its center, its semi-axes and its
 * rotation in degrees. Everything is computed once in the constructor from the shoulder and hip
 * midpoints. The landmarks are copied, so later changes to the caller's set do not affect
 * `getShoulderWidth`.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.PointF;

public class PoseEstimation2Utils$Photo$PoseEstimation {
    final PoseEstimation2.Landmarks landmarks;
    public PointF bodyCenter;
    public PointF radius; // semi-axis a & b
    public float angle; // in degree, in [0, 360), pos rotate counterclockwise from +y axis.


    public PoseEstimation2Utils$Photo$PoseEstimation(PoseEstimation2.Landmarks landmarks) {
        this.landmarks = new PoseEstimation2.Landmarks(landmarks);
        // Midpoint of the two shoulders; `hip` on the next line is the midpoint of the two hips.
        PoseEstimation2.Landmark shoulders = landmarks.shoulderL.avg(landmarks.shoulderR);
        PoseEstimation2.Landmark hip = landmarks.hipL.avg(landmarks.hipR);

        // A quarter of the shoulder-to-hip vector.
        PointF shoulderToHip = new PointF((hip.x - shoulders.x) / 4.0f, (hip.y - shoulders.y) / 4.0f);

        // ellipse center
        bodyCenter = new PointF(hip.x - shoulderToHip.x, hip.y - shoulderToHip.y);

        // calculate body yaw base on depth delta

        float shoulderZDelta = Math.abs(landmarks.shoulderL.z - landmarks.shoulderR.z);
        float hipZDelta = Math.abs(landmarks.hipL.z - landmarks.hipR.z);

        float a = getShoulderWidth() / 2.0f;
        float b = shoulders.distance(hip) / 2.0f;

        // If either side pair differs in depth by more than 0.04, the horizontal radius is fixed
        // at 0.13. Otherwise it equals the full shoulder width, since a is half of that width.
        if (shoulderZDelta > 0.04 || hipZDelta > 0.04) {
            radius = new PointF(0.13f, b);
        } else {
            radius = new PointF(a * 2.0f, b);
        }

        // Measures the angle of the shoulder-to-hip direction relative to +y and wraps it into [0,
        // 2π). Example: hips straight below the shoulders gives atan2(dy>0, 0) = π/2, minus π/2,
        // which is 0°.
        float newAngle = (float) (Math.atan2(shoulderToHip.y, shoulderToHip.x) - Math.atan2(1.0, 0.0));
        if (newAngle < 0) newAngle += (float) (Math.PI * 2.0);
        angle = (float) (newAngle / Math.PI * 180.f);
    }

    public float getShoulderWidth() {
        return landmarks.shoulderL.distance(landmarks.shoulderR);
    }
}
