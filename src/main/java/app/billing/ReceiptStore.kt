/*
 * Records order receipt ids for one feature in two SharedPreferences files and in a FlutterStorage
 * entry, and adds, removes, merges and lists them. The init block picks the storage keys from the
 * Feature, then folds any ids still held under those keys in the Flutter prefs file into the key
 * chain file. Each save writes a "[ts]"-stamped receipt both to the key chain list under idListKey
 * and to the FlutterStorage list under productId. Removal clears both lists by the id part before
 * "[ts]". getAllReceiptIds joins the two lists into one list ordered by stamp and strips the
 * stamps; all lists are stored as comma-joined strings.
 */
package app.billing

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import com.pf.common.utility.Logger
import prefs.FlutterStorage
import base.AppContextHolder

/**
 * Keeps the receipt ids and the pending item of one feature in two places:
 *
 *  - Flutter SharedPreferences  (`FlutterSharedPreferences` file)
 *  - KeyChain / direct prefs    (`key_chain_prefs` file)
 *
 * Receipt ids carry their save time after a `[ts]` marker.
 */
class ReceiptStore(context: Context?, feature: Feature, isProduction: Boolean) {

    /**
     * Every key chain change calls dataChanged() on this, so Android's backup service knows the
     * app's data has changed; the context is passed in as given, null included.
     */
    val backupManager = BackupManager(context)

    /**
     * Null when no context was given; every access goes through ?. so reads then yield null and
     * writes are skipped.
     */
    val flutterPrefs: SharedPreferences? =
        context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Holds the lists under idListKey and pendingListKey; mergeIdsForKey copies into this file.
     */
    val keyChainPrefs: SharedPreferences? =
        context?.getSharedPreferences("key_chain_prefs", Context.MODE_PRIVATE)

    /**
     * FlutterStorage key for this feature's local receipt list, set once in init from a companion
     * constant plus an optional suffix.
     */
    val productId: String
    /**
     * FlutterStorage key for the pending item; stays null for features whose init branch does not
     * set it.
     */
    var pendingItemId: String? = null
    /**
     * Null for the features whose branch sets it so, which makes getKeyChainIds return an empty
     * list and addToKeyChain skip its write.
     */
    var idListKey: String? = null
    /**
     * Second key folded by mergeStoredIds; only the features with a pending item set it.
     */
    var pendingListKey: String? = null

    /**
     * Drops every key chain entry whose part before "[ts]" equals that of id, so "A1" and
     * "A1[ts]99" both remove "A1[ts]42". An empty result removes the key rather than storing an
     * empty string.
     */
    fun removeId(id: String) {
        val keychainItem = getKeyChainIds().toMutableList()
        val searchId = id.split("[ts]").first()
        val filtered = keychainItem.filter { p ->
            p.split("[ts]").first() != searchId
        }
        if (filtered.isEmpty()) {
            keyChainPrefs?.edit()?.remove(idListKey)?.apply()
        } else {
            keyChainPrefs?.edit()?.putString(idListKey, filtered.joinToString(","))?.apply()
        }
        // Signals the backup service even when nothing matched.
        backupManager.dataChanged()
    }

    /**
     * Same matching as removeId but against the FlutterStorage list; an empty result is written as
     * an empty string, which getReceiptIds reads back as an empty list.
     */
    fun removeFromStorage(id: String) {
        val localItem = getReceiptIds().toMutableList()
        val searchId = id.split("[ts]").first()
        val filtered = localItem.filter { p ->
            p.split("[ts]").first() != searchId
        }
        FlutterStorage.setString(AppContextHolder.getContext(), productId, filtered.joinToString(","))
    }

    /**
     * Called from init once the keys are set; it only has work to do while the Flutter prefs file
     * still holds one of these keys.
     */
    fun mergeStoredIds() {
        mergeIdsForKey(pendingListKey)
        mergeIdsForKey(idListKey)
    }

    // Moves the ids kept under this key in the Flutter prefs into the key chain prefs.
    private fun mergeIdsForKey(key: String?) {
        // A missing or empty Flutter entry means nothing to move, and the key chain entry is left
        // unchanged.
        val flutterStr = flutterPrefs?.getString(key, null)
        if (flutterStr.isNullOrEmpty()) return
        val keyChainStr = keyChainPrefs?.getString(key, null)
        val flutterIds = flutterStr.split(",").filter { it.isNotEmpty() }.distinct()
        val keyChainIds = keyChainStr?.split(",")?.filter { it.isNotEmpty() }?.distinct()
        // Flutter ids come first, then key chain ids not yet seen; e.g. Flutter "a,b,a" and key
        // chain "b,c" give "a,b,c".
        val merged = (flutterIds + (keyChainIds ?: emptyList())).distinct()
        keyChainPrefs?.edit()?.putString(key, merged.joinToString(","))?.apply()
        // The Flutter entry is removed after the merged list is written, so a later call finds
        // nothing and returns early.
        flutterPrefs?.edit()?.remove(key)?.apply()
    }

