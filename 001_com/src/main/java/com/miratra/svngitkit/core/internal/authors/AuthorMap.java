/*
 * Translates identities in both directions over a list of author entries. Git to SVN:
 * mapAuthorName looks for an entry matching both name and email, then email alone, then name
 * alone. SVN to Git: mapIdent looks up an entry by SVN name and builds a PersonIdent in UTC. Each
 * search scans the list in order, so the first matching entry wins when two entries match. When
 * nothing matches, the optional fallback resolver answers, or the result is null if there is none.
 */
package com.miratra.svngitkit.core.internal.authors;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthorMap implements IdentityResolver, Iterable<AuthorEntry> {

	private final List<AuthorEntry> entries;
	private final IdentityResolver fallback;
	private final boolean strict;

	AuthorMap(@NotNull List<AuthorEntry> entries, @Nullable IdentityResolver fallback, boolean strict) {
		this.entries = entries;
		this.fallback = fallback;
		this.strict = strict;
	}

	@Nullable
	public String mapAuthorName(@NotNull PersonIdent personIdent) {
		String email = personIdent.getEmailAddress();
		String name = personIdent.getName();
		AuthorEntry entry = findByNameAndEmail(name, email);
		// unless strict, an entry matching only the email or only the name is accepted as well
		if (entry == null && !strict)
			entry = findByEmail(email);
		if (entry == null && !strict)
			entry = findByName(name);
		// The fallback receives the original ident unchanged, so it can apply its own rule, for
		// example IdentityResolver.DEFAULT returning the Git name as it is.
		return entry == null ? fallbackAuthorName(personIdent) : entry.getSvnName();
	}

	@Nullable
	public PersonIdent mapIdent(@Nullable String authorName, @NotNull String revId, @NotNull Date when) {
		// A null author is looked up as "", so it can only hit an entry whose SVN name is empty.
		AuthorEntry entry = findBySvnName(authorName == null ? "" : authorName);
		return entry == null
				? fallbackIdent(authorName, revId, when)
				: new PersonIdent(entry.getGitName(), entry.getEmail(), when, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The entries are returned in insertion order, which is the order the map files write them in.
	 */
	public Iterator<AuthorEntry> iterator() {
		return entries.iterator();
	}

	@Nullable
	private IdentityResolver getFallback() {
		return fallback;
	}

	private boolean hasFallback() {
		return getFallback() != null;
	}

	@Nullable
	private String fallbackAuthorName(@NotNull PersonIdent personIdent) {
		if (!hasFallback())
			return null;
		else
			return getFallback().mapAuthorName(personIdent);
	}

	@Nullable
	private PersonIdent fallbackIdent(@Nullable String authorName, @NotNull String revId, @NotNull Date when) {
		if (!hasFallback())
			return null;
		else
			return getFallback().mapIdent(authorName, revId, when);
	}

	@Nullable
	private AuthorEntry findByNameAndEmail(@NotNull String name, @NotNull String email) {
		for (AuthorEntry entry : entries)
			if (entry.matchesName(name) && entry.matchesEmail(email))
				return entry;
		return null;
	}

	@Nullable
	private AuthorEntry findByName(@NotNull String name) {
		for (AuthorEntry entry : entries)
			if (entry.matchesName(name))
				return entry;
		return null;
	}

	@Nullable
	private AuthorEntry findByEmail(@NotNull String email) {
		for (AuthorEntry entry : entries)
			if (entry.matchesEmail(email))
				return entry;
		return null;
	}

	@Nullable
	private AuthorEntry findBySvnName(@NotNull String svnName) {
		for (AuthorEntry entry : entries)
			if (entry.matchesSvnName(svnName))
				return entry;
		return null;
	}

}
