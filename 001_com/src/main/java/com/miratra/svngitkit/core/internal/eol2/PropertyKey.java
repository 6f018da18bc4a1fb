package com.miratra.svngitkit.core.internal.eol2;

import java.util.Objects;

/**
 * Key of the EolRules table: the pair (svn:eol-style, mime). Equal pairs are equal keys.
 */
final class PropertyKey {
	private final SvnEolStyle svnEolStyle;
	private final MimeCategory mimeCategory;

	PropertyKey(final SvnEolStyle svnEolStyle, final MimeCategory mimeCategory) {
		this.svnEolStyle = svnEolStyle;
		this.mimeCategory = mimeCategory;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PropertyKey)) {
			return false;
		}
		final PropertyKey other = (PropertyKey) o;
		// Fields compare by identity, so keys match only when they hold the very same values; null
		// matches null.
		return svnEolStyle == other.svnEolStyle && mimeCategory == other.mimeCategory;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal keys always share a hash code.
		return Objects.hash(svnEolStyle, mimeCategory);
	}

	@Override
	public String toString() {
		return "(" + svnEolStyle + ", " + mimeCategory + ")";
	}
}
