package com.miratra.svngitkit.core.internal.eol2;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains list of valid values for Git 'eol' attribute and utility methods for converting between
 * attribute values and this enum.
 */
public enum EolStyle {
	/**
	 * Attribute is set
	 */
	SET("set"),

	/**
	 * Attribute is unspecified
	 */
	UNDEF("undef"),

	/**
	 * Attribute value is "lf"
	 */
	LF("lf"),

	/**
	 * Attribute value is "crlf"
	 */
	CRLF("crlf"),

	/**
	 * Attribute is unset.
	 */
	UNSET("unset"),

	;

	private final String value;

	/**
	 * Maps to the .gitattributes value. UNDEF yields null, so the attribute is left out. SET and
	 * UNSET return the shared constants, which fromSvnValue compares by identity. LF and CRLF use
	 * their lowercase names.
	 */
	@Nullable
	public static AttrValue toSvnValue(@NotNull EolStyle eolStyle) {
		switch (eolStyle) {
			case UNDEF:
				return null;
			case UNSET:
				return AttrValue.UNSET;
			case SET:
				return AttrValue.SET;
			default:
				return AttrValue.of(eolStyle.value);
		}
	}

	/**
	 * @param attrValue value from .gitattributes file
	 * @return Git eol attribute value that corresponds to the given attribute value.
	 * @see #getValue()
	 */
	@NotNull
	public static EolStyle fromSvnValue(@Nullable AttrValue attrValue) {
		if (attrValue == null)
			return UNDEF;

		if (attrValue == AttrValue.SET)
			return SET;
		if (attrValue == AttrValue.UNSET)
			return UNSET;

		// The comparison ignores case, so "LF" also maps to LF. Any other value falls back to
		// UNDEF.
		if (attrValue.getRaw().equalsIgnoreCase(LF.value))
			return LF;
		if (attrValue.getRaw().equalsIgnoreCase(CRLF.value))
			return CRLF;

		return UNDEF;
	}

	EolStyle(final String value) {
		this.value = value;
	}

	@NotNull
	public String getValue() {
		return value;
	}

	/**
	 * fromSvnValue under the name its callers use for an eol attribute value.
	 */
	@NotNull
	public static EolStyle fromAttribute(@Nullable AttrValue attrValue) {
		return fromSvnValue(attrValue);
	}
}
