/*
 * Turns a Subversion author name into a Git identity stamped in UTC, deriving the email from the
 * author and an optional domain; Git names map back unchanged.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

public class PersonIdentFactory implements IdentityResolver {

    private final String authorDomain;

    public PersonIdentFactory() {
        this(null);
    }

    public PersonIdentFactory(String authorDomain) {
        this.authorDomain = authorDomain;
    }

    private String getAuthorDomain() {
        return authorDomain;
    }

    @Override
    public String mapAuthorName(PersonIdent person) {
        return person.getName();
    }

    @Override
    public PersonIdent mapIdent(String svnAuthor, String unused, Date when) {
        String email = toEmail(svnAuthor);
        // A null or blank author gets the name "(no author)"; any other author is trimmed.
        String name = svnAuthor != null && !"".equals(svnAuthor.trim()) ? svnAuthor.trim() : "(no author)";

        return new PersonIdent(name, email, when, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Without a non-blank domain the email is empty. A blank author becomes "anonymous@" plus the
     * trimmed domain, and an author containing "@" is kept as is. Otherwise the trimmed author has
     * whitespace runs turned into dots and is lowercased, e.g. " Build Bot" with domain "corp"
     * gives "build.bot@corp".
     */
    private String toEmail(String svnAuthor) {
        if (svnAuthor == null || "".equals(svnAuthor.trim())) {
            if (getAuthorDomain() == null || "".equals(getAuthorDomain().trim())) {
                return "";
            }

            return "anonymous@" + getAuthorDomain().trim();
        }

        if (getAuthorDomain() == null || "".equals(getAuthorDomain().trim())) {
            return "";
        }

        String email = svnAuthor;
        if (!email.contains("@")) {
            StringBuffer authorString = new StringBuffer();
            authorString.append(email.trim().replaceAll("\\s+", "\\.").toLowerCase());
            authorString.append("@");
            authorString.append(getAuthorDomain());

            email = authorString.toString();
        }

        return email;

    }


}
