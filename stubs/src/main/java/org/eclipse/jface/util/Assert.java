/*
 * Stand-in for outside code that can't be had: Eclipse 4.26 no longer has org.eclipse.jface.util.Assert,
 * which GEF 3.2 calls. This fragment of org.eclipse.jface adds the members GEF calls and hands each on to
 * org.eclipse.core.runtime.Assert.
 */
package org.eclipse.jface.util;

public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	public static void isNotNull(Object object, String message) {
		org.eclipse.core.runtime.Assert.isNotNull(object, message);
	}

	public static boolean isTrue(boolean expression) {
		return org.eclipse.core.runtime.Assert.isTrue(expression);
	}

	public static boolean isTrue(boolean expression, String message) {
		return org.eclipse.core.runtime.Assert.isTrue(expression, message);
	}
}
