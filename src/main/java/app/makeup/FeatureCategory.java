/*
 * Lists the editing feature categories, each with a text label and a linked AccessoryType. Only
 * LOOKS names a specific type (LOOK). Every other constant goes through the one-argument
 * constructor and gets AccessoryType.UNDEFINED. allValues returns all 32 constants in declaration
 * order.
 */
package app.makeup;

public enum FeatureCategory {
    LOOKS("Looks", AccessoryType.LOOK),
    /**
     * The label differs from the constant name here, so anything matched by label must use "Hair",
     * not "WIG".
     */
    WIG("Hair"),
    FACE("Face"),
    EYE(""),
    MOUTH("Mouth"),
    ACCESSORY("Accessories"),
    EFFECTS("Effects"),
    BACKGROUND("Background"),
    ANIMATION("Animation"),
    BODYTUNER("BodyTuner"),
    SLIM("Slim"),
    OBJECT_REMOVAL("ObjectRemoval"),
    TALLER("Taller"),
    AI_ENHANCE("AiEnhance"),
    AI_HAIRSTYLE("AiHairstyle"),
    BEARD("Beard"),
    AI_TRANSFER("AiTransfer"),
    FACE_SWAP("FaceSwap"),
    AI_RETAKE("AiRetake"),
    AI_REPLACE("AiReplace"),
    AI_LIGHTING("AiLighting"),
    EXPANSION("Expansion"),
    AI_EXPRESSION("AiExpression"),
    AI_CLOTHING("AiClothing"),
    AI_WARDROBE("AiWardrobe"),
    AI_SCENE("AiScene"),
    IMAGE_TO_VIDEO("ImageToVideo"),
    IMAGE_TO_IMAGE("ImageToImage"),
    PHOTO_REPAIR("PhotoRepair"),
    AI_GROUP_PHOTO("AiGroupPhoto"),
    AI_AGING("AiAging"),
    UNDEFINED("");

    public final AccessoryType itemType;
    public final String label;

    /**
     * Delegating keeps itemType non-null for every constant that names no type.
     */
    FeatureCategory(String str) {
        this(str, AccessoryType.UNDEFINED);
    }

    FeatureCategory(String str, AccessoryType accessoryType) {
        this.label = str;
        this.itemType = accessoryType;
    }

    /**
     * Builds a fresh array on each call; a constant added to the enum must also be added here, or
     * this list will miss it.
     */
    public static FeatureCategory[] allValues() {
        return new FeatureCategory[]{LOOKS, WIG, FACE, EYE, MOUTH, ACCESSORY, EFFECTS, BACKGROUND, ANIMATION, BODYTUNER, SLIM, OBJECT_REMOVAL, TALLER, AI_ENHANCE, AI_HAIRSTYLE, BEARD, AI_TRANSFER, FACE_SWAP, AI_RETAKE, AI_REPLACE, AI_LIGHTING, EXPANSION, AI_EXPRESSION, AI_CLOTHING, AI_WARDROBE, AI_SCENE, IMAGE_TO_VIDEO, IMAGE_TO_IMAGE, PHOTO_REPAIR, AI_GROUP_PHOTO, AI_AGING, UNDEFINED};
    }
}
