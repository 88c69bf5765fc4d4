/*
 * Stand-in (stubs/) for the face engine's proxy of the settings of one makeup run. Each setter
 * hands its values to the engine under its own name (UIVenusJNI keeps them by handle; its header
 * states how GetMakeupImage uses them). Only the setters the app calls are here.
 */
package com.torletro.youcammakeup.jniproxy;

import app.mode.FaceMode;

/**
 * Holds one native settings handle, created in the constructor through UIVenusJNI. Every setter
 * goes through the private set, which passes that handle, a key string and the arguments, boxed
 * into a varargs array, to UIVenusPipelineSettings_set. The key is mostly the method's own name,
 * but setFaceInfo, setMouthOpen and setMakeupCacheMode use shorter keys, and setLipstick and
 * setEyelash call q0 and I, so their values arrive under "q0" and "I". release frees the handle
 * only while it is nonzero and then zeroes it, and finalize calls release, so any later release
 * does nothing; getHandle reads 0 for a null settings object. A setter called after release still
 * passes the zeroed handle to the JNI call.
 */
public class UIVenusPipelineSettings {
    private transient long handle;

    public UIVenusPipelineSettings() {
        this.handle = UIVenusJNI.new_UIVenusPipelineSettings();
    }

    protected static long getHandle(UIVenusPipelineSettings settings) {
        return settings == null ? 0L : settings.handle;
    }

    public synchronized void release() {
        if (handle != 0L) {
            UIVenusJNI.delete_UIVenusPipelineSettings(handle);
            handle = 0L;
        }
    }

    private void set(String name, Object... values) {
        UIVenusJNI.UIVenusPipelineSettings_set(handle, name, values);
    }

    public void setFaceInfo(UIFaceRect rect, UIFaceAlignmentData alignment, UIMakeupLiveFaceAlignData liveAlignment, UIFaceMetadata metadata) {
        set("faceInfo", rect, alignment, liveAlignment, metadata);
    }

    public void setMouthOpen(boolean open) {
        set("mouthOpen", open);
    }

    public void setMakeupCacheMode(int mode) {
        set("makeupCacheMode", mode);
    }

    public void setBlemishRemoval(boolean enabled) {
        set("setBlemishRemoval", enabled);
    }

