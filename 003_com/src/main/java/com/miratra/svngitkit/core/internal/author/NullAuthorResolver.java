/*
 * Resolves nothing: both lookups return null whatever the input.
 */
package com.miratra.svngitkit.core.internal.author;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

final class NullAuthorResolver implements AuthorResolver {

	@Override
	public String resolveName(PersonIdent author) {
		return null;
	}

	@Override
	public PersonIdent resolveIdent(String name, String email, Date date) {
		return null;
	}
}
