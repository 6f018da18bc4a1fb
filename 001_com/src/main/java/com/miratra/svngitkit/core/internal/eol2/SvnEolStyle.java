package com.miratra.svngitkit.core.internal.eol2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains list of valid values for SVN 'eol-style' property and utility methods for converting between
 * SVN and Git EOL definition (when value is not specified explicitly).
 */
public enum SvnEolStyle {
	UNSET(null),
	CR("CR"),
	LF("LF"),
	CRLF("CRLF"),
	NATIVE("native"),

	/**
	 * Native, or unset when resolved with isGit set
	 */
	NATIVE_OR_UNSET(NATIVE.value),
	LF_OR_UNSET(LF.value),
	CR_OR_UNSET(CR.value),
	CRLF_OR_UNSET(CRLF.value),
	;

	private final String value;

	@NotNull
	public static SvnEolStyle fromString(@Nullable final String value) {
		if (value == null)
			return UNSET;

		if ("CR".equals(value))
			return CR;
		if ("LF".equals(value))
			return LF;
		if ("CRLF".equals(value))
			return CRLF;
		if ("native".equals(value))
			return NATIVE;
		// Unknown strings, including other letter cases such as "lf", map to UNSET.
		return UNSET;
	}

	/**
	 * True for null and the exact names only, so "lf" is invalid.
	 */
	public static boolean isValidValue(@Nullable final String eol) {
		return eol == null || eol.equals(fromString(eol).getValue());
	}

	SvnEolStyle(final String value) {
		this.value = value;
	}

	/**
	 * @return this eol_style attribute value
	 */
	@Nullable
	public String getValue() {
		return value;
	}

	/**
	 * @param isGit controls whether to fallback to {@code UNSET} or not
	 * @return {@code UNSET} value if corresponding {@link #hasUnsetFallback} is true and isGit is set
	 */
	@Nullable
	public String getEffectiveValue(boolean isGit) {
		if (isGit && hasUnsetFallback()) {
			return UNSET.value;
		}

		return value;
	}

	/**
	 * Resolves a value with unset fallback to its effective value; other values are returned as is.
	 */
	public SvnEolStyle resolve(boolean isGit) {
		if (!hasUnsetFallback()) {
			return this;
		}

		return fromString(getEffectiveValue(isGit));
	}

	public boolean hasUnsetFallback() {
		return this == CRLF_OR_UNSET
				|| this == LF_OR_UNSET
				|| this == NATIVE_OR_UNSET
				|| this == CR_OR_UNSET;
	}
}
