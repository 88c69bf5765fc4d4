/*
 * Throws any Throwable, checked or not, without declaring it, using an unchecked cast to an erased
 * type parameter.
 */
package com.pf.common.utility;

public abstract class Throwables {
	/**
	 * Never returns; the return type lets callers write "throw propagate(e)".
	 */
	public static RuntimeException propagate(final Throwable e) {
		return (RuntimeException) rethrowUnchecked(e);
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
		throw (T) e;
	}

	// Throws e without declaring it; never returns normally.
	public static Throwable rethrowUnchecked(final Throwable e) {
		sneakyThrow(e);
		return null;
	}
}
