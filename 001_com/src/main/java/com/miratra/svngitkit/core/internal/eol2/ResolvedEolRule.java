/*
 * EolRule whose SVN values are treated as final: hasUnresolved is always false and resolve returns
 * this same object. It makes public the SVN values that EolRule keeps protected, which lets
 * callers build lookup keys from them.
 */
package com.miratra.svngitkit.core.internal.eol2;

import org.jetbrains.annotations.NotNull;

/**
 * EOL rule whose SVN values have no fallback values left.
 */
public class ResolvedEolRule extends EolRule {
	protected ResolvedEolRule(
			final TextAttribute textAttribute,
			final EolStyle eolAttribute,
			final SvnEolStyle svnEolStyle,
			final MimeCategory svnMimeType) {
		super(textAttribute, eolAttribute, svnEolStyle, svnMimeType);
	}

	@Override
	public boolean hasUnresolved() {
		return false;
	}

	@Override
	public ResolvedEolRule resolve(boolean isGit) {
		return this;
	}

	@NotNull
	public SvnEolStyle getSvnEolStyle() {
		return svnEolStyle;
	}

	@NotNull
	public MimeCategory getSvnMimeType() {
		return svnMimeType;
	}
}
