/*
 * Serves a Flutter method channel whose calls read and write receipt ids and pending items through
 * ReceiptStore. onAttachedToEngine must run first: it captures the application context, creates
 * the channel and registers this object as its handler. onDetachedFromEngine unregisters the
 * handler and drops the context. onMethodCall routes each method name to a private handler, which
 * reads feature and isTestServer (and sometimes id) from the argument map, builds a fresh
 * ReceiptStore for that feature and server, and replies on the Result. A missing or mistyped
 * argument throws instead of replying.
 */
package app.billing

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**  keyChainPlugin**/
class KeyChainPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
    }

    /**
     * Application context taken from the engine binding; it is null before attach and after
     * detach, and each ReceiptStore receives it as it stands.
     */
    var context: Context? = null
    var channel: MethodChannel? = null
    var messenger: BinaryMessenger? = null
    /**
     * Both this and preferences are created on attach, and detach leaves them set.
     */
    var backupManager: BackupManager? = null
    /**
     * Opened in private mode under the name key_chain_prefs when the plugin attaches.
     */
    var preferences: SharedPreferences? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.messenger = binding.binaryMessenger
        this.context = binding.applicationContext
        this.backupManager = BackupManager(context)
        this.preferences = this.context?.getSharedPreferences("key_chain_prefs", Context.MODE_PRIVATE)
        // The channel name must match the name the Dart side invokes, or calls never reach
        // onMethodCall.
        channel = MethodChannel(messenger!!, "plugins.yce/keyChainService")
        channel?.setMethodCallHandler(this)
    }

    /**
     * Clearing the handler stops the engine from routing calls here; messenger, backupManager and
     * preferences keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Method names are matched exactly, including the lower-case i in getiCloudReceiptId; any
     * other name replies notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setICloudId" -> setICloudId(call, result)
            "getICloudIds" -> getICloudIds(call, result)
            "getiCloudReceiptId" -> getICloudReceiptId(call, result)
            "deleteICloudId" -> deleteICloudId(call, result)
            "getKeychainReceiptId" -> getKeychainReceiptId(call, result)
            "setPendingItem" -> setPendingItem(call, result)
            "getPendingItem" -> getPendingItem(call, result)
            "deletePendingItem" -> deletePendingItem(call, result)
            "getRedeemList" -> getRedeemList(call, result)
            "deleteRedeemItem" -> deleteRedeemItem(call, result)
            else -> result.notImplemented()
        }
    }

    private fun setICloudId(call: MethodCall, result: Result) {
        // The call is logged before its arguments are parsed, so a malformed call still shows up
        // in the log.
        Logger.debug("KeyChainService", "setBackupId: $call")
        // A null argument payload fails this !! before any key is checked.
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            // as? String turns both a missing key and a value of another type into null, which the
            // elvis turns into an exception; for example, an id sent as a number fails here.
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val key = args.let {
            it["id"] as? String ?: throw IllegalStateException("id can't not be null")
        }
        // A feature name that fromName does not recognise returns null, which makes this !! throw.
        val feature = Feature.fromName(featureFlag)!!
        // A new store is built on every call from the current context, feature and server flag, so
        // the plugin keeps no store state between calls.
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        receiptStore.saveReceipt(key)
        result.success(null)
    }

    private fun getICloudIds(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // The value of allReceiptIds is sent back as it is, so it must be a type the channel codec
        // can encode.
        val allKeys = receiptStore.getAllReceiptIds()
        result.success(allKeys)
    }

    private fun getICloudReceiptId(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // keyChainIds is returned as the reply with no conversion.
        result.success(receiptStore.getKeyChainIds())
    }

    private fun deleteICloudId(call: MethodCall, result: Result) {
        // Logged before parsing, just like setICloudId.
        Logger.debug("KeyChainService", "deleteBackupIds: $call")
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val key = args.let {
            it["id"] as? String ?: throw IllegalStateException("id can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // The id removed here is read from the same id key that setICloudId saves.
        receiptStore.removeReceipt(key)
        result.success(null)
    }

    private fun getKeychainReceiptId(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // receiptIds is returned as the reply with no conversion.
        result.success(receiptStore.getReceiptIds())
    }

    private fun setPendingItem(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val id = args.let {
            it["id"] as? String ?: throw IllegalStateException("id can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        receiptStore.setPendingItem(id)
        // Success is reported as true here, where setICloudId replies with null.
        result.success(true)
    }

    private fun getPendingItem(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // Whatever the store's getPendingItem returns goes straight back as the reply, null
        // included.
        result.success(receiptStore.getPendingItem())
    }

    private fun deletePendingItem(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        val featureFlag = args.let {
            it["feature"] as? String ?: throw IllegalStateException("feature can't not be null")
        }
        val isTestServer = args.let {
            it["isTestServer"] as? Boolean ?: throw IllegalStateException("isTestServer can't not be null")
        }
        val feature = Feature.fromName(featureFlag)!!
        val receiptStore = ReceiptStore(context, feature, isTestServer)
        // The pending item is cleared for this feature and server only, and the reply is true.
        receiptStore.clearPendingItem()
        result.success(true)
    }

    //Android code is not implemented
    private fun getRedeemList(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        // Here feature must be an Int rather than the String the other handlers read; a missing or
        // non-Int value throws, and otherwise the reply is null.
        args["feature"] as? Int ?: throw IllegalStateException("feature can't not be null")
        result.success(null)
    }

    //Android code is not implemented
    private fun deleteRedeemItem(call: MethodCall, result: Result) {
        val args = call.arguments<Map<*, *>>()!!
        // Only the id argument is checked, and it must be a String; when it is, the reply is
        // always null.
        args["id"] as? String ?: throw IllegalStateException("feature can't not be null")
        result.success(null)
    }
}
