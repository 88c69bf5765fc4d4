/*
 * Reads and writes strings in the Dart side's shared preferences file, under the keys as given
 * (the rule ReceiptStore's merge reads that file by). Writing null removes the key.
 */
package prefs

import android.content.Context

object FlutterStorage {
    private const val FILE = "FlutterSharedPreferences"

    fun getString(context: Context, key: String?): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null)

    fun setString(context: Context, key: String?, value: String?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
