/*
 * Immutable pair of a ref and an int skip count, equal only when both parts match. hashCode XORs
 * the ref's hash with the count; for example, a ref hashing to 8 with skip 3 gives 11.
 */
package com.miratra.svngitkit.core.commit;

public class RefWithSkip {

	private final RefSpec2 ref;
	private final int skipCount;

	public RefWithSkip(RefSpec2 ref, int skipCount) {

		this.ref = ref;
		this.skipCount = skipCount;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		RefWithSkip other = (RefWithSkip)o;
		if (!(skipCount == other.skipCount && ref.equals(other.ref))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return ref.hashCode() ^ skipCount;
	}

	@Override
	public String toString() {

		return "ref=" + ref + ", skip=" + skipCount;
	}

	public RefSpec2 getRef() {

		return ref;
	}

	public int getSkipCount() {

		return skipCount;
	}
}
