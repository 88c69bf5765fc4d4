/*
 * getHandle returns 0 for every argument, including a non-null object.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIEyebrow3dEditPoints {
	protected static long getHandle(UIEyebrow3dEditPoints obj) {
		return 0L;
	}
}
