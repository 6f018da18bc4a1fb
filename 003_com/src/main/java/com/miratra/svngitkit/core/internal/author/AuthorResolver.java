/*
 * Maps a Git person to a name, and a name and email back to a Git person; DEFAULT passes names
 * through, NONE resolves nothing.
 */
package com.miratra.svngitkit.core.internal.author;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public interface AuthorResolver {

	AuthorResolver DEFAULT = new IdentityAuthorResolver();
	AuthorResolver NONE = new NullAuthorResolver();

	String resolveName(PersonIdent author);

	PersonIdent resolveIdent(String name, String email, Date date);
}
