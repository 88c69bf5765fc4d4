/*
 * Enumerates makeup, reshaping, accessory, background, wrinkle and body features, each with five
 * fixed strings: a display label, a title, a key, a shader name and an alternate key. The
 * constructor sets the strings once. Many constants pass an empty string in some slots, and
 * several share a string in one slot. No single field therefore identifies a constant on its own;
 * only the constant itself is unique.
 */
package app.makeup.feature;

public enum MakeupFeature {
    /**
     * Looks sets altKey to the singular "look", while key and shaderName use "looks".
     */
    Looks("Looks", "Looks", "looks", "looks", "look"),

    /**
     * Two constants share this line; SkinSmoothener uses a different string for its title, key and
     * shaderName, and leaves altKey empty.
     */
    SkinSmoothener("Skin Smoother", "SkinSmoothener", "smoother", "skinSmooth", ""), Foundation("Skin Toner", "Foundation", "foundation", "foundation", "foundation"),

    Blush("Blush", "Blush", "blush", "blush", "blush"),
    /**
     * The title contains a space, while key and shaderName use underscores in different word
     * orders, so a lookup must use the exact slot.
     */
    FaceReshaper("Face Shaper", "Face Reshaper", "face_shaper", "reshape_face", ""),

    /**
     * Side-specific variants repeat one string in every slot except the label.
     */
    FaceReshaperLeft("Face Shaper Left", "face_shaper_left", "face_shaper_left", "face_shaper_left", "face_shaper_left"),

    FaceReshaperRight("Face Shaper Right", "face_shaper_right", "face_shaper_right", "face_shaper_right", "face_shaper_right"),

    @Deprecated FaceContour("Contour-Face", "Face Contour", "", "faceContour", ""),

    /**
     * Here the label is the same lower-case string as the title and the key is empty. The altKey
     * is shortened to "contour", and to "highlight" on the next line.
     */
    FaceContourPattern("face_contour", "face_contour", "", "face_contour", "contour"),
    FaceHighlight("face_highlight", "face_highlight", "", "face_highlight","highlight"),

    HighlightContour("highlightcontour", "highlightcontour", "", "highlightcontour", ""),

    NoseEnhance("Contour-Nose", "reshape_nose", "", "reshape_nose", ""),
    BlemishRemoval("Blemish", "Blemish Removal", "", "blemishRemoval", ""),
    ShineRemoval("Shine Removal", "Shine Removal", "", "shineRemoval", ""),
    FaceArt("Face Art", "Face Art", "", "face_paint", ""),
    /**
     * Only the label and title are set; the other three slots are empty.
     */
    Mustache("Mustache", "Mustache", "", "", ""),


    /**
     * In this eye group the label and title often differ; for example, EyeColor is labelled "Eye
     * Contact" but titled "Eye Color".
     */
    EyeLiner("Eye Line", "Eye Liner", "eye_liner", "eyeliner", "eyeliner"),
    Eyelashes("Eye Lash", "Eyelashes", "eyelashes", "eyelashes","eyelashes"),
    FakeEyelashes("Fakeeyelashes", "Fakeeyelashes", "fakeeyelashes", "fakeeyelashes","fakeeyelashes"),
    EyeShadow("Eye Shadow", "Eye Shadow", "eye_shadow", "eyeshadow", ""),
    Eyebrows("Eye Brow", "Eyebrows", "eyebrows", "eyebrows","eyebrows"),
    EyeColor("Eye Contact", "Eye Color", "eye_color", "eyecolor","eyecolor" ),

    EyeBagRemoval("Eye Bag", "Eye Bag Removal", "", "eyeBagRemoval", ""),
    /**
     * The key "eye_tuner" and the shaderName "reshape_eye" name the same constant with different
     * words.
     */
    EyeEnlarger("Enlarge Eye", "Eye Enlarger", "eye_tuner", "reshape_eye", ""),
    DarkCircle("Dark Circle", "dark_circle", "dark_circle", "dark_circle", ""),
    RednessRemoval("Redness","redness", "redness", "redness", ""),
    UnevenSkintone("Uneven Skintone","uneven_skintone", "uneven_skintone", "uneven_skintone", ""),
    PoreRemoval("Pores", "pores", "pores", "pores", ""),
    DoubleChinRemoval("Double Chin", "Double-chin Removal", "doubleChin", "doubleChin", ""),
    RedEyeRemoval("Red Eye", "Red-Eye Removal", "", "redEyeRemoval", ""),
    DoubleEyelid("Double Eyelid", "Eyelid", "", "eyelid", ""),
    EyeSparkle("Eye Sparkle", "Eye Sparkle", "", "eyeSparkle", ""),

