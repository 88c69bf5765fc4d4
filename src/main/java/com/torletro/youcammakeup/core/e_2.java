/*
 * The older face engine wrapper's entry (obfuscated name): one instance (a()) over the photo
 * engine that VenusPhotoHolder keeps. r loads its internal models, q its emulation models, s
 * waits until they are loaded; the others detect the faces of an image and describe each one.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.CImageBuffer;
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData;
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector;
import com.torletro.youcammakeup.jniproxy.UIFaceRect;
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public static e_2 a() {
        return INSTANCE;
    }

    public void r(boolean aiTracking) {
        VenusPhotoHolder.getInstance().applyInternalPaths(aiTracking);
    }

    public void q() {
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

    /** The face's flag: the engine's one flag for a face box, its open mouth (FaceData.FaceFlags). */
    public boolean b(UIFaceRect rect) {
        return VenusPhotoHolder.getInstance().detectOpenMouth(rect);
    }
}