    /**
     * Replaces each stored entry whose pfKey matches the new receipt's, then appends the receipt
     * as well, so a match leaves two equal entries that distinct() in getReceiptIds folds into
     * one. pfKey runs on the whole string here, "[ts]" stamp included, so a saveReceipt value
     * without "[pf]" matches only an identical entry.
     */
    fun addToStorage(productReceipt: String) {
        val localItem = getReceiptIds().toMutableList()
        val pfString = productReceipt.run { pfKey(this) }
        val mappedStore = localItem.map { pid -> if (pfKey(pid) == pfString) productReceipt else pid }.toMutableList()
        mappedStore.add(productReceipt)
        FlutterStorage.setString(AppContextHolder.getContext(), productId, mappedStore.joinToString(","))
    }

    /**
     * Same replace-then-append as addToStorage, on the key chain list; without an idListKey
     * nothing is written, but dataChanged() still runs.
     */
    fun addToKeyChain(productReceipt: String) {
        val keychainItem = getKeyChainIds().toMutableList()
        val pfString = productReceipt.run { pfKey(this) }
        val mappedChain = keychainItem.map { pid -> if (pfKey(pid) == pfString) productReceipt else pid }.toMutableList()
        mappedChain.add(productReceipt)
        if (idListKey != null) {
            keyChainPrefs?.edit()?.putString(idListKey, mappedChain.joinToString(","))?.apply()
        }
        backupManager.dataChanged()
    }

    /**
     * Counterpart of setPendingItem: writes null under the same pendingItemId key.
     */
    fun clearPendingItem() {
        FlutterStorage.setString(AppContextHolder.getContext(), pendingItemId, null)
    }

    /**
     * Key chain first, then FlutterStorage; only the key chain step notifies the backup service.
     */
    fun removeReceipt(id: String) {
        removeId(id)
        removeFromStorage(id)
    }

    /**
     * Builds one list in three passes, so insertSorted sees key-chain-only entries first, then
     * local-only ones, then entries present in both. Membership is exact string equality, stamp
     * included.
     */
    fun getAllReceiptIds(): List<String> {
        val allItem = mutableListOf<String>()
        val keychainItem = getKeyChainIds()
        val localItem = getReceiptIds()

        val sharedItems = mutableListOf<String>()
        for (item in keychainItem) {
            if (item in localItem) {
                sharedItems.add(item)
            } else {
                insertSorted(allItem, item)
            }
        }
        for (item in localItem) {
            if (item in keychainItem) continue
            insertSorted(allItem, item)
        }
        for (item in sharedItems) {
            insertSorted(allItem, item)
        }
        Logger.debug("getAllReceiptId", allItem.joinToString(", "))
        // Stamps are dropped only after ordering, e.g. "A1[ts]42" comes back as "A1".
        return allItem.map { item -> item.split("[ts]").first() }
    }

    // Keeps the list ordered by timestamp; of receipts with the same key only the oldest stays.
    private fun insertSorted(receipts: MutableList<String>, newReceipt: String) {
        // Walks the list front to back and stops at the first entry that either shares the new key
        // or has a later stamp. With a shared key, the entry is replaced only if the new stamp is
        // strictly smaller; with a later stamp, the new receipt is inserted before it; with
        // neither, it is appended. E.g. into ["a[ts]5","b[ts]9"], "c[ts]7" lands at index 1 and
        // "a[ts]3" replaces index 0.
        val timestamp = tsValue(newReceipt)
        // The key is pfKey of the part before "[ts]", unlike addToStorage and addToKeyChain, which
        // pass the full string.
        val key = pfKey(newReceipt.split("[ts]").first())
        for (i in receipts.indices) {
            val existing = receipts[i]
            val existingTimestamp = tsValue(existing)
            val existingKey = pfKey(existing.split("[ts]").first())
            if (existingKey == key) {
                if (timestamp < existingTimestamp) {
                    receipts[i] = newReceipt
                }
                return
            }
            if (existingTimestamp > timestamp) {
                receipts.add(i, newReceipt)
                return
            }
        }
        receipts.add(newReceipt)
    }

