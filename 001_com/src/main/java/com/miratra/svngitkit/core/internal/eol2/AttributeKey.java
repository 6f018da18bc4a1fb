package com.miratra.svngitkit.core.internal.eol2;

import java.util.Objects;

/**
 * Key of the EolRules table: the pair (text, eol). Equal pairs are equal keys.
 */
final class AttributeKey {
	private final TextAttribute textAttribute;
	private final EolStyle eolAttribute;

	AttributeKey(final TextAttribute textAttribute, final EolStyle eolAttribute) {
		this.textAttribute = textAttribute;
		this.eolAttribute = eolAttribute;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AttributeKey)) {
			return false;
		}
		final AttributeKey other = (AttributeKey) o;
		// Fields compare by identity, so keys match only when they hold the very same values; null
		// matches null.
		return textAttribute == other.textAttribute && eolAttribute == other.eolAttribute;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal keys always share a hash code.
		return Objects.hash(textAttribute, eolAttribute);
	}

	@Override
	public String toString() {
		return "(" + textAttribute + ", " + eolAttribute + ")";
	}
}
