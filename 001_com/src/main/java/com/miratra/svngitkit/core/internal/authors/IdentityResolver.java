package com.miratra.svngitkit.core.internal.authors;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IdentityResolver {

	/**
	 * It is possible that the given ident cannot be resolved to a author name.
	 *
	 * @return the mapped author name, or null, if it could not be mapped
	 */
	@Nullable
	String mapAuthorName(@NotNull PersonIdent in);

	/**
	 * It is possible, that the given name cannot be resolved to an ident.
	 *
	 * @return the mapped ident, or null, if it could not be mapped
	 */
	@Nullable
	PersonIdent mapIdent(@Nullable String authorName, @NotNull String revId, @NotNull Date when);

	/**
	 * Never returns null. It uses the name as given and, going the other way, builds an identity
	 * from the author and the revision id.
	 */
	IdentityResolver DEFAULT = new IdentityResolver() {
		@NotNull
		public String mapAuthorName(@NotNull PersonIdent in) {
			return in.getName();
		}

		@NotNull
		public PersonIdent mapIdent(
				@Nullable String authorName, @NotNull String revId, @NotNull Date when) {
			if (authorName == null)
				authorName = "(no author)";
			// For example, author "jdoe" at revision id "r42" becomes "jdoe <jdoe@r42>" in UTC.
			return new PersonIdent(authorName, authorName + "@" + revId, when, TimeZone.getTimeZone("UTC"));
		}
	};

	/**
	 * Resolves nothing, so a map using it as fallback behaves as if no fallback were set.
	 */
	IdentityResolver NONE = new IdentityResolver() {
		@Nullable
		public String mapAuthorName(@NotNull PersonIdent in) {
			return null;
		}

		@Nullable
		public PersonIdent mapIdent(
				@Nullable String authorName, @NotNull String revId, @NotNull Date when) {
			return null;
		}
	};

	/**
	 * This resolver with NONE in place of the DEFAULT its fallbacks end in, so that only what an
	 * authors file or program maps is mapped.
	 */
	default IdentityResolver mappedOnly() {
		return this == DEFAULT ? NONE : this;
	}

	/**
	 * Maps an email address alone, as an identity without a name; null when there is no email or
	 * it does not map.
	 */
	@Nullable
	default String map(@Nullable String email) {
		if (email == null)
			return null;
		return mapAuthorName(new PersonIdent("", email));
	}

}
