/*
 * Lists the kinds of makeup accessory, each with a fixed text label; allValues returns them in
 * declaration order.
 */
package app.makeup;

public enum AccessoryType {
    EARRINGS("Earrings"),
    EYE_WEAR(""),
    EYELASH("Eyelash"),
    EYELINE("Eyeline"),
    EYE_SHADOW("Eyeshadow"),
    FACE_ART(""),
    HAIR_BAND("Hairband"),
    HAT(""),
    LOOK("Look"),
    NECKLACE("Necklace"),
    WIG(""),
    LIP_ART(""),
    UNDEFINED("");

    public final String label;

    AccessoryType(String str) {
        this.label = str;
    }

    /**
     * A new array is built on each call, so a caller that changes it cannot affect other callers.
     */
    public static AccessoryType[] allValues() {
        return new AccessoryType[]{EARRINGS, EYE_WEAR, EYELASH, EYELINE, EYE_SHADOW, FACE_ART, HAIR_BAND, HAT, LOOK, NECKLACE, WIG, LIP_ART, UNDEFINED};
    }
}
