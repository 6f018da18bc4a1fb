package org.eclipse.jgit.util;

/**
 * Common Object utility methods
 */
public class a {

	/**
	 * Compares two (potentially null) Objects for equality
	 *
	 * @param a
	 *            an object (may be null)
	 * @param b
	 *            an object (may be null)
	 * @return true if a and b are both null or equal
	 *
	 * @param <E>
	 *            type of the compared objects
	 */
	public static <E> boolean a(final E a, final E b) {
		// The identity test covers both-null and the same instance. A null b goes to a.equals,
		// which by contract returns false.
		return a == b || (a != null && a.equals(b));
	}

	private a() {
	}
}
