/*
 * The body box that pose detection found, handed to PoseEstimationUtils.getLandmarks: in
 * resized-image pixels (resizedX, resizedY, resizedBboxWidth, resizedBboxHeight), in original-image
 * pixels (originX, originY, bboxWidth, bboxHeight), its angle in radians, and the detector's
 * multi-person and failure flags (1 or 0).
 */
package com.torletro.clgpuimage.fxlib;

public class PoseEstimationData {
    public float resizedX;
    public float resizedY;
    public float resizedBboxWidth;
    public float resizedBboxHeight;
    public float originX;
    public float originY;
    public float bboxWidth;
    public float bboxHeight;
    public float angle;
    public float isMultiPerson;
    public float isFailed;
}
