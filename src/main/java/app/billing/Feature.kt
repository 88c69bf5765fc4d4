/*
 * The features whose receipt ids ReceiptStore keeps; the Dart side names them by their names.
 */
package app.billing

enum class Feature {
    aiAvatar, aiHeadShot, aiHeadShotYCA, aiFashion, aiStudio, videoEnhance, aiImage, aiAgent,
    authCredit, authCreditReceipt, orderId, nonFinishedAuthCreditReceipt, signInAuthCreditReceipt,
    localUserReceipt, nonFinishedSubscriptionOrderId, successSubscriptionOrderId, imageToVideo,
    textToVideo, videoFaceSwap, videoLighting, videoDenoise, videoRepair, videoEnhanceV2,
    videoOutpainting, videoRemoval;

    companion object {
        /** The feature of this name, or null when there is none. */
        fun fromName(name: String): Feature? = entries.firstOrNull { it.name == name }
    }
}
