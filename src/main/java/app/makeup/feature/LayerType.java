/*
 * Pairs each layer kind with a fixed string label, which the constructor stores in a final field
 * that cannot change afterwards.
 */
package app.makeup.feature;

public enum LayerType {
    EARRINGS("Earrings"),
    EYE_WEAR("EyeWear"),
    EYELASH("Eyelash"),
    EYELINE("Eyeline"),
    EYE_SHADOW("Eyeshadow"),
    FACE_ART("FaceArt"),
    HAIR_BAND("Hairband"),
    HAT("Hat"),
    LOOK("Look"),
    NECKLACE("Necklace"),
    WIG("Wig"),
    LIP_ART("LipArt"),
    UNDEFINED("");

    private final String label;

    LayerType(String label) {
        this.label = label;
    }
}
