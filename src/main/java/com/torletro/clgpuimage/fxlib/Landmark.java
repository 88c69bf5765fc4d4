/*
 * One body landmark from the pose landmark model, as PoseEstimator reads it: x and y are fractions
 * of the working image, z its depth, visibility and presence the model's scores.
 */
package com.torletro.clgpuimage.fxlib;

public class Landmark {
    public float x;
    public float y;
    public float z;
    public float visibility;
    public float presence;
}
