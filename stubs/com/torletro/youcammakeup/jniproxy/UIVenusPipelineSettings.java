/*
 * Stand-in (stubs/) for the face engine's proxy of the settings of one makeup run. Each setter
 * hands its values to the engine under its own name (UIVenusJNI keeps them by handle; its header
 * states how GetMakeupImage uses them). Only the setters the app calls are here.
 */
package com.torletro.youcammakeup.jniproxy;

import app.mode.FaceMode;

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

    public void setTeethWhitener(boolean enabled, int intensity) {
        set("setTeethWhitener", enabled, intensity);
    }

    public void setLipstick(int intensity, boolean mouthOpen, int blendMode, int color, int specular, int glossiness, int glossLevel, UIShimmer shimmer) {
        set("setLipstick", intensity, mouthOpen, blendMode, color, specular, glossiness, glossLevel, shimmer);
    }

    public void setEyelash(int intensity, UIColor color, UIFaceModelCacheVector models, UIModelEyeRect eyeRect, int index) {
        set("setEyelash", intensity, color, models, eyeRect, index);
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
    public void setHeadSize(int intensity) { set("setHeadSize", intensity); }
    public void setWrinkleRemoval(int intensity) { set("setWrinkleRemoval", intensity); }
    public void setFineLineRemoval(int intensity) { set("setFineLineRemoval", intensity); }
    public void setDeepWrinkleRemoval(int intensity) { set("setDeepWrinkleRemoval", intensity); }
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

    // The setters app/makeup/effect/MakeupRenderer calls besides the ones above.
    public void setDarkCircleRemoval(int intensity) { set("setDarkCircleRemoval", intensity); }

    @Override
    protected void finalize() {
        release();
    }
}
