/*
 * One authors-mapping entry: a canonical name plus the name and email it maps to. Every match
 * method compares case-insensitively, so 'JDoe' matches 'jdoe'.
 */
package com.miratra.svngitkit.core.internal.author;

public class AuthorEntry {

	private final String canonicalName;
	private final String name;
	private final String email;

	public AuthorEntry(String canonicalName, String name, String email) {
		this.canonicalName = canonicalName;
		this.name = name;
		this.email = email;
	}

	public boolean matchesCanonicalName(String canonicalName) {
		// A null argument gives false; a null field would throw NullPointerException.
		return this.canonicalName.equalsIgnoreCase(canonicalName);
	}

	public boolean matchesEmail(String email) {
		return this.email.equalsIgnoreCase(email);
	}

	public boolean matchesName(String name) {
		return this.name.equalsIgnoreCase(name);
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
