package com.miratra.svngitkit.core.internal.eol2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperty;

/**
 * Contains list of valid values for SVN 'mime-type' property and utility methods for converting between
 * SVN and Git EOL definition (when MIME type is not specified explicitly).
 */
public enum MimeCategory {
	UNSET(null),
	TEXT("text/plain"),
	BINARY("application/octet-stream"),

	/**
	 * Fallback values: with isGit set they resolve to BINARY, otherwise to UNSET or TEXT
	 * respectively.
	 */
	UNSET_OR_BINARY(UNSET.value),
	TEXT_OR_BINARY(TEXT.value),
	;

	private final String value;

	@NotNull
	public static MimeCategory fromMimeType(@Nullable final String mimeType) {
		if (mimeType == null)
			return UNSET;

		if (SVNProperty.isTextMimeType(mimeType))
			return TEXT;

		return BINARY;
	}

	/**
	 * True only for null, "text/plain" and "application/octet-stream". Any other type, such as
	 * "text/html", maps to a category whose value differs.
	 */
	public static boolean isValidMimeType(@Nullable final String mimeType) {
		return mimeType == null || mimeType.equals(fromMimeType(mimeType).getValue());
	}

	MimeCategory(final String value) {
		this.value = value;
	}

	@Nullable
	public String getValue() {
		return value;
	}

	@Nullable
	public String getEffectiveValue(boolean isGit) {
		if (isGit && hasBinaryFallback()) {
			return MimeCategory.BINARY.value;
		}

		return value;
	}

	public MimeCategory resolve(boolean isGit) {
		if (!hasBinaryFallback()) {
			return this;
		}

		return fromMimeType(getEffectiveValue(isGit));
	}

	public boolean hasBinaryFallback() {
		return this == TEXT_OR_BINARY
				|| this == UNSET_OR_BINARY;
	}
}