    // One intensity each.
    public void setFaceWidth(int intensity) { set("setFaceWidth", intensity); }
    public void setFaceliftEyes(int intensity) { set("setFaceliftEyes", intensity); }
    public void setChinReshape(int intensity) { set("setChinReshape", intensity); }
    public void setFaceliftCheek(int intensity) { set("setFaceliftCheek", intensity); }
    public void setFaceliftMouth(int intensity) { set("setFaceliftMouth", intensity); }
    public void setFaceliftShape(int intensity) { set("setFaceliftShape", intensity); }
    public void setFaceTemple(int intensity) { set("setFaceTemple", intensity); }
    public void setChinReshapeRight(int intensity) { set("setChinReshapeRight", intensity); }
    public void setFaceliftForehead(int intensity) { set("setFaceliftForehead", intensity); }
    public void setDarkCircle(int intensity) { set("setDarkCircle", intensity); }
    public void setFaceTempleRight(int intensity) { set("setFaceTempleRight", intensity); }
    public void setNoseEnhance(int intensity) { set("setNoseEnhance", intensity); }
    public void setEyeUnderRight(int intensity) { set("setEyeUnderRight", intensity); }
    public void setEyeTailLeft(int intensity) { set("setEyeTailLeft", intensity); }
    public void setSkinSmoother(int intensity) { set("setSkinSmoother", intensity); }
    public void setChinLength(int intensity) { set("setChinLength", intensity); }
    public void setAppleCheek(int intensity) { set("setAppleCheek", intensity); }
    public void setLipPlumper(int intensity) { set("setLipPlumper", intensity); }
    public void setLipHeightLower(int intensity) { set("setLipHeightLower", intensity); }
    public void setLipHeightUpper(int intensity) { set("setLipHeightUpper", intensity); }
    public void setWrinkleEye(int intensity) { set("setWrinkleEye", intensity); }
    public void setEyeInner(int intensity) { set("setEyeInner", intensity); }
    public void setEyeOuter(int intensity) { set("setEyeOuter", intensity); }
    public void setEyeSlant(int intensity) { set("setEyeSlant", intensity); }
    public void setEyeUnder(int intensity) { set("setEyeUnder", intensity); }
    public void setEyeWidth(int intensity) { set("setEyeWidth", intensity); }
    public void setEyeOuterLeft(int intensity) { set("setEyeOuterLeft", intensity); }
    public void setEyeSize(int intensity) { set("setEyeSize", intensity); }
    public void setEyeTail(int intensity) { set("setEyeTail", intensity); }
    public void setEyeBagRemoval(int intensity) { set("setEyeBagRemoval", intensity); }
    public void setFaceReshapeLeft(int intensity) { set("setFaceReshapeLeft", intensity); }
    public void setFaceJaw(int intensity) { set("setFaceJaw", intensity); }
    public void setRedEye(int intensity) { set("setRedEye", intensity); }
    public void setEyeDistance(int intensity) { set("setEyeDistance", intensity); }
    public void setLipHeight(int intensity) { set("setLipHeight", intensity); }
    public void setFaceTempleLeft(int intensity) { set("setFaceTempleLeft", intensity); }
    public void setEyePosition(int intensity) { set("setEyePosition", intensity); }
    public void setEyeSizeLeft(int intensity) { set("setEyeSizeLeft", intensity); }
    public void setEyeHeight(int intensity) { set("setEyeHeight", intensity); }
    public void setEyePositionRight(int intensity) { set("setEyePositionRight", intensity); }
    public void setEyeUnderLeft(int intensity) { set("setEyeUnderLeft", intensity); }
    public void setPores(int intensity) { set("setPores", intensity); }
    public void setSmile(int intensity) { set("setSmile", intensity); }
    public void setUnevenSkinTone(int intensity) { set("setUnevenSkinTone", intensity); }
    public void setLipPeak(int intensity) { set("setLipPeak", intensity); }
    public void setLipSize(int intensity) { set("setLipSize", intensity); }
    public void setFaceShorten(int intensity) { set("setFaceShorten", intensity); }
    public void setFaceLessen(int intensity) { set("setFaceLessen", intensity); }
    public void setFaceMiddle(int intensity) { set("setFaceMiddle", intensity); }
    public void setForehead(int intensity) { set("setForehead", intensity); }
    public void setFaceLessenRight(int intensity) { set("setFaceLessenRight", intensity); }
    public void setFaceReshape(int intensity) { set("setFaceReshape", intensity); }
    public void setEyeInnerRight(int intensity) { set("setEyeInnerRight", intensity); }
    public void setEyeInnerLeft(int intensity) { set("setEyeInnerLeft", intensity); }
    public void setNoseWidth(int intensity) { set("setNoseWidth", intensity); }
    public void setFaceLessenLeft(int intensity) { set("setFaceLessenLeft", intensity); }
    public void setEyeTailRight(int intensity) { set("setEyeTailRight", intensity); }
    public void setRednessRemoval(int intensity) { set("setRednessRemoval", intensity); }
    public void setNoseBridge(int intensity) { set("setNoseBridge", intensity); }
    public void setLipWidth(int intensity) { set("setLipWidth", intensity); }
    public void setNoseLength(int intensity) { set("setNoseLength", intensity); }
    public void setChinReshapeLeft(int intensity) { set("setChinReshapeLeft", intensity); }
    public void setEyeOuterRight(int intensity) { set("setEyeOuterRight", intensity); }
    public void setEyePositionLeft(int intensity) { set("setEyePositionLeft", intensity); }
    public void setEyeSparkle(int intensity) { set("setEyeSparkle", intensity); }
    public void setNoseRoot(int intensity) { set("setNoseRoot", intensity); }
    public void setNoseSize(int intensity) { set("setNoseSize", intensity); }
    public void setNoseWing(int intensity) { set("setNoseWing", intensity); }
    public void setEyeSizeRight(int intensity) { set("setEyeSizeRight", intensity); }
    public void setWrinkleForehead(int intensity) { set("setWrinkleForehead", intensity); }
    public void setShineRemoval(int intensity) { set("setShineRemoval", intensity); }
    public void setFaceCheekBone(int intensity) { set("setFaceCheekBone", intensity); }
    public void setWrinkleNasolabial(int intensity) { set("setWrinkleNasolabial", intensity); }
    public void setNoseTip(int intensity) { set("setNoseTip", intensity); }
    public void setFaceReshapeRight(int intensity) { set("setFaceReshapeRight", intensity); }

