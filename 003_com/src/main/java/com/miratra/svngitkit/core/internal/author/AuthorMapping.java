/*
 * Translates between a person's name and email and a canonical name using an ordered list of
 * entries. When no entry matches, it defers to an optional fallback resolver. The first matching
 * entry in list order wins, so earlier entries take precedence over later duplicates. Without a
 * fallback, an unmatched lookup returns null.
 */
package com.miratra.svngitkit.core.internal.author;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

public class AuthorMapping implements AuthorResolver, Iterable<AuthorEntry> {

	private final List<AuthorEntry> entries;
	private final AuthorResolver fallback;

	/**
	 * Keeps the given list itself, so entries a builder adds after build also show up here.
	 */
	AuthorMapping(List<AuthorEntry> entries, AuthorResolver fallback) {
		this.entries = entries;
		this.fallback = fallback;
	}

	@Override
	public String resolveName(PersonIdent author) {
		String email = author.getEmailAddress();
		String name = author.getName();

		// Tries the tightest match first: name and email together, then email alone, then name
		// alone. With entries [A: Ann <a@x>, B: Ann <b@x>], author Ann <b@x> resolves to B even
		// though A matches the name first.
		AuthorEntry entry = findByNameAndEmail(name, email);

		if (entry == null) {
			entry = findByEmail(email);
		}

		if (entry == null) {
			entry = findByName(name);
		}

		return entry == null ? resolveNameFallback(author) : entry.getCanonicalName();
	}

	@Override
	public PersonIdent resolveIdent(String name, String email, Date date) {
		// A null name is looked up as the empty string, matching only an entry with an empty
		// canonical name; the fallback still receives the original null.
		AuthorEntry entry = findByCanonicalName(name == null ? "" : name);
		// A matched identity takes its name and email from the entry and uses UTC; the email
		// argument is ignored in that case.
		return entry == null ? resolveIdentFallback(name, email, date)
		                     : new PersonIdent(entry.getName(), entry.getEmail(), date, TimeZone.getTimeZone("UTC"));
	}

	@Override
	public Iterator<AuthorEntry> iterator() {
		return entries.iterator();
	}

	private AuthorResolver getFallback() {
		return fallback;
	}

	private boolean hasFallback() {
		return getFallback() != null;
	}

	private String resolveNameFallback(PersonIdent author) {
		if (!hasFallback()) {
			return null;
		}
		return getFallback().resolveName(author);
	}

	private PersonIdent resolveIdentFallback(String name, String email, Date date) {
		if (!hasFallback()) {
			return null;
		}
		return getFallback().resolveIdent(name, email, date);
	}

	private AuthorEntry findByNameAndEmail(String name, String email) {
		for (AuthorEntry entry : entries) {
			if (entry.matchesName(name) && entry.matchesEmail(email)) {
				return entry;
			}
		}
		return null;
	}

	private AuthorEntry findByName(String name) {
		for (AuthorEntry entry : entries) {
			if (entry.matchesName(name)) {
				return entry;
			}
		}
		return null;
	}

	private AuthorEntry findByEmail(String email) {
		for (AuthorEntry entry : entries) {
			if (entry.matchesEmail(email)) {
				return entry;
			}
		}
		return null;
	}

	private AuthorEntry findByCanonicalName(String canonicalName) {
		for (AuthorEntry entry : entries) {
			if (entry.matchesCanonicalName(canonicalName)) {
				return entry;
			}
		}
		return null;
	}
}
