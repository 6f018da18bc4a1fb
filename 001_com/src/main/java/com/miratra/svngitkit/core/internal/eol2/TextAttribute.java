package com.miratra.svngitkit.core.internal.eol2;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains list of valid values for Git 'text' attribute and utility methods for converting between
 * SVN and Git EOL definition (when value is not specified explicitly).
 */
public enum TextAttribute {
	/**
	 * Attribute is set (= text)
	 */
	SET("set"),

	/**
	 * Attribute is unset (= binary)
	 */
	UNSET("unset"),

	/**
	 * Attribute is unspecified
	 */
	UNDEF("undef"),

	/**
	 * Attribute value is "auto"
	 */
	AUTO("auto"),

	;

	/**
	 * UNDEF yields null, meaning the attribute is left out. SET and UNSET return the shared
	 * constants, which fromSvnValue compares by identity.
	 */
	public static AttrValue toSvnValue(TextAttribute textAttribute) {
		switch (textAttribute) {
			case UNDEF:
				return null;
			case UNSET:
				return AttrValue.UNSET;
			case SET:
				return AttrValue.SET;
			default:
				return AttrValue.of(textAttribute.value);
		}
	}

	/**
	 * @param value attribute value, or <code>null</code> if unspecified
	 * @return this value that corresponds to the given "text" attribute value.
	 */
	@NotNull
	public static TextAttribute fromSvnValue(@Nullable final AttrValue value) {
		if (value == null) {
			return UNDEF;
		}

		if (value == AttrValue.SET) {
			return SET;
		}
		if (value == AttrValue.UNSET) {
			return UNSET;
		}

		if (value.getRaw().equalsIgnoreCase(AUTO.value)) {
			return AUTO;
		}

		// Any value other than auto, in any letter case, is read as unset, that is, binary.
		return UNSET;
	}

	private final String value;

	TextAttribute(final String value) {
		this.value = value;
	}

	/**
	 * @return the attribute value string.
	 */
	@NotNull
	public String getValue() {
		return value;
	}
}
