/*
 * Lists the makeup feature kinds, each with a label string that toString returns, and allValues
 * builds a new array of every constant in declaration order.
 */
package app.makeup.feature;

public enum FeatureKind {
    BLUSH("blush"),
    SKIN_TONE("skin_toner"),
    EYE_SHADOW("eye_shadow"),
    EYE_CONTACT("eye_contact"),
    /**
     * This and several later kinds share the same empty label, so their toString results are equal
     * and cannot tell them apart.
     */
    EYE_BROW(""),
    EYE_LINE(""),
    EYE_LASH(""),
    LIPSTICK("lipstick"),
    LIP_ART(""),
    WIG(""),
    HAIR_DYE(""),
    EYE_WEAR(""),
    HAIR_BAND("hair_band"),
    NECKLACE("necklace"),
    EARRINGS("earrings"),
    HAT(""),
    FACE_CONTOUR_PATTERN("face_contour_pattern"),
    SKIN_CARE("skin_care"),
    TOOL("tool"),
    EFFECTS("effect_filter"),
    UNDEFINED("");

    public String label;

    FeatureKind(String str) {
        this.label = str;
    }

    /**
     * Each call builds a fresh array, so a caller may change its copy without touching anyone
     * else's.
     */
    public static FeatureKind[] allValues() {
        return new FeatureKind[]{BLUSH, SKIN_TONE, EYE_SHADOW, EYE_CONTACT, EYE_BROW, EYE_LINE, EYE_LASH, LIPSTICK, LIP_ART, WIG, HAIR_DYE, EYE_WEAR, HAIR_BAND, NECKLACE, EARRINGS, HAT, FACE_CONTOUR_PATTERN, SKIN_CARE, TOOL, EFFECTS, UNDEFINED};
    }

    @Override
    public String toString() {
        return this.label;
    }
}
