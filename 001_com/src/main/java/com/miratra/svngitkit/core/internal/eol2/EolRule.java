/*
 * Holds one row of the EOL translation table, pairing Git "text" and "eol" attribute values with
 * an SVN eol-style and MIME category. The SVN side may hold fallback values such as
 * NATIVE_OR_UNSET or UNSET_OR_BINARY. resolve(isGit) turns them into concrete values through each
 * enum's own resolve and returns a ResolvedEolRule.
 */
package com.miratra.svngitkit.core.internal.eol2;

import com.miratra.svngitkit.core.internal.Log;

/**
 * Contains the most generic description of the EOL rule.
 */
public class EolRule {
	private final TextAttribute textAttribute;

	private final EolStyle eolAttribute;

	protected final SvnEolStyle svnEolStyle;

	protected final MimeCategory svnMimeType;

	/**
	 * Takes the SVN values first, then delegates to the attribute-first overload, so both argument
	 * orders build the same rule.
	 */
	public static EolRule create(
			final SvnEolStyle svnEolStyle,
			final MimeCategory svnMimeType,

			final TextAttribute textAttribute,
			final EolStyle eolAttribute) {
		return create(textAttribute, eolAttribute, svnEolStyle, svnMimeType);
	}

	public static EolRule create(
			final TextAttribute textAttribute,
			final EolStyle eolAttribute,

			final SvnEolStyle svnEolStyle,
			final MimeCategory svnMimeType) {
		return new EolRule(textAttribute, eolAttribute, svnEolStyle, svnMimeType);
	}

	protected EolRule(
			final TextAttribute textAttribute,
			final EolStyle eolAttribute,

			final SvnEolStyle svnEolStyle,
			final MimeCategory svnMimeType
	) {
		this.textAttribute = textAttribute;
		this.eolAttribute = eolAttribute;

		this.svnEolStyle = svnEolStyle;
		this.svnMimeType = svnMimeType;
	}

	@Override
	public String toString() {
		return "GsEolRule{" +
				"textAttributeValue=" + textAttribute +
				", eolAttributeValue=" + eolAttribute +
				", svnEolStyleValue=" + svnEolStyle +
				", svnMimeTypeValue=" + svnMimeType +
				'}';
	}

	public TextAttribute getTextAttribute() {
		return textAttribute;
	}

	public EolStyle getEolAttribute() {
		return eolAttribute;
	}

	/**
	 * True when either SVN value still carries a fallback, e.g. LF_OR_UNSET or TEXT_OR_BINARY.
	 */
	public boolean hasUnresolved() {
		return svnEolStyle.hasUnsetFallback() || svnMimeType.hasBinaryFallback();
	}

	/**
	 * For example, NATIVE_OR_UNSET becomes UNSET when isGit is true and NATIVE when false; the Git
	 * values are copied unchanged.
	 */
	public ResolvedEolRule resolve(boolean isGit) {
		return new ResolvedEolRule(textAttribute, eolAttribute,
				svnEolStyle.resolve(isGit),
				svnMimeType.resolve(isGit));
	}

	/**
	 * Precondition: no fallbacks. That makes passing false harmless, because values without a
	 * fallback resolve to themselves.
	 */
	public ResolvedEolRule toResolved() {
		Log.require(!hasUnresolved());
		return resolve(false);
	}
}
