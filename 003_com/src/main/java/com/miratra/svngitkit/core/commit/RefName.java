/*
 * Immutable wrapper for a ref name string, compared and hashed by that string. toRef goes through
 * ofShortName, which keeps the name unchanged, so only HEAD or names starting with refs/ convert
 * without failing the ref check. HEAD_NAME holds the plain name HEAD.
 */
package com.miratra.svngitkit.core.commit;

public class RefName {
	public static final RefName HEAD_NAME = RefSpec2.HEAD.toRefName();

	public static boolean isRefName(String name) {
		return RefSpec2.isRef(name);
	}

	public static RefName of(String name) {
		return new RefName(name);
	}

	private final String name;

	private RefName(String name) {
		super();

		this.name = name;
	}

	@Override
	public String toString() {

		return name;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;

		if (obj == null || getClass() != obj.getClass())
			return false;

		final RefName other = (RefName)obj;
		if (!name.equals(other.name))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public String getName() {
		return name;
	}

	public RefSpec2 toRef() {
		return RefSpec2.ofShortName(getName());
	}
}
