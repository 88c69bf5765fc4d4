/*
 * Marker interfaces extending SharedPreferences and its Editor, adding no members.
 */
package com.pf.common.utility;

import android.content.SharedPreferences;

public interface SharedPrefs extends SharedPreferences {
	interface SharedPrefsEditor extends SharedPreferences.Editor {
	}
}
