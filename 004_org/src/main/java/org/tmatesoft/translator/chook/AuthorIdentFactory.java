/*
 * Turns a Subversion user name into a Git PersonIdent stamped with the given date in UTC, and maps
 * a Git identity back to its name alone. mapIdent trims the name and leaves the e-mail to
 * buildEmail, which yields an empty address whenever no non-blank domain is configured.
 */
package org.tmatesoft.translator.chook;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps Subversion author names to Git identities, deriving e-mail addresses
 * from the configured domain.
 */
public class AuthorIdentFactory implements com.miratra.svngitkit.core.internal.authors.IdentityResolver {

    @Nullable
    private final String domain;

    public AuthorIdentFactory() {
        this(null);
    }

    public AuthorIdentFactory(@Nullable String domain) {
        this.domain = domain;
    }

    @Nullable
    private String getDomain() {
        return domain;
    }

    @Override
    @Nullable
    public String mapAuthorName(@NotNull PersonIdent person) {
        return person.getName();
    }


    @Override
    @NotNull
    public PersonIdent mapIdent(@Nullable String username, @NotNull String revisionId, @NotNull Date date) {
        String email = buildEmail(username);
        // Null or blank names become "(no author)"; any other name is trimmed.
        String name = (username == null || "".equals(username.trim()) ? "(no author)" : username.trim());
        return new PersonIdent(name, email, date, TimeZone.getTimeZone("UTC"));
    }

    @NotNull
    private String buildEmail(@Nullable String username) {
        if (username == null || "".equals(username.trim())) {
            if (getDomain() == null || "".equals(getDomain().trim())) {
                return "";
            }
            // The domain is trimmed here but not when appended for a named user below.
            return "anonymous@" + getDomain().trim();
        }

        if (getDomain() == null || "".equals(getDomain().trim())) {
            return "";
        }

        // A name that already holds "@" is used as the address unchanged and untrimmed, but only
        // when a domain is set, because the domain check comes first.
        if (username.contains("@")) {
            return username;
        }

        final StringBuffer b = new StringBuffer();
        // Whitespace runs become dots and the result is lowercased, so " Build  Bot " gives
        // "build.bot", followed by "@" and the domain as configured.
        final String login = username.trim().replaceAll("\\s+", "\\.").toLowerCase();
        b.append(login);
        b.append("@");
        b.append(getDomain());

        return b.toString();
    }
}
