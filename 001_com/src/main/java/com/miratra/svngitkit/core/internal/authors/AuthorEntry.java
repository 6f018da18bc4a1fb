/*
 * Holds one author mapping, an SVN user name paired with a Git name and email. Each matcher
 * compares one field with equalsIgnoreCase, so "DEV" matches an entry stored as "dev"; AuthorMap
 * combines these checks to look up entries in both directions.
 */
package com.miratra.svngitkit.core.internal.authors;

import org.jetbrains.annotations.NotNull;

public class AuthorEntry {

	private final String svnName;
	private final String gitName;
	private final String email;

	public AuthorEntry(@NotNull String svnName, @NotNull String gitName, @NotNull String email) {
		this.svnName = svnName;
		this.gitName = gitName;
		this.email = email;
	}

	public boolean matchesSvnName(@NotNull String svnName) {
		return this.svnName.equalsIgnoreCase(svnName);
	}

	public boolean matchesEmail(@NotNull String email) {
		return this.email.equalsIgnoreCase(email);
	}

	public boolean matchesName(@NotNull String name) {
		return this.gitName.equalsIgnoreCase(name);
	}

	@NotNull
	public String getSvnName() {
		return svnName;
	}

	@NotNull
	public String getGitName() {
		return gitName;
	}

	@NotNull
	public String getEmail() {
		return email;
	}

}
