/*
 * Stand-in (stubs/) for the GPU image library's filters that treat the faces of the image apart
 * (GlFilter states what drawing does here). It keeps the rotation, orientation and the face
 * rects (fractions of the image) it is handed.
 */
package com.torletro.clgpuimage;

import android.graphics.RectF;

public abstract class FaceAwareFilter extends GlFilter {
    protected Rotation rotation = Rotation.NORMAL;
    protected int orientation;
    protected boolean mirrored;
    protected RectF[] faceRects = new RectF[0];

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public void setOrientation(int orientation, boolean mirrored) {
        this.orientation = orientation;
        this.mirrored = mirrored;
    }

    public void setFaceRects(RectF[] faceRects) {
        this.faceRects = faceRects.clone();
    }
}
