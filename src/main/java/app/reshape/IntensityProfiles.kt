/*
 * The profiles of ProfileFactory that hold one intensity: each writes it into its own setting of
 * the pipeline settings, as the older app/makeup/effect/MakeupRenderer did for the keys it knew
 * (BlemishProfile, like its ToggleProfile there, hands on its enabled flag instead).
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

/** Writes the intensity read by ReshapeProfileBase through setting; context and face are unused. */
abstract class IntensityProfile(
    mode: MakeupMode,
    map: Map<String, Any?>,
    private val setting: UIVenusPipelineSettings.(Int) -> Unit,
) : ReshapeProfileBase(mode, map) {
    /**
     * Each subclass fixes setting at construction with a member reference, so this one apply
     * serves all of them and only the setter it reaches differs.
     */
    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        // setting has UIVenusPipelineSettings as its receiver, so for NoseEnhanceProfile an
        // intensity of 40 becomes venusPipelineSetting.setNoseEnhance(40), passed on unchanged,
        // unlike HeadSizeProfile, which negates it before Z.
        venusPipelineSetting.setting(intensity)
    }
}

/**
 * This class extends BaseProfile directly, not IntensityProfile, so no intensity goes through
 * ReshapeProfileBase here and apply hands on only the inherited isEnabled flag.
 */
class BlemishProfile(mode: MakeupMode, map: Map<String, Any?>) : BaseProfile(mode, map) {
    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        // Blemish removal is only switched on or off: any intensity entry in the map has no effect
        // on this call.
        venusPipelineSetting.setBlemishRemoval(isEnabled)
    }
}

/**
 * A new profile of this kind needs only a line like this one, and the reference must be a
 * UIVenusPipelineSettings member that takes one Int, or the constructor call does not compile.
 */
class NoseEnhanceProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseEnhance)
class EyeUnderRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeUnderRight)
class EyeTailLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeTailLeft)
class SkinSmootherProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setSkinSmoother)
class ChinLengthProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setChinLength)
/**
 * Here the name and the setter differ: FaceCheekProfile writes setAppleCheek, so when tracing a
 * setting, go by the reference and not the class name.
 */
class FaceCheekProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setAppleCheek)
class LipPlumperProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipPlumper)
/**
 * LipHeightLowerProfile, LipHeightUpperProfile and LipHeightProfile each write their own setter,
 * so setting one leaves the other two as they were.
 */
class LipHeightLowerProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipHeightLower)
class LipHeightUpperProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipHeightUpper)
/**
 * WrinkleEyeProfile, WrinkleForeheadProfile and WrinkleNasolabialProfile are separate profiles,
 * and each writes only its own wrinkle setting.
 */
class WrinkleEyeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setWrinkleEye)
class EyeInnerProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeInner)
class EyeOuterProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeOuter)
class EyeSlantProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeSlant)
class EyeUnderProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeUnder)
class EyeWidthProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeWidth)
class EyeOuterLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeOuterLeft)
/**
 * EyeSizeProfile, EyeSizeLeftProfile and EyeSizeRightProfile write three different setters;
 * nothing in this file ties the two sides to the combined value.
 */
class EyeSizeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeSize)
class EyeTailProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeTail)
/**
 * Named for eye bags but wired to setEyeBagRemoval; SpotsProfile, RednessProfile and the
 * FaceShaper profiles also have setters whose names differ from the class name.
 */
class EyeBagProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeBagRemoval)
/**
 * FaceShaperLeftProfile, FaceShaperProfile and FaceShaperRightProfile write setFaceReshapeLeft,
 * setFaceReshape and setFaceReshapeRight, one setter each.
 */
class FaceShaperLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceReshapeLeft)
class FaceJawProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceJaw)
class RedEyeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setRedEye)
class EyeDistanceProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeDistance)
class LipHeightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipHeight)
class FaceTempleLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceTempleLeft)
/**
 * EyePositionProfile and its Left and Right variants, like the EyeInner, EyeOuter, EyeTail and
 * EyeUnder groups, split one feature into separately written sided settings.
 */
class EyePositionProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyePosition)
class EyeSizeLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeSizeLeft)
class EyeHeightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeHeight)
class EyePositionRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyePositionRight)
class EyeUnderLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeUnderLeft)
class PoresProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setPores)
class SmileProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setSmile)
/**
 * SpotsProfile writes setUnevenSkinTone, not a setter named after spots.
 */
class SpotsProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setUnevenSkinTone)
class LipPeakProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipPeak)
class LipSizeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipSize)
class FaceShortenProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceShorten)
/**
 * FaceLessenProfile, FaceLessenLeftProfile and FaceLessenRightProfile each write their own setter,
 * so one side's value leaves the others as they were.
 */
class FaceLessenProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceLessen)
class FaceMiddleProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceMiddle)
class ForeheadProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setForehead)
class FaceLessenRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceLessenRight)
class FaceShaperProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceReshape)
class EyeInnerRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeInnerRight)
class EyeInnerLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeInnerLeft)
class NoseWidthProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseWidth)
class FaceLessenLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceLessenLeft)
class EyeTailRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeTailRight)
/**
 * RednessProfile writes setRednessRemoval, and ShineRemovalProfile further down writes
 * setShineRemoval, both with the intensity as given.
 */
class RednessProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setRednessRemoval)
class NoseBridgeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseBridge)
class LipWidthProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setLipWidth)
class NoseLengthProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseLength)
class ChinReshapeLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setChinReshapeLeft)
class EyeOuterRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeOuterRight)
class EyePositionLeftProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyePositionLeft)
class EyeSparkleProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeSparkle)
/**
 * NoseRootProfile is one of several nose profiles (enhance, width, bridge, length, size, wing,
 * tip), each bound to a setter of its own.
 */
class NoseRootProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseRoot)
class NoseSizeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseSize)
class NoseWingProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseWing)
class EyeSizeRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setEyeSizeRight)
class WrinkleForeheadProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setWrinkleForehead)
class FaceShaperRightProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceReshapeRight)
class ShineRemovalProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setShineRemoval)
class FaceCheekBoneProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setFaceCheekBone)
class WrinkleNasolabialProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setWrinkleNasolabial)
/**
 * Like every IntensityProfile, this one writes the intensity with no range check or clamp in this
 * file, so a value of 0 or a negative number reaches the setter unchanged.
 */
class NoseTipProfile(mode: MakeupMode, map: Map<String, Any?>) :
    IntensityProfile(mode, map, UIVenusPipelineSettings::setNoseTip)