    /**
     * Number after the last "[ts]"; a missing marker or a non-numeric tail gives 0, e.g. "a[ts]42"
     * is 42 while "a" and "a[ts]x" are 0.
     */
    private fun tsValue(receipt: String): Long =
        receipt.split("[ts]").let { if (it.size > 1) it.last().toLongOrNull() ?: 0L else 0L }

    /**
     * Text between the first and second "[pf]", or the whole string when there is no marker:
     * "x[pf]k" and "x[pf]k[pf]y" give "k", and "k" gives "k".
     */
    private fun pfKey(receipt: String): String =
        receipt.split("[pf]").let { if (it.size > 1) it[1] else it.first() }

    /**
     * A missing value becomes "", which splits to one empty item that the filter drops; distinct()
     * also folds the duplicates addToStorage can write.
     */
    fun getReceiptIds(): List<String> {
        val raw = FlutterStorage.getString(AppContextHolder.getContext(), productId) ?: ""
        return raw.split(",").filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Empty string when nothing is stored.
     */
    fun getPendingItem(): String =
        FlutterStorage.getString(AppContextHolder.getContext(), pendingItemId) ?: ""

    /**
     * Empty list when idListKey is null, the prefs are absent or the key is unset.
     */
    fun getKeyChainIds(): List<String> {
        val raw = idListKey?.let { keyChainPrefs?.getString(it, null) } ?: ""
        return raw.split(",").filter { it.isNotEmpty() }.distinct()
    }

    /**
     * The parameter shadows the productId property; the argument is what gets stored under
     * pendingItemId.
     */
    fun setPendingItem(productId: String) {
        FlutterStorage.setString(AppContextHolder.getContext(), pendingItemId, productId)
    }

    /**
     * Empty ids are ignored. The receipt is the id plus "[ts]" and the current Unix time in
     * seconds, e.g. "A1[ts]42"; it goes to the key chain first, then to FlutterStorage.
     */
    fun saveReceipt(orderId: String) {
        if (orderId.isNotEmpty()) {
            val receipt = "$orderId[ts]${System.currentTimeMillis() / 1000}"
            addToKeyChain(receipt)
            addToStorage(receipt)
        }
    }

    /**
     * Base FlutterStorage keys; init appends "_PRODUCTION" to them when isProduction is false.
     */
    companion object {
        const val aiAvatarIapId = "YCE_Beta_IAP_ID"
        const val aiAvatarPendingItemId = "YCE_Beta_Pending_Item"

        const val videoEnhanceIapId = "YCE_VideoEnhance_Beta_IAP_ID"

        const val authCreditIapId = "YCE_Auth_Credit_Beta_IAP_ID"
        const val authCreditReceiptIapId = "YCE_Auth_Credit_Beta_Receipt_IAP_ID"

        const val aiHeadShotIapId = "YCE_AiHeadshot_Beta_IAP_ID"
        const val aiHeadShotPendingItemId = "YCE_AiHeadshot_Beta_Pending_Item"

        const val aiHeadShotYcaIapId = "YCA_AiHeadshot_Beta_IAP_ID"
        const val aiHeadShotYcaPendingItemId = "YCA_AiHeadshot_Beta_Pending_Item"

        const val aiFashionIapId = "YCE_AiFashion_Beta_IAP_ID"
        const val aiFashionPendingItemId = "YCE_AiFashion_Beta_Pending_Item"

        const val aiStudioIapId = "YCE_AiStudio_Beta_IAP_ID"
        const val aiStudioPendingItemId = "YCE_AiStudio_Beta_Pending_Item"

        const val orderIdIapId = "YCE_Order_ID_Beta_IAP_ID"

        const val nonFinishedCreditReceiptIapId = "YCE_Non_Finished_Credit_Receipt_Beta_IAP_ID"
        const val signInCreditReceiptIapId = "YCE_Sign_In_Credit_Receipt_Beta_IAP_ID"
        const val localUserReceiptIapId = "YCE_Local_User_Receipt_Beta_IAP_ID"

        const val nonFinishedSubscriptionOrderIdIapId = "YCE_Non_Finished_Subscription_Order_ID_Beta_IAP_ID"
        const val successSubscriptionOrderIdIapId = "YCE_Success_Subscription_Order_ID_Beta_IAP_ID"

        const val aiImageIapId = "YCE_AiImage_Beta_IAP_ID"
        const val aiAgentIapId = "YCE_AiAgent_Beta_IAP_ID"

        const val imageToVideoIapId = "YCE_ImageToVideo_Beta_IAP_ID"
        const val textToVideoIapId = "YCE_TextToVideo_Beta_IAP_ID"
        const val videoFaceSwapIapId = "YCE_VideoFaceSwap_Beta_IAP_ID"
        const val videoLightingIapId = "YCE_VideoLighting_Beta_IAP_ID"
        const val videoDenoiseIapId = "YCE_VideoDenoise_Beta_IAP_ID"
        const val videoRepairIapId = "YCE_VideoRepair_Beta_IAP_ID"
        const val videoEnhanceV2IapId = "YCE_VideoEnhanceV2_Beta_IAP_ID"
        const val videoOutpaintingIapId = "YCE_VideoOutpainting_Beta_IAP_ID"
        const val videoRemovalIapId = "YCE_VideoRemoval_Beta_IAP_ID"
    }

    /**
     * Every branch must assign productId, since it is a val; branches without a pending item leave
     * pendingItemId and pendingListKey null.
     */
    init {
        when (feature) {
            Feature.aiAvatar -> {
                // isProduction true keeps the constant as is; false gives e.g.
                // "YCE_Beta_IAP_ID_PRODUCTION".
                productId = aiAvatarIapId + (if (isProduction) "" else "_PRODUCTION")
                pendingItemId = aiAvatarPendingItemId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "aiAvatarCloudIds"
                pendingListKey = "aiAvatarPendingItem"
            }
            Feature.aiHeadShot -> {
                productId = aiHeadShotIapId + (if (isProduction) "" else "_PRODUCTION")
                pendingItemId = aiHeadShotPendingItemId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "aiHeadshotICloudIds"
                pendingListKey = "aiHeadshotPendingItem"
            }
            Feature.aiHeadShotYCA -> {
                productId = aiHeadShotYcaIapId + (if (isProduction) "" else "_PRODUCTION")
                pendingItemId = aiHeadShotYcaPendingItemId + (if (isProduction) "" else "_PRODUCTION")
                // Same key chain keys as aiHeadShot, so both features read and write one key chain
                // list while keeping separate FlutterStorage keys.
                idListKey = "aiHeadshotICloudIds"
                pendingListKey = "aiHeadshotPendingItem"
            }
            Feature.aiFashion -> {
                productId = aiFashionIapId + (if (isProduction) "" else "_PRODUCTION")
                pendingItemId = aiFashionPendingItemId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "aiFashionICloudIds"
                pendingListKey = "aiFashionPendingItem"
            }
            Feature.aiStudio -> {
                productId = aiStudioIapId + (if (isProduction) "" else "_PRODUCTION")
                pendingItemId = aiStudioPendingItemId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "aiStudioICloudIds"
                pendingListKey = "aiStudioPendingItem"
            }
            Feature.videoEnhance -> {
                productId = videoEnhanceIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "videoEnhanceICloudIds"
            }
            Feature.aiImage -> {
                productId = aiImageIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.aiAgent -> {
                productId = aiAgentIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.authCredit -> {
                productId = authCreditIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "authCreditICloudIds"
            }
            Feature.authCreditReceipt -> {
                productId = authCreditReceiptIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "authCreditReceiptICloudIds"
            }
            Feature.orderId -> {
                productId = orderIdIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "aiOrderIdICloudIds"
            }
            Feature.nonFinishedAuthCreditReceipt -> {
                productId = nonFinishedCreditReceiptIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "nonFinishedAuthCreditReceiptICloudIds"
            }
            Feature.signInAuthCreditReceipt -> {
                productId = signInCreditReceiptIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "signInAuthCreditReceiptICloudIds"
            }
            Feature.localUserReceipt -> {
                productId = localUserReceiptIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "localUserReceiptICloudIds"
            }
            Feature.nonFinishedSubscriptionOrderId -> {
                productId = nonFinishedSubscriptionOrderIdIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "nonFinishedSubscriptionOrderIdICloudIds"
            }
            Feature.successSubscriptionOrderId -> {
                productId = successSubscriptionOrderIdIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = "successSubscriptionOrderIdICloudIds"
            }
            Feature.imageToVideo -> {
                productId = imageToVideoIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.textToVideo -> {
                productId = textToVideoIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoFaceSwap -> {
                productId = videoFaceSwapIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoLighting -> {
                productId = videoLightingIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoDenoise -> {
                productId = videoDenoiseIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoRepair -> {
                productId = videoRepairIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoEnhanceV2 -> {
                productId = videoEnhanceV2IapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoOutpainting -> {
                productId = videoOutpaintingIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
            Feature.videoRemoval -> {
                productId = videoRemovalIapId + (if (isProduction) "" else "_PRODUCTION")
                idListKey = null
            }
        }
        // Runs last because it needs the keys chosen above. This block follows the property
        // initializers, so flutterPrefs and keyChainPrefs already exist here; moved above them,
        // they would still be null.
        mergeStoredIds()
    }
}
