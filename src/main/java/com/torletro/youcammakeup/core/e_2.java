/*
 * The older face engine wrapper's entry (obfuscated name): one instance (a()) over the photo
 * engine that VenusPhotoHolder keeps. r loads its internal and emulation models, s waits until
 * they are loaded; the others detect the faces of an image and describe each one.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.CImageBuffer;
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData;
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector;
import com.torletro.youcammakeup.jniproxy.UIFaceRect;
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector;
import com.torletro.youcammakeup.jniproxy.UIPose;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();
    /** A face turned less than this many degrees each way (yaw and pitch) looks straight ahead. */
    private static final float FRONTAL_DEGREES = 15f;

    public static e_2 a() {
        return INSTANCE;
    }

    public void r(boolean aiTracking) {
        VenusPhotoHolder.getInstance().applyInternalPaths(aiTracking);
        VenusPhotoHolder.getInstance().applyEmulationPaths();
    }

    public void s() {
        VenusPhotoHolder.getInstance().waitModelLoaded();
    }

    /** The number of faces found in the image. */
    public int a(CImageBuffer image) {
        return VenusPhotoHolder.getInstance().analyzeImage(image);
    }

    public int e(int count, UIFaceRectVector rects) {
        return VenusPhotoHolder.getInstance().getFaceInfos(count, rects);
    }

    public int f(int count, UIFaceMetadataVector metadata) {
        return VenusPhotoHolder.getInstance().getFaceMetadata(count, metadata);
    }

    public int d(UIFaceRect rect, UIFaceAlignmentData alignment) {
        return VenusPhotoHolder.getInstance().getFaceAlignmentData(rect, alignment);
    }

    /** Whether the face in the rect looks straight ahead, by its pose. */
    public boolean b(UIFaceRect rect) {
        UIPose pose = new UIPose();
        VenusPhotoHolder.getInstance().getFacePose(rect, pose);
        return Math.abs(pose.getYaw()) < FRONTAL_DEGREES && Math.abs(pose.getPitch()) < FRONTAL_DEGREES;
    }
}