    /**
     * Two constants share this line; LipArt uses "lip_art" in every slot except the label.
     */
    LipColor("Lip Stick", "Lip Color", "lip_color", "lipstick", "lipstick"), LipArt("Lip Art", "lip_art", "lip_art", "lip_art", "lip_art"),


    TeethWhitener("Tooth Brush", "Teeth Whitener", "teeth_whitener", "teethWhitener", ""),

    Wig("Hair", "Wig", "", "wig", ""),
    /**
     * The altKey "hair_color" has an underscore, while the title, key and shaderName use
     * "haircolor".
     */
    HairDye("Hair Dye", "haircolor", "haircolor", "haircolor", "hair_color"),



    Ombre("ombre", "ombre", "ombre", "ombre", "ombre"),

    EyeWear("Eyewear", "Eyewear", "", "eyewear", ""),
    HairBand("Head band", "Headband", "", "headband", ""),
    Necklace("Necklace", "Necklace", "", "necklace", ""),
    Earrings("Earrings", "Earrings", "", "earrings", ""),
    Hat("Hat", "Hat", "", "hat", ""),

    Concealer("Concealer", "concealer", "concealer", "concealer", "concealer"),

    Smile("Smile", "smile", "smile", "smile", "smile"),
    /**
     * Four different strings appear: title "reshape_lip", key "lip_reshape", shaderName "lip_size"
     * and altKey "lip_reshape". Matching by title and matching by key therefore use different
     * words.
     */
    LipReshape("Lip Reshape", "reshape_lip", "lip_reshape", "lip_size", "lip_reshape"),
    LipWidth("Lip Width", "lip_width", "lip_width", "lip_width", "lip_width"),
    LipHeight("Lip Height", "lip_height", "lip_height", "lip_height", "lip_height"),
    LipHeightUpper("Lip Height Upper", "lip_height_upper", "lip_height_upper", "lip_height_upper", "lip_height_upper"),
    LipHeightLower("Lip Height Lower", "lip_height_lower", "lip_height_lower", "lip_height_lower", "lip_height_lower"),
    LipPeak("Lip Peak", "lip_peak", "lip_peak", "lip_peak", "lip_peak"),
    LipPlumper("Lip Plumper", "lip_plumper", "lip_plumper", "lip_plumper", "lip_plumper"),
    LipWrinkle("Lip Wrinkle", "lip_wrinkle", "lip_wrinkle", "lip_wrinkle", "lip_wrinkle"),
    /**
     * The shaderName "chin_shaper" and altKey "chin_reshape" differ from the key "chin_reshaper".
     * The side variants below use chin_shaper_ in every slot except the label.
     */
    ChinReshaper("Chin Reshaper", "chin_reshaper", "chin_reshaper", "chin_shaper", "chin_reshape"),
    ChinReshaperLeft("Chin Reshaper_Left", "chin_shaper_left", "chin_shaper_left", "chin_shaper_left", "chin_shaper_left"),
    ChinReshaperRight("Chin Reshaper_Right", "chin_shaper_right", "chin_shaper_right", "chin_shaper_right", "chin_shaper_right"),
    ChinLength("Chin Length", "chin_length", "chin_length", "chin_length", "chin_length"),
    FaceWidth("Face Width", "face_width", "face_width", "face_width", "face_width"),
    AppleCheek("Cheek", "cheek", "cheek", "cheek", "cheek"),
    FaceCheekbone("Cheekbone", "cheekbone", "cheekbone", "cheekbone", "cheekbone"),
    FaceJaw("Jaw", "jaw", "jaw", "jaw", "jaw"),
    FaceForehead("Forehead", "forehead", "forehead", "forehead", "forehead"),
    NoseSize("Nose Size", "nose_size", "nose_size", "nose_size", "nose_size"),
    /**
     * NoseLength uses "nose_lift", not "nose_length", in every slot except the label.
     */
    NoseLength("Nose Length", "nose_lift", "nose_lift", "nose_lift", "nose_lift"),
    NoseBridge("Nose Bridge", "nose_bridge", "nose_bridge", "nose_bridge", "nose_bridge"),
    NoseTip("Nose Tip", "nose_tip", "nose_tip", "nose_tip", "nose_tip"),
    NoseWing("Nose Wing", "nose_wing", "nose_wing", "nose_wing", "nose_wing"),
    NoseWidth("Nose Width", "nose_width", "nose_width", "nose_width", "nose_width"),
    EyeWidth("Eye Width", "eye_width", "eye_width", "eye_width", "eye_width"),
    EyeHeight("Eye Height", "eye_height", "eye_height", "eye_height", "eye_height"),
    EyeLeft("Eye Left", "eye_size_left", "eye_size_left", "eye_size_left", "eye_size_left"),
    EyeRight("Eye Right", "eye_size_right", "eye_size_right", "eye_size_right", "eye_size_right"),
    EyeDistance("Eye Distance", "eye_distance", "eye_distance", "eye_distance", "eye_distance"),
    EyeAngle("Eye Angle", "eye_angle", "eye_angle", "eye_angle", "eye_angle"),