    // The setters that the other app/reshape profiles call, under the names they call.
    public void setBlushIntensity(int intensity) { set("setBlushIntensity", intensity); }
    public void setContourIntensity(int intensity) { set("setContourIntensity", intensity); }
    public void setEyeIntensity(int intensity) { set("setEyeIntensity", intensity); }
    public void setLipIntensity(int intensity) { set("setLipIntensity", intensity); }
    public void setShadowIntensity(int intensity) { set("setShadowIntensity", intensity); }
    public void setSmoothingIntensity(int intensity) { set("setSmoothingIntensity", intensity); }
    public void a(int intensity) { set("a", intensity); }
    public void a0(int intensity) { set("a0", intensity); }
    public void A(int intensity) { set("A", intensity); }
    public void B(int intensity) { set("B", intensity); }
    public void b(int intensity) { set("b", intensity); }
    public void b0(int intensity) { set("b0", intensity); }
    public void C(int intensity) { set("C", intensity); }
    public void C0(int intensity) { set("C0", intensity); }
    public void c0(int intensity) { set("c0", intensity); }
    public void D(int intensity) { set("D", intensity); }
    public void D0(int intensity) { set("D0", intensity); }
    public void d0(int intensity) { set("d0", intensity); }
    public void E(int intensity) { set("E", intensity); }
    public void E0(int intensity) { set("E0", intensity); }
    public void e(int intensity) { set("e", intensity); }
    public void e0(int intensity) { set("e0", intensity); }
    public void F(int intensity) { set("F", intensity); }
    public void F0(int intensity) { set("F0", intensity); }
    public void G(int intensity) { set("G", intensity); }
    public void g0(int intensity) { set("g0", intensity); }
    public void h0(int intensity) { set("h0", intensity); }
    public void i0(int intensity) { set("i0", intensity); }
    public void j0(int intensity) { set("j0", intensity); }
    public void K(int intensity) { set("K", intensity); }
    public void k(int intensity) { set("k", intensity); }
    public void k0(int intensity) { set("k0", intensity); }
    public void L(int intensity) { set("L", intensity); }
    public void l(int intensity) { set("l", intensity); }
    public void l0(int intensity) { set("l0", intensity); }
    public void M(int intensity) { set("M", intensity); }
    public void m(int intensity) { set("m", intensity); }
    public void m0(int intensity) { set("m0", intensity); }
    public void N(int intensity) { set("N", intensity); }
    public void n(int intensity) { set("n", intensity); }
    public void n0(int intensity) { set("n0", intensity); }
    public void o(int intensity) { set("o", intensity); }
    public void o0(int intensity) { set("o0", intensity); }
    public void P(int intensity) { set("P", intensity); }
    public void p(int intensity) { set("p", intensity); }
    public void p0(int intensity) { set("p0", intensity); }
    public void q(int intensity) { set("q", intensity); }
    public void r(int intensity) { set("r", intensity); }
    public void r0(int intensity) { set("r0", intensity); }
    public void s(int intensity) { set("s", intensity); }
    public void t(int intensity) { set("t", intensity); }
    public void t0(int intensity) { set("t0", intensity); }
    public void u(int intensity) { set("u", intensity); }
    public void u0(int intensity) { set("u0", intensity); }
    public void v(int intensity) { set("v", intensity); }
    public void v0(int intensity) { set("v0", intensity); }
    public void w(int intensity) { set("w", intensity); }
    public void w0(int intensity) { set("w0", intensity); }
    public void x(int intensity) { set("x", intensity); }
    public void x0(int intensity) { set("x0", intensity); }
    public void Y(int intensity) { set("Y", intensity); }
    public void y(int intensity) { set("y", intensity); }
    public void z(int intensity) { set("z", intensity); }
    public void Z(int intensity) { set("Z", intensity); }
    public void s0(boolean enabled) { set("s0", enabled); }
    public void setToneEnabled(boolean enabled) { set("setToneEnabled", enabled); }
    public void y0(boolean enabled, int intensity) { set("y0", enabled, intensity); }

