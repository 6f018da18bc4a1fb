/*
 * Passes names through unchanged and builds identities in UTC. A null name becomes '(no author)',
 * and the email argument becomes the part after '@', so name 'jdoe' with email 'host' gives
 * 'jdoe@host'.
 */
package com.miratra.svngitkit.core.internal.author;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

final class IdentityAuthorResolver implements AuthorResolver {

	@Override
	public String resolveName(PersonIdent author) {
		return author.getName();
	}

	@Override
	public PersonIdent resolveIdent(String name, String email, Date date) {
		if (name == null) {
			name = "(no author)";
		}
		return new PersonIdent(name, name + "@" + email, date, TimeZone.getTimeZone("UTC"));
	}
}
