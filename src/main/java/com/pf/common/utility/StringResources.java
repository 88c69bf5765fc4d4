/*
 * Looks up a string resource by id through the application context held by AppContextHolder.
 */
package com.pf.common.utility;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import base.AppContextHolder;

public abstract class StringResources {
	@NonNull
	public static String getString(@StringRes final int id) {
		return AppContextHolder.getContext().getResources().getString(id);
	}
}