    Effect("Effect", "effect", "effect", "effect", "effect"),
    SkinCare("Skin Care", "Skin Care", "skincare", "skincare", ""),

    // Background
    Background("Background", "background","background","background","background"),
    /**
     * BackgroundColor reuses the label "Background", so a lookup by label alone can't tell it
     * apart from Background.
     */
    BackgroundColor("Background",  "background_color","background_color","background_color","background_color"),
    // animation
    Animation("Animation","animation","animation","animation","animation"),
    // wrinkle
    ForeheadLines("Forehead Lines","wrinkle","forehead_lines","forehead_lines","forehead_lines"),
    EyeWrinkles("Eye Wrinkles","wrinkle","eye_wrinkles","eye_wrinkles","eye_wrinkles"),
    NasolabialFolds("Nasolabial Folds","wrinkle","nasolabial_folds","nasolabial_folds","nasolabial_folds"),
    AllWrinkle("All Wrinkle","wrinkle","wrinkle_all","wrinkle_all","wrinkle_all"),
    //aging
    Aging("Aging","aging","aging","aging","aging"),

    // Body Tuner
    BodyTuner("BodyTuner", "body_tuner", "body_tuner", "body_tuner", "body_tuner"),
    /**
     * Slim's shaderName "manual_slim" differs from the "slim" used in its other slots after the
     * label.
     */
    Slim("Slim", "slim", "slim", "manual_slim", "slim"),

    // Brow Reshaper
    BrowReshape("Brow Reshape", "brow_reshape", "brow_reshape", "brow_reshape", "brow_reshape"),
    /**
     * These brow adjustments also use their snake-case key as the label.
     */
    BrowHeight("brow_height", "brow_height", "brow_height", "brow_height", "brow_height"),
    BrowThickness("brow_thickness", "brow_thickness", "brow_thickness", "brow_thickness", "brow_thickness"),
    BrowArch("brow_arch", "brow_arch", "brow_arch", "brow_arch", "brow_arch"),
    BrowDistance("brow_distance", "brow_distance", "brow_distance", "brow_distance", "brow_distance"),

    Removal("Removal", "removal", "removal", "removal", "removal"),
    HeadSize("Head Size", "head_size", "head_size", "head_size", "head_size"),

	/**
	 * Every slot is empty for UNDEFINED.
	 */
	UNDEFINED("", "", "", "", ""),
    /**
     * Java allows the trailing comma before this semicolon, which ends the constant list.
     */
    ;
    private String title;

    private String key;
    private String label;
    private String shaderName;
    private String altKey;

    /**
     * Parameters arrive in the order label, title, key, shaderName, altKey, which differs from the
     * field order. For Looks, the first "Looks" is therefore the label and "look" is the altKey.
     */
    MakeupFeature(String label, String title, String key, String shaderName, String altKey) {
        this.title = title;
        this.key = key;
        this.label = label;
        this.shaderName = shaderName;
        this.altKey = altKey;
    }

}
