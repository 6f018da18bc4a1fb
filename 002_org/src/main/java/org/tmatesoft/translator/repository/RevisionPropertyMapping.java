/*
 * Maps revision property names to commit attributes. parse turns a spec such as 'author,
 * myKey=log' into a map from each target property name to one of six source names. When no key is
 * given, it uses a prefixed default name. collectProperties later fills each target with the
 * matching value from a CommitInfo or from the given Subversion user.
 */
package org.tmatesoft.translator.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.util.Version;

public class RevisionPropertyMapping {
    /**
     * Prefix for the default target names, built from the name Version.getInstance() reports.
     */
    private static final String PREFIX = Version.getInstance().getName() + ":";

    public static final String authorProperty = PREFIX + "author";
    public static final String committerProperty = PREFIX + "committer";
    public static final String dateProperty = PREFIX + "date";
    public static final String logProperty = PREFIX + "log";
    public static final String commitProperty = PREFIX + "commit";
    public static final String svnUserProperty = PREFIX + "svnUser";

    public static final String authorName = "author";
    public static final String committerName = "committer";
    public static final String dateName = "date";
    public static final String logName = "log";
    public static final String commitName = "commit";
    public static final String svnUserName = "svnUser";

    /**
     * Group 2 is the optional custom key; it runs to the last '=' because no source name contains
     * one. Group 3 must be exactly one of the six source names.
     */
    private static final String ENTRY_PATTERN = "^((.+)=)?(author|committer|date|log|commit|svnUser)$";

    public static RevisionPropertyMapping parse (String propertiesString) {

        Map properties = new HashMap();

        if (propertiesString == null) {
            return new RevisionPropertyMapping(properties);
        }

        propertiesString = propertiesString.trim();
        // Commas become spaces so both act as separators. Splitting on single whitespace
        // characters leaves empty tokens between adjacent separators, and those fail the pattern.
        // Example: 'log, k=author' yields 'log', '', 'k=author', giving {prefix+'log': 'log', 'k':
        // 'author'}.
        propertiesString = propertiesString.replace(',', ' ');

        String[] split = propertiesString.split("\\s");
        Pattern pattern = Pattern.compile(ENTRY_PATTERN);
        for(String property : split) {
            Matcher matcher = pattern.matcher(property);
            // Entries that do not match are dropped silently, and a repeated key keeps the value
            // from its last entry.
            if(matcher.matches()) {
                final String value = matcher.group(3);
                final String key = matcher.group(2) == null
                        ? keyFor(value)
                        : matcher.group(2);

                if(key != null && value != null) {
                    properties.put(key, value);
                }
            }
        }
        return new RevisionPropertyMapping(properties);
    }

    /**
     * Default target for a bare source name; the pattern admits only the six names handled here,
     * so parse never gets null back.
     */
    private static String keyFor(String name) {
        if (authorName.equals(name)) {
            return authorProperty;
        }

        if (committerName.equals(name)) {
            return committerProperty;
        }

        if (dateName.equals(name)) {
            return dateProperty;
        }

        if (logName.equals(name)) {
            return logProperty;
        }

        if (commitName.equals(name)) {
            return commitProperty;
        }

        if (svnUserName.equals(name)) {
            return svnUserProperty;
        }
        return null;
    }

    /**
     * Maps each target property name to its source name; the constructor keeps the caller's map as
     * is, without a copy.
     */
    private final Map properties;

    public RevisionPropertyMapping(Map properties) {
        this.properties = properties;
    }

    /**
     * Null values are left out. When info is null only svnUser targets can be filled, since
     * svnUser does not depend on info. The log source reads getRefName, and the commit id is
     * stored through toString.
     */
    public Map collectProperties (CommitInfo info, String svnUser) {
        Map collected = new HashMap();

        for (String target : (Set<String>) properties.keySet()) {
            final String name = (String) properties.get(target);

            if (info != null) {
                if (authorName.equals(name)) {
                    String author = info.getAuthorString();
                    if (author != null) {
                        collected.put(target, author);
                    }
                } else if (committerName.equals(name)) {
                    String committer = info.getCommitterString();
                    if (committer != null) {
                        collected.put(target, committer);
                    }
                } else if (dateName.equals(name)) {
                    String date = info.getAuthorDate();
                    if (date != null) {
                        collected.put(target, date);
                    }
                } else if (logName.equals(name)) {
                    String log = info.getRefName();
                    if (log != null) {
                        collected.put(target, log);
                    }
                } else if (commitName.equals(name)) {
                    CommitId commit = info.getCommitId();
                    if (commit != null) {
                        collected.put(target, commit.toString());
                    }
                }
            }

            if (svnUserName.equals(name)) {
                if (svnUser != null) {
                    collected.put(target, svnUser);
                }
            }
        }

        return collected;
    }

    /**
     * collectProperties for the change context of a 004 commit task (commit.SvnCommitter).
     */
    public Map getProperties(org.tmatesoft.translator.push.ChangeContext info, String svnUser) {
        // A null context passes null info, so only svnUser targets can appear in the result.
        return collectProperties(info == null ? null : new CommitInfo(info.getAuthor(), info.getCommitter(), info.getMessage(), info.getCommitKey()), svnUser);
    }
}
