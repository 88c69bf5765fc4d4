/*
 * Maps a profile key string to a new profile object tagged with its makeup mode, handing over the
 * raw map so the profile parses it itself. Matching is exact and case-sensitive over a fixed set
 * of keys; any other key is logged and yields null. Keys and modes often differ in name, e.g.
 * "noseEnhance" maps to CONTOUR_NOSE and "spots" to UNEVEN_SKINTONE. Side-specific keys such as
 * eyeSizeLeft and eyeSizeRight get their own modes, while the five facelift keys all share
 * FACELIFT.
 */
package app.reshape

import app.makeup.MakeupMode
import com.pf.common.utility.Logger

/**
 * Holds no state, so one instance can serve any number of calls. Every call builds a fresh
 * profile, and nothing is cached or reused between keys, so two calls with the same key and map
 * return two separate objects whose enabled flags can change independently.
 */
class ProfileFactory {
    /**
     * Returns a new profile for a known key, or null otherwise. The map is passed through
     * unchanged, so its contents are checked only by the constructors; for example, BaseProfile
     * reads "enabled" and throws if that value is present but not a Boolean, and the exception
     * reaches the caller. Because faceliftEyes, faceliftCheek, faceliftMouth, faceliftShape and
     * faceliftForehead all use FACELIFT, callers cannot tell those profiles apart by mode and must
     * keep the key or the concrete type. Supporting a new key means adding a branch here.
     */
    fun createProfile(profileKey: String, map: Map<String, Any?>): BaseProfile? =
        when (profileKey) {
            "noseEnhance" -> NoseEnhanceProfile(MakeupMode.CONTOUR_NOSE, map)
            "eyeUnderRight" -> EyeUnderRightProfile(MakeupMode.EYE_UNDER_RIGHT, map)
            "eyeTailLeft" -> EyeTailLeftProfile(MakeupMode.EYE_TAIL_LEFT, map)
            "skinSmoother" -> SkinSmootherProfile(MakeupMode.SKIN_SMOOTHER, map)
            "chinLength" -> ChinLengthProfile(MakeupMode.CHIN_LENGTH, map)
            "faceCheek" -> FaceCheekProfile(MakeupMode.APPLE_CHEEK, map)
            "faceWidth" -> FaceWidthProfile(MakeupMode.FACE_WIDTH, map)
            "lipPlumper" -> LipPlumperProfile(MakeupMode.LIP_PLUMPER, map)
            "lipHeightLower" -> LipHeightLowerProfile(MakeupMode.LIP_HEIGHT_LOWER, map)
            "lipHeightUpper" -> LipHeightUpperProfile(MakeupMode.LIP_HEIGHT_UPPER, map)
            "wrinkleEye" -> WrinkleEyeProfile(MakeupMode.EYE_WRINKLES, map)
            "faceliftEyes" -> FaceliftEyesProfile(MakeupMode.FACELIFT, map)
            "eyeInner" -> EyeInnerProfile(MakeupMode.EYE_INNER, map)
            "eyeOuter" -> EyeOuterProfile(MakeupMode.EYE_OUTER, map)
            "eyeSlant" -> EyeSlantProfile(MakeupMode.EYE_SLANT, map)
            "eyeUnder" -> EyeUnderProfile(MakeupMode.EYE_UNDER, map)
            "eyeWidth" -> EyeWidthProfile(MakeupMode.EYE_WIDTH, map)
            "eyeOuterLeft" -> EyeOuterLeftProfile(MakeupMode.EYE_OUTER_LEFT, map)
            "eyeSize" -> EyeSizeProfile(MakeupMode.EYE_SIZE, map)
            "eyeTail" -> EyeTailProfile(MakeupMode.EYE_TAIL, map)
            "eyebrow" -> EyebrowProfile(MakeupMode.EYE_BROW, map)
            "eyeBag" -> EyeBagProfile(MakeupMode.EYE_BAG_REMOVAL, map)
            "faceShaperLeft" -> FaceShaperLeftProfile(MakeupMode.FACE_RESHAPE_LEFT, map)
            "headSize" -> HeadSizeProfile(MakeupMode.HEAD_SIZE, map)
            "faceJaw" -> FaceJawProfile(MakeupMode.FACE_JAW, map)
            "redEye" -> RedEyeProfile(MakeupMode.RED_EYE_REMOVAL, map)
            "eyeDistance" -> EyeDistanceProfile(MakeupMode.EYE_DISTANCE, map)
            "lipHeight" -> LipHeightProfile(MakeupMode.LIP_HEIGHT, map)
            "faceTempleLeft" -> FaceTempleLeftProfile(MakeupMode.FACE_TEMPLE_LEFT, map)
            "eyePosition" -> EyePositionProfile(MakeupMode.EYE_POSITION, map)
            "chinReshape" -> ChinReshapeProfile(MakeupMode.CHIN_RESHAPE, map)
            "eyeSizeLeft" -> EyeSizeLeftProfile(MakeupMode.EYE_SIZE_LEFT, map)
            "faceliftCheek" -> FaceliftCheekProfile(MakeupMode.FACELIFT, map)
            "faceliftMouth" -> FaceliftMouthProfile(MakeupMode.FACELIFT, map)
            "faceliftShape" -> FaceliftShapeProfile(MakeupMode.FACELIFT, map)
            "eyeHeight" -> EyeHeightProfile(MakeupMode.EYE_HEIGHT, map)
            "blemish" -> BlemishProfile(MakeupMode.BLEMISH_REMOVAL, map)
            "eyePositionRight" -> EyePositionRightProfile(MakeupMode.EYE_POSITION_RIGHT, map)
            "eyeUnderLeft" -> EyeUnderLeftProfile(MakeupMode.EYE_UNDER_LEFT, map)
            "pores" -> PoresProfile(MakeupMode.PORE_REMOVAL, map)
            "smile" -> SmileProfile(MakeupMode.SMILE, map)
            "spots" -> SpotsProfile(MakeupMode.UNEVEN_SKINTONE, map)
            "lipPeak" -> LipPeakProfile(MakeupMode.LIP_PEAK, map)
            "lipSize" -> LipSizeProfile(MakeupMode.LIP_SIZE, map)
            "faceShorten" -> FaceShortenProfile(MakeupMode.FACE_SHORTEN, map)
            "faceLessen" -> FaceLessenProfile(MakeupMode.FACE_LESSEN, map)
            "faceMiddle" -> FaceMiddleProfile(MakeupMode.FACE_MIDDLE, map)
            "forehead" -> ForeheadProfile(MakeupMode.FACE_FOREHEAD, map)
            "faceLessenRight" -> FaceLessenRightProfile(MakeupMode.FACE_LESSEN_RIGHT, map)
            "faceShaper" -> FaceShaperProfile(MakeupMode.FACE_RESHAPE, map)
            "eyeInnerRight" -> EyeInnerRightProfile(MakeupMode.EYE_INNER_RIGHT, map)
            "eyeInnerLeft" -> EyeInnerLeftProfile(MakeupMode.EYE_INNER_LEFT, map)
            "faceTemple" -> FaceTempleProfile(MakeupMode.FACE_TEMPLE, map)
            "noseWidth" -> NoseWidthProfile(MakeupMode.NOSE_WIDTH, map)
            "eyelashes" -> EyelashesProfile(MakeupMode.EYE_LASHES, map)
            "faceLessenLeft" -> FaceLessenLeftProfile(MakeupMode.FACE_LESSEN_LEFT, map)
            "eyeTailRight" -> EyeTailRightProfile(MakeupMode.EYE_TAIL_RIGHT, map)
            "chinReshapeRight" -> ChinReshapeRightProfile(MakeupMode.CHIN_RESHAPE_RIGHT, map)
            "redness" -> RednessProfile(MakeupMode.REDNESS_REMOVAL, map)
            "noseBridge" -> NoseBridgeProfile(MakeupMode.NOSE_BRIDGE, map)
            "lipWidth" -> LipWidthProfile(MakeupMode.LIP_WIDTH, map)
            "lipstick" -> LipstickProfile(MakeupMode.LIP_STICK, map)
            "teethWhitener" -> TeethWhitenerProfile(MakeupMode.TEETH_WHITENER, map)
            "noseLength" -> NoseLengthProfile(MakeupMode.NOSE_LENGTH, map)
            "faceliftForehead" -> FaceliftForeheadProfile(MakeupMode.FACELIFT, map)
            "chinReshapeLeft" -> ChinReshapeLeftProfile(MakeupMode.CHIN_RESHAPE_LEFT, map)
            "eyeOuterRight" -> EyeOuterRightProfile(MakeupMode.EYE_OUTER_RIGHT, map)
            "eyePositionLeft" -> EyePositionLeftProfile(MakeupMode.EYE_POSITION_LEFT, map)
            "eyeSparkle" -> EyeSparkleProfile(MakeupMode.EYE_SPARKLE, map)
            "noseRoot" -> NoseRootProfile(MakeupMode.NOSE_ROOT, map)
            "noseSize" -> NoseSizeProfile(MakeupMode.NOSE_SIZE, map)
            "noseWing" -> NoseWingProfile(MakeupMode.NOSE_WING, map)
            "eyeSizeRight" -> EyeSizeRightProfile(MakeupMode.EYE_SIZE_RIGHT, map)
            "wrinkle" -> WrinkleProfile(MakeupMode.WRINKLE_REMOVAL, map)
            "wrinkleForehead" -> WrinkleForeheadProfile(MakeupMode.FOREHEAD_LINES, map)
            "darkCircle" -> DarkCircleProfile(MakeupMode.DARK_CIRCLE_REMOVAL, map)
            "faceShaperRight" -> FaceShaperRightProfile(MakeupMode.FACE_RESHAPE_RIGHT, map)
            "shineRemoval" -> ShineRemovalProfile(MakeupMode.SHINE_REMOVAL, map)
            "faceTempleRight" -> FaceTempleRightProfile(MakeupMode.FACE_TEMPLE_RIGHT, map)
            "faceCheekBone" -> FaceCheekBoneProfile(MakeupMode.FACE_CHEEKBONE, map)
            "wrinkleNasolabial" -> WrinkleNasolabialProfile(MakeupMode.NASOLABIAL_FOLDS, map)
            "noseTip" -> NoseTipProfile(MakeupMode.NOSE_TIP, map)
            else -> null.also {
                // Logs under the tag DecodableProfileFactory, then returns null through also. A
                // key like "NoseEnhance" therefore produces this log and a null result rather than
                // an exception, so callers must check for null before calling apply.
                Logger.error("DecodableProfileFactory", "Unsupported profile key: $profileKey")
            }
        }
}
