/*
 * Binds Gson's TypeToken to Map<String, String>; the constructor only calls super.
 */
package com.pf.common.utility;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringMapTypeToken extends TypeToken<Map<String, String>> {
	public StringMapTypeToken() {
		super();
	}
}
