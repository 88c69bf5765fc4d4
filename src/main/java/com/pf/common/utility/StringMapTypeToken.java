/*
 * Binds W6.a_2 to Map<String, String>; the constructor only calls super.
 */
package com.pf.common.utility;

import java.util.Map;

class StringMapTypeToken extends W6.a_2<Map<String, String>> {
	public StringMapTypeToken() {
		super();
	}
}
