/*
 * Lists the makeup, retouch, reshape, adjustment and accessory features as enum constants. Each
 * constant fixes a category, a feature kind, a string label, the cache slot it uses, the processor
 * that applies it, the apply modes it supports and a layer. Three convenience constructors fill in
 * defaults and delegate to the last constructor, which is the only one that assigns fields, so
 * every field is set once while the class loads. Constants given no mode get an empty set, and
 * constants given no layer get LayerType.UNDEFINED, so neither field is null. Many constants share
 * a cache type or a processor, so those values alone do not identify a constant.
 */
package app.makeup.feature;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import proguard.annotation.KeepPublicClassMemberNames;

import cache.CacheType;

/**
 * The ProGuard annotation keeps the public member names of this enum, including its constant
 * names, from being renamed when the code is shrunk.
 */
@KeepPublicClassMemberNames
public enum MakeupType {

    //@formatter:off
    BLUSH(FeatureCategory.FACE, FeatureKind.BLUSH, "blush",
            CacheType.BLUSH, MakeupFeature.Blush, ApplyMode.SAVE_TO_LOOK
    ),
    /**
     * The constant name, kind, label and cache slot are spelled independently here (SKIN_TONER,
     * SKIN_TONE, skin_toner, FOUNDATION), so code that maps one to another has to go through this
     * table rather than match names.
     */
    SKIN_TONER(FeatureCategory.FACE, FeatureKind.SKIN_TONE, "skin_toner",
            CacheType.FOUNDATION, MakeupFeature.Foundation, ApplyMode.SAVE_TO_LOOK
    ),
    SHINE_REMOVAL(FeatureCategory.FACE, FeatureKind.UNDEFINED, "anti_shine",
            CacheType.ANTI_SHINE, MakeupFeature.ShineRemoval, ApplyMode.INTENSITY_ONLY
    ),
    SKIN_SMOOTHER(FeatureCategory.FACE, FeatureKind.UNDEFINED, "skin_smooth",
            CacheType.SKIN_SMOOTH, MakeupFeature.SkinSmoothener, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * TOGGLE is given only to this constant, RED_EYE_REMOVAL, ANIMATION and BODY_TUNER; every
     * other constant with modes has SAVE_TO_LOOK or INTENSITY_ONLY.
     */
    BLEMISH_REMOVAL(FeatureCategory.FACE, FeatureKind.UNDEFINED, "blemish_removal",
            CacheType.SPOT_REMOVAL, MakeupFeature.BlemishRemoval, ApplyMode.TOGGLE
    ),
    /**
     * Has its own cache slot and processor, unlike the NOSE_* constants further down, which all
     * use FACE_RESHAPE.
     */
    CONTOUR_NOSE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_enhancement",
            CacheType.NOSE_ENHANCEMENT, MakeupFeature.NoseEnhance, ApplyMode.INTENSITY_ONLY
    ),
    FACE_CONTOUR(FeatureCategory.FACE, FeatureKind.FACE_CONTOUR_PATTERN, "face_contour_pattern",
            CacheType.FACE_CONTOUR_PATTERN, MakeupFeature.FaceContourPattern, ApplyMode.SAVE_TO_LOOK
    ),
    /**
     * Passing a LayerType before the mode selects the third constructor. FACE_ART_LAYER_2 below
     * shares this label, cache and processor but keeps the default layer.
     */
    FACE_ART(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_art",
            CacheType.FACE_ART, MakeupFeature.FaceArt, LayerType.FACE_ART, ApplyMode.SAVE_TO_LOOK
    ),
    /**
     * The label is null here, as it is for SKIN_CARE and UNDEFINED, so anything that reads the
     * label has to allow for null.
     */
    MUSTACHE(FeatureCategory.FACE, FeatureKind.UNDEFINED, null,
            CacheType.FACE_WIDGET, MakeupFeature.Mustache, ApplyMode.SAVE_TO_LOOK
    ),
    CONCEALER(FeatureCategory.FACE, FeatureKind.UNDEFINED, "concealer",
            CacheType.CONCEALER, MakeupFeature.Concealer, ApplyMode.INTENSITY_ONLY
    ),
    REDNESS_REMOVAL(FeatureCategory.FACE, FeatureKind.UNDEFINED, "redness",
            CacheType.REDNESS_OR_TEXTURE_REMOVAL, MakeupFeature.RednessRemoval, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * Shares its cache slot with DARK_CIRCLE_REMOVAL, which is in the EYE category, so one cache
     * slot spans two categories.
     */
    UNEVEN_SKINTONE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "uneven_skintone",
            CacheType.UNEVEN_OR_DARK_CIRCLE_REMOVAL, MakeupFeature.UnevenSkintone, ApplyMode.INTENSITY_ONLY
    ),
    PORE_REMOVAL(FeatureCategory.FACE, FeatureKind.UNDEFINED, "pores",
            CacheType.PORE_REMOVAL, MakeupFeature.PoreRemoval, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * EYE_LINES, EYE_LASHES and EYE_SHADOW share CacheType.EYE_MAKEUP and differ by kind,
     * processor and layer (EYELINE, EYELASH, EYE_SHADOW).
     */
    EYE_LINES(FeatureCategory.EYE, FeatureKind.EYE_LINE, "eye_line",
            CacheType.EYE_MAKEUP, MakeupFeature.EyeLiner, LayerType.EYELINE, ApplyMode.SAVE_TO_LOOK
    ),
    EYE_LASHES(FeatureCategory.EYE, FeatureKind.EYE_LASH, "eye_lash",
            CacheType.EYE_MAKEUP, MakeupFeature.Eyelashes, LayerType.EYELASH, ApplyMode.SAVE_TO_LOOK
    ),
    EYE_SHADOW(FeatureCategory.EYE, FeatureKind.EYE_SHADOW, "eye_shadow",
            CacheType.EYE_MAKEUP, MakeupFeature.EyeShadow, LayerType.EYE_SHADOW, ApplyMode.SAVE_TO_LOOK
    ),
    EYE_BAG_REMOVAL(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_bag",
            CacheType.EYEBAG_REMOVAL, MakeupFeature.EyeBagRemoval, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * Uses TOGGLE, like BLEMISH_REMOVAL.
     */
    RED_EYE_REMOVAL(FeatureCategory.EYE, FeatureKind.UNDEFINED, "red_eye",
            CacheType.RED_EYE_REMOVAL, MakeupFeature.RedEyeRemoval, ApplyMode.TOGGLE
    ),
    /**
     * EYE_BROW and EYE_BROW_SHAPE share the EYEBROW_MAKEUP cache, but only EYE_BROW has its own
     * feature kind.
     */
    EYE_BROW(FeatureCategory.EYE, FeatureKind.EYE_BROW, "eye_brow",
            CacheType.EYEBROW_MAKEUP, MakeupFeature.Eyebrows, ApplyMode.SAVE_TO_LOOK
    ),
    EYE_BROW_SHAPE(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eyebrow_reshape",
            CacheType.EYEBROW_MAKEUP, MakeupFeature.BrowReshape, ApplyMode.SAVE_TO_LOOK
    ),
    /**
     * The processor is EyeColor while the cache slot is EYE_CONTACTS, so neither name matches the
     * constant directly.
     */
    EYE_CONTACT(FeatureCategory.EYE, FeatureKind.EYE_CONTACT, "eye_contact",
            CacheType.EYE_CONTACTS, MakeupFeature.EyeColor, ApplyMode.SAVE_TO_LOOK
    ),
    DOUBLE_EYELID(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_lid",
            CacheType.DOUBLE_EYELIDS, MakeupFeature.DoubleEyelid, ApplyMode.SAVE_TO_LOOK
    ),
    EYE_SPARKLE(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_sparkle",
            CacheType.SPARKLE_EYE, MakeupFeature.EyeSparkle, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * Shares its cache slot with UNEVEN_SKINTONE in the FACE category.
     */
    DARK_CIRCLE_REMOVAL(FeatureCategory.EYE, FeatureKind.UNDEFINED, "dark_circle",
            CacheType.UNEVEN_OR_DARK_CIRCLE_REMOVAL, MakeupFeature.DarkCircle, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * LIP_STICK and LIP_ART share the LIPSTICK cache. Only LIP_ART passes a layer, so only it has
     * LayerType.LIP_ART.
     */
    LIP_STICK(FeatureCategory.MOUTH, FeatureKind.LIPSTICK, "lipstick",
            CacheType.LIPSTICK, MakeupFeature.LipColor, ApplyMode.SAVE_TO_LOOK
    ),
    LIP_ART(FeatureCategory.MOUTH, FeatureKind.LIP_ART, "lip_art",
            CacheType.LIPSTICK, MakeupFeature.LipArt, LayerType.LIP_ART, ApplyMode.SAVE_TO_LOOK
    ),
    TEETH_WHITENER(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "whiten_teeth",
            CacheType.WHITEN_TEETH, MakeupFeature.TeethWhitener, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * Belongs to the MOUTH category but uses the FACE_RESHAPE cache, which shows that category and
     * cache type vary independently.
     */
    SMILE(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "smile",
            CacheType.FACE_RESHAPE, MakeupFeature.Smile, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * These FACE constants are declared after the MOUTH group. Declaration order, not category,
     * sets ordinal() and the order of values(), so moving a constant changes both.
     */
    FACE_RESHAPE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_reshaper",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceReshaper, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * FACE_RESHAPE, FACE_SMOOTHER and FACE_BRIGHTEN all use the FaceReshaper processor and the
     * FACE_RESHAPE cache, so only their label and constant name tell them apart.
     */
    FACE_SMOOTHER(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_smooth",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceReshaper, ApplyMode.INTENSITY_ONLY
    ),
    FACE_BRIGHTEN(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_brighten",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceReshaper, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * The left and right variants each have their own processor but keep the shared FACE_RESHAPE
     * cache slot.
     */
    FACE_RESHAPE_LEFT(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_reshape_left",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceReshaperLeft, ApplyMode.INTENSITY_ONLY
    ),
    FACE_RESHAPE_RIGHT(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_reshape_right",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceReshaperRight, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * The chin constants follow the same pattern: a whole variant plus left and right variants,
     * all in the FACE_RESHAPE cache.
     */
    CHIN_RESHAPE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "chin_reshape",
            CacheType.FACE_RESHAPE, MakeupFeature.ChinReshaper, ApplyMode.INTENSITY_ONLY
    ),
    CHIN_RESHAPE_LEFT(FeatureCategory.FACE, FeatureKind.UNDEFINED, "chin_reshape_left",
            CacheType.FACE_RESHAPE, MakeupFeature.ChinReshaperLeft, ApplyMode.INTENSITY_ONLY
    ),
    CHIN_RESHAPE_RIGHT(FeatureCategory.FACE, FeatureKind.UNDEFINED, "chin_reshape_right",
            CacheType.FACE_RESHAPE, MakeupFeature.ChinReshaperRight, ApplyMode.INTENSITY_ONLY
    ),
    CHIN_LENGTH(FeatureCategory.FACE, FeatureKind.UNDEFINED, "chin_length",
            CacheType.FACE_RESHAPE, MakeupFeature.ChinLength, ApplyMode.INTENSITY_ONLY
    ),

    FACE_WIDTH(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_width",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceWidth, ApplyMode.INTENSITY_ONLY
    ),
    APPLE_CHEEK(FeatureCategory.FACE, FeatureKind.UNDEFINED, "apple_cheek",
            CacheType.FACE_RESHAPE, MakeupFeature.AppleCheek, ApplyMode.INTENSITY_ONLY
    ),
    FACE_CHEEKBONE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "cheekbone",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceCheekbone, ApplyMode.INTENSITY_ONLY
    ),
    FACE_JAW(FeatureCategory.FACE, FeatureKind.UNDEFINED, "jaw",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceJaw, ApplyMode.INTENSITY_ONLY
    ),
    FACE_FOREHEAD(FeatureCategory.FACE, FeatureKind.UNDEFINED, "forehead",
            CacheType.FACE_RESHAPE, MakeupFeature.FaceForehead, ApplyMode.INTENSITY_ONLY
    ),
    HEAD_SIZE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "head_size",
            CacheType.FACE_RESHAPE, MakeupFeature.HeadSize, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * All six NOSE_* constants use FACE_RESHAPE with INTENSITY_ONLY, unlike CONTOUR_NOSE with its
     * NOSE_ENHANCEMENT cache.
     */
    NOSE_SIZE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_size",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseSize, ApplyMode.INTENSITY_ONLY
    ),
    NOSE_LENGTH(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_length",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseLength, ApplyMode.INTENSITY_ONLY
    ),
    NOSE_BRIDGE(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_bridge",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseBridge, ApplyMode.INTENSITY_ONLY
    ),
    NOSE_TIP(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_tip",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseTip, ApplyMode.INTENSITY_ONLY
    ),
    NOSE_WING(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_wing",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseWing, ApplyMode.INTENSITY_ONLY
    ),
    NOSE_WIDTH(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nose_width",
            CacheType.FACE_RESHAPE, MakeupFeature.NoseWidth, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * The label eye_enlarge does not follow the constant name, so a lookup by label must use the
     * string exactly as written here.
     */
    EYE_SIZE(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_enlarge",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeEnlarger, ApplyMode.INTENSITY_ONLY
    ),
    EYE_SIZE_LEFT(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_size_left",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeLeft, ApplyMode.INTENSITY_ONLY
    ),
    EYE_SIZE_RIGHT(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_size_right",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeRight, ApplyMode.INTENSITY_ONLY
    ),
    EYE_WIDTH(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_width",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeWidth, ApplyMode.INTENSITY_ONLY
    ),
    EYE_HEIGHT(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_height",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeHeight, ApplyMode.INTENSITY_ONLY
    ),
    EYE_DISTANCE(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_distance",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeDistance, ApplyMode.INTENSITY_ONLY
    ),
    EYE_SLANT(FeatureCategory.EYE, FeatureKind.UNDEFINED, "eye_slant",
            CacheType.FACE_RESHAPE, MakeupFeature.EyeEnlarger, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * The label lip_reshape differs from the constant name LIP_SIZE.
     */
    LIP_SIZE(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_reshape",
            CacheType.FACE_RESHAPE, MakeupFeature.LipReshape, ApplyMode.INTENSITY_ONLY
    ),
    LIP_WIDTH(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_width",
            CacheType.FACE_RESHAPE, MakeupFeature.LipWidth, ApplyMode.INTENSITY_ONLY
    ),
    LIP_HEIGHT(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_height",
            CacheType.FACE_RESHAPE, MakeupFeature.LipHeight, ApplyMode.INTENSITY_ONLY
    ),
    LIP_HEIGHT_UPPER(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_height_upper",
            CacheType.FACE_RESHAPE, MakeupFeature.LipHeightUpper, ApplyMode.INTENSITY_ONLY
    ),
    LIP_HEIGHT_LOWER(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_height_lower",
            CacheType.FACE_RESHAPE, MakeupFeature.LipHeightLower, ApplyMode.INTENSITY_ONLY
    ),
    LIP_PEAK(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_peak",
            CacheType.FACE_RESHAPE, MakeupFeature.LipPeak, ApplyMode.INTENSITY_ONLY
    ),
    LIP_PLUMPER(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_plumper",
            CacheType.FACE_RESHAPE, MakeupFeature.LipPlumper, ApplyMode.INTENSITY_ONLY
    ),
    LIP_WRINKLE(FeatureCategory.MOUTH, FeatureKind.UNDEFINED, "lip_wrinkle",
            CacheType.FACE_RESHAPE, MakeupFeature.LipWrinkle, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * Passes LayerType.WIG, so this constant has a layer while HAIR_DYE in the same category keeps
     * LayerType.UNDEFINED.
     */
    WIG(FeatureCategory.WIG, FeatureKind.WIG, "wig",
            CacheType.WIG, MakeupFeature.Wig, LayerType.WIG, ApplyMode.SAVE_TO_LOOK
    ),
    /**
     * Same category as WIG but with its own kind, its own cache slot and no layer.
     */
    HAIR_DYE(FeatureCategory.WIG, FeatureKind.HAIR_DYE, "hair_dye",
            CacheType.HAIR_DYE, MakeupFeature.HairDye, ApplyMode.SAVE_TO_LOOK
    ),

    /**
     * The five ACCESSORY constants share CacheType.ACCESSORY and each passes the LayerType of the
     * same name.
     */
    EYE_WEAR(FeatureCategory.ACCESSORY, FeatureKind.EYE_WEAR, "eye_wear",
            CacheType.ACCESSORY, MakeupFeature.EyeWear, LayerType.EYE_WEAR, ApplyMode.SAVE_TO_LOOK
    ),
    HAIR_BAND(FeatureCategory.ACCESSORY, FeatureKind.HAIR_BAND, "hair_band",
            CacheType.ACCESSORY, MakeupFeature.HairBand, LayerType.HAIR_BAND, ApplyMode.SAVE_TO_LOOK
    ),
    NECKLACE(FeatureCategory.ACCESSORY, FeatureKind.NECKLACE, "necklace",
            CacheType.ACCESSORY, MakeupFeature.Necklace, LayerType.NECKLACE, ApplyMode.SAVE_TO_LOOK
    ),
    EARRINGS(FeatureCategory.ACCESSORY, FeatureKind.EARRINGS, "earrings",
            CacheType.ACCESSORY, MakeupFeature.Earrings, LayerType.EARRINGS, ApplyMode.SAVE_TO_LOOK
    ),
    HAT(FeatureCategory.ACCESSORY, FeatureKind.HAT, "hat",
            CacheType.ACCESSORY, MakeupFeature.Hat, LayerType.HAT, ApplyMode.SAVE_TO_LOOK
    ),

    /**
     * Shares label, cache and processor with FACE_ART. Because it uses the constructor without a
     * layer, its layer is LayerType.UNDEFINED.
     */
    FACE_ART_LAYER_2(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_art",
            CacheType.FACE_ART, MakeupFeature.FaceArt, ApplyMode.SAVE_TO_LOOK
    ),

    /**
     * WRINKLE_REMOVAL and the three constants after it share the WRINKLE_REMOVAL cache. This one
     * uses the AllWrinkle processor, and the others each use their own.
     */
    WRINKLE_REMOVAL(FeatureCategory.FACE, FeatureKind.UNDEFINED, "face_wrinkle",
            CacheType.WRINKLE_REMOVAL, MakeupFeature.AllWrinkle, ApplyMode.INTENSITY_ONLY
    ),
    FOREHEAD_LINES(FeatureCategory.FACE, FeatureKind.UNDEFINED, "forehead_lines",
            CacheType.WRINKLE_REMOVAL, MakeupFeature.ForeheadLines, ApplyMode.INTENSITY_ONLY
    ),
    EYE_WRINKLES(FeatureCategory.FACE, FeatureKind.UNDEFINED, "eye_wrinkles",
            CacheType.WRINKLE_REMOVAL, MakeupFeature.EyeWrinkles, ApplyMode.INTENSITY_ONLY
    ),
    NASOLABIAL_FOLDS(FeatureCategory.FACE, FeatureKind.UNDEFINED, "nasolabial_folds",
            CacheType.WRINKLE_REMOVAL, MakeupFeature.NasolabialFolds, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * The eleven ADJUSTMENT constants all use CACHE_NONE, MakeupFeature.UNDEFINED and
     * INTENSITY_ONLY, so only the label and the constant tell them apart.
     */
    BRIGHTNESS(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "brightness",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    CONTRAST(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "contrast",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    EXPOSURE(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "exposure",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    SATURATION(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "saturation",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    /**
     * The label sharpness differs from the constant name SHARPEN.
     */
    SHARPEN(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "sharpness",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    HIGHLIGHTS(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "highlights",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    SHADOWS(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "shadows",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    LIGHT(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "light",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    DARK(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "dark",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    TEMPERATURE(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "temperature",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),
    TINT(FeatureCategory.ADJUSTMENT, FeatureKind.UNDEFINED, "tint",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.INTENSITY_ONLY
    ),

    /**
     * Uses the five-argument constructor, so its mode set is empty and its layer is
     * LayerType.UNDEFINED. Its category is UNDEFINED, but it still has a feature kind and a
     * processor of its own.
     */
    SKIN_CARE(FeatureCategory.UNDEFINED, FeatureKind.SKIN_CARE, null,
            CacheType.CACHE_NONE, MakeupFeature.SkinCare
    ),

    COLOR_EFFECT(FeatureCategory.EFFECTS, FeatureKind.EFFECTS, "effect_filter",
            CacheType.COLOR_EFFECT, MakeupFeature.Effect, ApplyMode.SAVE_TO_LOOK
    ),

    /**
     * Has SAVE_TO_LOOK but neither a cache slot nor a processor of its own.
     */
    BACKGROUND(FeatureCategory.BACKGROUND, FeatureKind.UNDEFINED, "background_filter",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.SAVE_TO_LOOK
    ),

    ANIMATION(FeatureCategory.ANIMATION, FeatureKind.UNDEFINED, "animation",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.TOGGLE
    ),
    /**
     * Also uses the five-argument constructor, so it has no apply modes, yet it has a label and a
     * processor.
     */
    AGING(FeatureCategory.UNDEFINED, FeatureKind.UNDEFINED, "ai_aging",
            CacheType.CACHE_NONE, MakeupFeature.Aging
    ),

    BODY_TUNER(FeatureCategory.BODYTUNER, FeatureKind.UNDEFINED, "body_tuner",
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED, ApplyMode.TOGGLE
    ),
    /**
     * Fallback constant: null label, empty mode set, no cache, no processor and no layer.
     */
    UNDEFINED(FeatureCategory.UNDEFINED, FeatureKind.UNDEFINED, null,
            CacheType.CACHE_NONE, MakeupFeature.UNDEFINED
    );
    //@formatter:on

    private final FeatureCategory category;
    /**
     * Holds the FeatureKind. The MakeupFeature is kept in processor, despite this field's name.
     */
    private final FeatureKind feature;
    /**
     * Null for MUSTACHE, SKIN_CARE and UNDEFINED.
     */
    private final String label;
    /**
     * Not unique: for example, thirty-nine constants in this table share FACE_RESHAPE.
     */
    private final CacheType cacheType;
    private final MakeupFeature processor;
    /**
     * Either the empty set from Collections.emptySet(), which cannot be modified, or an EnumSet
     * built by a constructor. Every constant above that passes a mode passes exactly one.
     */
    private final Set<ApplyMode> modes;
    /**
     * LayerType.UNDEFINED unless the third constructor supplied a layer.
     */
    private final LayerType layer;

    /**
     * Used by constants with no apply mode and no layer: SKIN_CARE, AGING and UNDEFINED.
     */
    MakeupType(FeatureCategory category,
               FeatureKind feature,
               String label,
               CacheType cacheType,
               MakeupFeature processor) {
        // Fills in the two defaults, an empty mode set and LayerType.UNDEFINED, and hands off to
        // the constructor that assigns fields.
        this(category, feature, label, cacheType, processor, Collections.emptySet(), LayerType.UNDEFINED);
    }

    /**
     * The separate first mode parameter means this constructor needs at least one mode at compile
     * time. Constants with none must use the five-argument constructor.
     */
    MakeupType(FeatureCategory category,
               FeatureKind feature,
               String label,
               CacheType cacheType,
               MakeupFeature processor,
               ApplyMode mode,
               ApplyMode... modes) {
        // EnumSet.of(mode, modes) with no extra modes gives a one-element set. For example,
        // passing TOGGLE yields {TOGGLE}, and passing TOGGLE twice still yields {TOGGLE}, because
        // duplicates collapse.
        this(category, feature, label, cacheType, processor, EnumSet.of(mode, modes), LayerType.UNDEFINED);
    }

    /**
     * The layer sits before the modes so overloads stay distinct: an ApplyMode in sixth place
     * selects the previous constructor, and a LayerType there selects this one.
     */
    MakeupType(FeatureCategory category,
               FeatureKind feature,
               String label,
               CacheType cacheType,
               MakeupFeature processor,
               LayerType layer,
               ApplyMode mode,
               ApplyMode... modes) {
        // Builds the mode set the same way as the previous constructor but keeps the given layer
        // instead of the default.
        this(category, feature, label, cacheType, processor, EnumSet.of(mode, modes), layer);
    }

    /**
     * Every other constructor ends here, so this is the single place where fields are assigned.
     */
    MakeupType(FeatureCategory category,
               FeatureKind feature,
               String label,
               CacheType cacheType,
               MakeupFeature processor,
               Set<ApplyMode> modes,
               LayerType layer) {
        // Stores each argument as given, with no check or copy. The set passed in is the one the
        // constant keeps.
        this.category = category;
        this.feature = feature;
        this.label = label;
        this.cacheType = cacheType;
        this.processor = processor;
        this.modes = modes;
        this.layer = layer;
    }

    /**
     * Private, so only this enum can name these modes. Because enum constructors are private too,
     * the mode sets can only be built inside this table. An EnumSet iterates in the order declared
     * below.
     */
    private enum ApplyMode {
        SAVE_TO_LOOK,
        INTENSITY_ONLY,
        TOGGLE
    }

}
