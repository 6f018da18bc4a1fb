/*
 * Parses a commit-message template for %name and %name(arg) placeholders and fills them in. parse
 * asks each token in ALL_TOKENS to find its matches and keeps them in a LinkedHashSet, so repeated
 * placeholders collapse and first-found order holds. format maps every found placeholder to its
 * value, or to an empty string when none is given. It also adds the escape sequences \n and \t,
 * and substitute replaces them all in one regex pass over the template.
 */
package org.tmatesoft.translator.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CommitMessageTemplate {
    /**
     * Used by normalize to turn CRLF, CR and LF line endings into a single LF.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");

    public static final String AUTHOR = "author";
    public static final String COMMITTER = "committer";
    public static final String DATE = "date";
    public static final String MESSAGE = "message";
    public static final String NOTE = "note";
    public static final String COMMIT = "commit";
    public static final String SVN_USER = "svnUser";
    public static final String REVISION = "revision";
    public static final String BRANCH = "branch";

    public static final CommitToken AUTHOR_TOKEN = new CommitToken(AUTHOR, null);
    public static final CommitToken COMMITTER_TOKEN = new CommitToken(COMMITTER, null);
    public static final CommitToken DATE_TOKEN = new CommitToken(DATE, null);
    public static final CommitToken MESSAGE_TOKEN = new CommitToken(MESSAGE, null);
    public static final CommitToken NOTE_TOKEN = new CommitToken(NOTE, null);
    public static final CommitToken COMMIT_TOKEN = new CommitToken(COMMIT, null);
    public static final CommitToken SVN_USER_TOKEN = new CommitToken(SVN_USER, null);
    public static final CommitToken REVISION_TOKEN = new CommitToken(REVISION, null);
    public static final CommitToken BRANCH_TOKEN = new CommitToken(BRANCH, null);

    /**
     * The order in which tokens are searched, and so the iteration order of the parsed placeholder
     * set.
     */
    private static final List<CommitToken> ALL_TOKENS = Arrays.asList(
            AUTHOR_TOKEN,
            COMMITTER_TOKEN,
            DATE_TOKEN,
            MESSAGE_TOKEN,
            NOTE_TOKEN,
            COMMIT_TOKEN,
            SVN_USER_TOKEN,
            BRANCH_TOKEN,
            REVISION_TOKEN
    );

    /**
     * A template without placeholders gives an empty set, and format then only replaces the escape
     * sequences.
     */
    public static CommitMessageTemplate parse(@NotNull String template) {
        Set<CommitToken> found = new LinkedHashSet<CommitToken>();
        for (CommitToken token : ALL_TOKENS) {
            found.addAll(token.findIn(template));
        }

        return new CommitMessageTemplate(template, found);
    }

    @NotNull
    private final String template;

    @NotNull
    private final Set<CommitToken> placeholders;

    private CommitMessageTemplate(@NotNull String template, @NotNull Set<CommitToken> placeholders) {
        this.template = template;
        this.placeholders = placeholders;
    }

    @NotNull
    public String getTemplate() {
        return template;
    }

    @NotNull
    public Set<CommitToken> getPlaceholders() {
        return placeholders;
    }

    @NotNull
    public String format(Map<CommitToken, Object> values) {
        // Reverse order puts a key before each key that is its prefix ("%committer" before
        // "%commit", "%note(x)" before "%note"), so substitute matches the whole placeholder.
        Map<String, Object> replacements = new TreeMap<String, Object>(Collections.<String>reverseOrder());
        for (CommitToken token : placeholders) {
            Object value = values.get(token);
            if (value != null) {
                // Keyed by the token's printed form, so a token with argument x for note is keyed
                // "%note(x)" and gets its own value.
                replacements.put(token.toString(), normalize(value));
            } else {
                // A missing value still gets a key, so the placeholder is removed from the text
                // rather than left in it.
                replacements.put(token.toString(), "");
            }
        }
        // The keys are the two-character sequences backslash-n and backslash-t, so a template
        // typed as a\nb ends up with a real line break; these entries also keep the alternation
        // built in substitute from ever being empty.
        replacements.put("\\n", "\n");
        replacements.put("\\t", "\t");
        return substitute(replacements);
    }

    private String normalize(@NotNull Object o) {
        String normalized = String.valueOf(o);
        // Unifies line endings first so the loop below only has to strip LF; for example
        // "fix\r\n\r\n" becomes "fix\n\n" and then "fix".
        normalized = NEWLINE_PATTERN.matcher(normalized).replaceAll("\n");
        while (normalized.endsWith("\n")) {
            normalized = normalized.substring(0, normalized.length() - "\n".length());
        }
        return normalized;
    }

    @NotNull
    private String substitute(Map<String, Object> replacements) {
        // Builds one alternation of all keys, each quoted so that characters such as parentheses
        // match literally; regex alternation tries its branches left to right, so the map's
        // reverse order decides which key wins where two overlap.
        StringBuilder regexp = new StringBuilder();
        regexp.append('(');
        boolean first = true;
        for (String key : replacements.keySet()) {
            if (first) {
                first = false;
            } else {
                regexp.append('|');
            }
            regexp.append(Pattern.quote(key));
        }
        regexp.append(')');

        Matcher matcher = Pattern.compile(regexp.toString()).matcher(template);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // group(1) is exactly one of the keys, so the lookup always finds the entry that was
            // matched.
            Object value = replacements.get(matcher.group(1));
            String replacement;
            if (value == null) {
                replacement = "";
            } else {
                // quoteReplacement keeps $ and backslash in values literal, so a message such as
                // "cost $5" is not read as a group reference.
                replacement = Matcher.quoteReplacement(String.valueOf(value));
            }
            matcher.appendReplacement(buffer, replacement);
        }
        // Copies the text after the last match, which would otherwise be lost.
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    @Override
    public String toString() {
        return template;
    }
}