    public void q0(int intensity, boolean mouthOpen, int blendMode, int color, int specular, int glossiness, int glossLevel, UIShimmer shimmer) {
        set("q0", intensity, mouthOpen, blendMode, color, specular, glossiness, glossLevel, shimmer);
    }

    public void I(int intensity, UIColor color, UIFaceModelCacheVector models, UIModelEyeRect eyeRect, int index) {
        set("I", intensity, color, models, eyeRect, index);
    }

    public void H(int intensity, int hiddenIntensity, UIColor color, UIFaceModelCacheVector models,
            UIModelBrowEngineRect rect1, UIModelBrowEngineRect rect2, UIModelBrowEngineRect rect3, UIModelBrowEngineRect rect4,
            UIModelBrowEngineRect rect5, FaceMode mode, int index, int faceWidth, int faceHeight, int positionX,
            int positionY, int thickness, int curvature, int definition, int oversize, int headLocation, int tailLocation,
            boolean goldenRatio, boolean matchOriginalThickness, boolean is3DMode) {
        set("H", intensity, hiddenIntensity, color, models, rect1, rect2, rect3, rect4, rect5, mode, index, faceWidth,
                faceHeight, positionX, positionY, thickness, curvature, definition, oversize, headLocation, tailLocation,
                goldenRatio, matchOriginalThickness, is3DMode);
    }

    // The setters app/makeup/effect/MakeupRenderer calls besides the ones above, under the names it calls.
    public void setDarkCircleRemoval(int intensity) { set("setDarkCircleRemoval", intensity); }
    public void setHeadSize(int intensity) { set("setHeadSize", intensity); }
    public void setWrinkleRemoval(int intensity) { set("setWrinkleRemoval", intensity); }
    public void setFineLineRemoval(int intensity) { set("setFineLineRemoval", intensity); }
    public void setDeepWrinkleRemoval(int intensity) { set("setDeepWrinkleRemoval", intensity); }
    public void setTeethWhitener(boolean enabled, int intensity) { set("setTeethWhitener", enabled, intensity); }

    // The older SDK's names of q0 and I.
    public void setLipstick(int intensity, boolean mouthOpen, int blendMode, int color, int specular, int glossiness, int glossLevel, UIShimmer shimmer) {
        q0(intensity, mouthOpen, blendMode, color, specular, glossiness, glossLevel, shimmer);
    }

    public void setEyelash(int intensity, UIColor color, UIFaceModelCacheVector models, UIModelEyeRect eyeRect, int index) {
        I(intensity, color, models, eyeRect, index);
    }

    public void setEyebrow(int intensity, int hiddenIntensity, UIColor color, UIFaceModelCacheVector models,
            UIModelBrowEngineRect rect1, UIModelBrowEngineRect rect2, UIModelBrowEngineRect rect3, UIModelBrowEngineRect rect4,
            UIModelBrowEngineRect rect5, FaceMode mode, int index, UIFaceBrow leftBrow, UIFaceBrow rightBrow, int positionX,
            int positionY, int thickness, int curvature, int definition, int oversize, int headLocation, int tailLocation,
            boolean goldenRatio, boolean matchOriginalThickness, boolean is3DMode) {
        set("setEyebrow", intensity, hiddenIntensity, color, models, rect1, rect2, rect3, rect4, rect5, mode, index, leftBrow,
                rightBrow, positionX, positionY, thickness, curvature, definition, oversize, headLocation, tailLocation, goldenRatio,
                matchOriginalThickness, is3DMode);
    }

    @Override
    protected void finalize() {
        release();
    }
}
