/*
 * Enumerates feature categories, each pairing a display label with a layer type.
 */
package app.makeup.feature;

public enum  FeatureCategory {
    LOOKS("Looks", LayerType.LOOK),
    WIG("Hair"),
    FACE("Face"),
    EYE("Eye"),
    MOUTH("Mouth"),
    ACCESSORY("Accessories"),
    EFFECTS("Effects"),
    BACKGROUND("Background"),
    ANIMATION("Animation"),
    BODYTUNER("BodyTuner"),
    ADJUSTMENT("Adjustment"),
    UNDEFINED("");

    private final String label;
    private final LayerType lookType;

    /**
     * This one-argument form delegates with LayerType.UNDEFINED, so every constant except LOOKS
     * gets that layer type.
     */
    FeatureCategory(String label) {
        this(label, LayerType.UNDEFINED);
    }

    FeatureCategory(String label, LayerType lookType) {
        this.label = label;
        this.lookType = lookType;
    }
}
