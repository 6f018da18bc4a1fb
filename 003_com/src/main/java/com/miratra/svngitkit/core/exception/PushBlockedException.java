package com.miratra.svngitkit.core.exception;

import com.miratra.svngitkit.core.commit.RefWithSkip;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.util.Collection;
import java.util.Iterator;

/**
 * Raised when commits to push depend on commits of refs that are not part of the push; the
 * message names those refs.
 */
public class PushBlockedException extends GitKitException2 {

	private final Collection refs;

	/**
	 * refs holds RefWithSkip elements; it is kept as passed.
	 */
	public PushBlockedException(Collection refs) {
		super(buildMessage(refs));
		this.refs = refs;
	}

	public Collection getRefs() {
		return refs;
	}

	private static String buildMessage(Collection refs) {
		final StringBuilder sb = new StringBuilder();
		sb.append("Merge commit depends on other branches which have not been included for this dcommit: ");
		for (final Iterator it = refs.iterator(); it.hasNext();) {
			sb.append(((RefWithSkip) it.next()).getRef()).append(' ');
		}
		return sb.toString();
	}
}
