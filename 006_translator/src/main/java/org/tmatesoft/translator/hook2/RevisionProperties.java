/*
 * Parses a comma- or space-separated list of revision-property specs into a map from property name
 * to the commit field it should carry, then fills that map with real values for a given commit and
 * user. parse() builds the object, and extract() or toPropertyMapping() read it. Each spec is
 * either a bare source key such as "log", which gets the default prefixed property name, or
 * "name=key", which sets the name explicitly. Tokens that match neither form are dropped silently.
 */
package org.tmatesoft.translator.hook2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.util.Version;

public class RevisionProperties {

    /**
     * Every default property name starts with the product name from Version followed by a colon,
     * so a bare "author" becomes prefix + "author".
     */
    private static final String prefix = Version.getInstance().getName() + ":";

    /**
     * Default property names, used only when a spec gives no explicit "name=" part.
     */
    public static final String AUTHOR_PROPERTY = prefix + "author";
    public static final String COMMITTER_PROPERTY = prefix + "committer";
    public static final String DATE_PROPERTY = prefix + "date";
    public static final String LOG_PROPERTY = prefix + "log";
    public static final String COMMIT_PROPERTY = prefix + "commit";
    public static final String SVN_USER_PROPERTY = prefix + "svnUser";

    /**
     * Source keys, which are the right-hand side of a spec and the values stored in the map;
     * extract() switches on these exact strings.
     */
    public static final String AUTHOR_KEY = "author";
    public static final String COMMITTER_KEY = "committer";
    public static final String DATE_KEY = "date";
    public static final String LOG_KEY = "log";
    public static final String COMMIT_KEY = "commit";
    public static final String SVN_USER_KEY = "svnUser";
    /**
     * Group 2 is the optional property name and group 3 is the source key; the key must be the
     * whole tail of the token. Because (.+) is greedy, "a=b=log" yields name "a=b" and key "log".
     */
    private static final String KEY_PATTERN = "^((.+)=)?(" + AUTHOR_KEY + "|" + COMMITTER_KEY + "|" + DATE_KEY
                                                + "|" + LOG_KEY + "|" + COMMIT_KEY + "|" + SVN_USER_KEY + ")$";

    /**
     * Maps property name to source key, for example "svn:log" to "log"; the map passed to the
     * constructor is stored as is, not copied.
     */
    private final Map<String, String> properties;

    /**
     * A null meta gives an empty mapping, so extract() then returns an empty map. Example: "
     * svn:log=log, author" becomes the tokens "svn:log=log", "" and "author", which gives
     * {"svn:log"->"log", prefix+"author"->"author"}.
     */
    @NotNull
    public static RevisionProperties parse(@Nullable String meta) {
        final Map<String, String> properties = new HashMap<String, String>();

        if (meta == null) {
            return new RevisionProperties(properties);
        }

        // Commas become spaces and the string is split on single whitespace characters, so ", "
        // yields an empty token; empty tokens fail the pattern and are skipped.
        final String[] tokens = meta.trim().replace(',', ' ').split("\\s");

        final Pattern pattern = Pattern.compile(KEY_PATTERN);
        for (String token : tokens) {
            final Matcher matcher = pattern.matcher(token);
            if (matcher.matches()) {
                final String key = matcher.group(3);
                // With no explicit name, the default property for the key is used;
                // defaultPropertyFor returns null only for keys outside the six, which the pattern
                // already excludes.
                final String left = matcher.group(2) == null ? defaultPropertyFor(key) : matcher.group(2);

                if (left != null && key != null) {
                    // A later token with the same property name overwrites the earlier one, so the
                    // last spec for a name wins.
                    properties.put(left, key);
                }
            }
        }

        return new RevisionProperties(properties);
    }

    /**
     * Maps each of the six source keys to its prefixed default property name, and returns null for
     * anything else.
     */
    @Nullable
    private static String defaultPropertyFor(String key) {
        if (AUTHOR_KEY.equals(key)) {
            return AUTHOR_PROPERTY;
        } else if (COMMITTER_KEY.equals(key)) {
            return COMMITTER_PROPERTY;
        } else if (DATE_KEY.equals(key)) {
            return DATE_PROPERTY;
        } else if (LOG_KEY.equals(key)) {
            return LOG_PROPERTY;
        } else if (COMMIT_KEY.equals(key)) {
            return COMMIT_PROPERTY;
        } else if (SVN_USER_KEY.equals(key)) {
            return SVN_USER_PROPERTY;
        }

        return null;
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map show up in extract().
     */
    public RevisionProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Returns property name to value for each mapped property whose source yields a non-null
     * value; properties with no value are left out rather than set to null.
     */
    public Map<String, String> extract(ChangeContext commitInfo, String user) {
        final Map<String, String> result = new HashMap<String, String>();

        for (String property : properties.keySet()) {
            final String extract = properties.get(property);
            // With a null commitInfo, every commit-derived key is skipped, but svnUser below can
            // still be filled.
            if (commitInfo != null) {
                if (AUTHOR_KEY.equals(extract)) {
                    final String author = commitInfo.getAuthorString();
                    if (author != null) {
                        result.put(property, author);
                    }
                } else if (COMMITTER_KEY.equals(extract)) {
                    final String committer = commitInfo.getCommitterString();
                    if (committer != null) {
                        result.put(property, committer);
                    }
                } else if (DATE_KEY.equals(extract)) {
                    // The date key takes the author date, not the committer date.
                    final String date = commitInfo.getAuthorDate();
                    if (date != null) {
                        result.put(property, date);
                    }
                } else if (LOG_KEY.equals(extract)) {
                    final String log = commitInfo.getMessage();
                    if (log != null) {
                        result.put(property, log);
                    }
                } else if (COMMIT_KEY.equals(extract)) {
                    // The commit key is written as the CommitId's string form.
                    final CommitId commitHash = commitInfo.getCommitKey();
                    if (commitHash != null) {
                        result.put(property, commitHash.toString());
                    }
                }
            }
            // svnUser comes from the user argument, not from the commit, so it is checked outside
            // the commitInfo null guard.
            if (SVN_USER_KEY.equals(extract) && user != null) {
                result.put(property, user);
            }
        }

        return result;
    }

    /**
     * The same property-to-source mapping as the 002 push engine's revision property mapping
     * (GitPushOperation.setRevisionPropertyMapping takes that type).
     */
    @NotNull
    public org.tmatesoft.translator.repository.RevisionPropertyMapping toPropertyMapping() {
        // Passes a copy of the map, so later changes to either object don't reach the other.
        return new org.tmatesoft.translator.repository.RevisionPropertyMapping(new HashMap<String, String>(properties));
    }
}
