/*
 * The older face engine wrapper's entry: one instance (getInstance()) over the photo engine that
 * VenusPhotoHolder keeps. applyInternalPaths loads its internal models, applyEmulationPaths its
 * emulation models, waitModelLoaded waits until they are loaded; the others detect the faces of an
 * image and describe each one.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.CImageBuffer;
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData;
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector;
import com.torletro.youcammakeup.jniproxy.UIFaceRect;
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector;

public final class VenusEngine {
    private static final VenusEngine INSTANCE = new VenusEngine();

    public static VenusEngine getInstance() {
        return INSTANCE;
    }

    public void applyInternalPaths(boolean aiTracking) {
        VenusPhotoHolder.getInstance().applyInternalPaths(aiTracking);
    }

    public void applyEmulationPaths() {
        VenusPhotoHolder.getInstance().applyEmulationPaths();
    }

    public void waitModelLoaded() {
        VenusPhotoHolder.getInstance().waitModelLoaded();
    }

    /** The number of faces found in the image. */
    public int analyzeImage(CImageBuffer image) {
        return VenusPhotoHolder.getInstance().analyzeImage(image);
    }

    public int getFaceInfos(int count, UIFaceRectVector rects) {
        return VenusPhotoHolder.getInstance().getFaceInfos(count, rects);
    }

    public int getFaceMetadata(int count, UIFaceMetadataVector metadata) {
        return VenusPhotoHolder.getInstance().getFaceMetadata(count, metadata);
    }

    public int getFaceAlignmentData(UIFaceRect rect, UIFaceAlignmentData alignment) {
        return VenusPhotoHolder.getInstance().getFaceAlignmentData(rect, alignment);
    }

    /** The face's flag: the engine's one flag for a face box, its open mouth (FaceData.FaceFlags). */
    public boolean detectOpenMouth(UIFaceRect rect) {
        return VenusPhotoHolder.getInstance().detectOpenMouth(rect);
    }
}
