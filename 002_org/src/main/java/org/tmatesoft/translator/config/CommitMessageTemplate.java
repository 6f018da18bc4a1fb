/*
 * Finds placeholders such as %author or %date(arg) in a commit message template and fills them
 * from a map keyed by NoteConfig. fromTemplate asks each known key to find its occurrences and
 * keeps them in a set. format maps each placeholder's text to its value, or to an empty string,
 * and adds the \n and \t escapes. substitute then rewrites the template in one regex pass.
 */
package org.tmatesoft.translator.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommitMessageTemplate {

    /**
     * Used by normalizeValue to turn CRLF and lone CR line breaks into LF.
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


    public static final NoteConfig AUTHOR_KEY = new NoteConfig(AUTHOR, null);
    public static final NoteConfig COMMITTER_KEY = new NoteConfig(COMMITTER, null);
    public static final NoteConfig DATE_KEY = new NoteConfig(DATE, null);
    public static final NoteConfig MESSAGE_KEY = new NoteConfig(MESSAGE, null);
    public static final NoteConfig NOTE_KEY = new NoteConfig(NOTE, null);
    public static final NoteConfig COMMIT_KEY = new NoteConfig(COMMIT, null);
    public static final NoteConfig SVN_USER_KEY = new NoteConfig(SVN_USER, null);
    public static final NoteConfig REVISION_KEY = new NoteConfig(REVISION, null);
    public static final NoteConfig BRANCH_KEY = new NoteConfig(BRANCH, null);

    /**
     * The placeholder set is filled in this order, not in the order the placeholders appear in the
     * template.
     */
    private static final List ALL_KEYS = Arrays.asList(AUTHOR_KEY, COMMITTER_KEY,
            DATE_KEY, MESSAGE_KEY, NOTE_KEY, COMMIT_KEY, SVN_USER_KEY, BRANCH_KEY, REVISION_KEY);


    private final String template;
    private final Set placeholders;


    public static CommitMessageTemplate parse(String value) {
        return fromTemplate(value);
    }

    /**
     * For "%author on %date(yyyy)" the set holds AUTHOR_KEY and NoteConfig("date", "yyyy"). A
     * template containing only "%committer" also yields COMMIT_KEY, because "%commit" matches its
     * prefix. That extra key maps to an empty string in format and never wins a match.
     */
    public static CommitMessageTemplate fromTemplate(String value) {
        Set linkedHashSet = new LinkedHashSet();
        Iterator iterator = ALL_KEYS.iterator();

        while (iterator.hasNext()) {
            NoteConfig key = (NoteConfig) iterator.next();
            linkedHashSet.addAll(key.findPlaceholders(value));
        }

        return new CommitMessageTemplate(value, linkedHashSet);
    }

    private CommitMessageTemplate(String template, Set placeholders) {
        this.template = template;
        this.placeholders = placeholders;
    }

    public String getTemplate() {
        return this.template;
    }

    public Set getPlaceholders() {
        return this.placeholders;
    }

    /**
     * Values are looked up with NoteConfig equality, so a %date(fmt) placeholder needs a map key
     * with the same argument. A placeholder with no value becomes an empty string.
     */
    public String format(Map values) {
        // Reverse order puts a key before each key that is its prefix ("%committer" before
        // "%commit", "%note(x)" before "%note"), so substitute matches the whole placeholder.
        Map substitutions = new TreeMap(Collections.reverseOrder());
        Iterator iterator = this.placeholders.iterator();

        while (iterator.hasNext()) {
            NoteConfig placeholder = (NoteConfig) iterator.next();
            Object value = values.get(placeholder);
            if (value != null) {
                substitutions.put(placeholder.toString(), this.normalizeValue(value));
            } else {
                substitutions.put(placeholder.toString(), "");
            }
        }

        // The literal two-character sequences backslash-n and backslash-t in the template become a
        // real newline and tab.
        substitutions.put("\\n", "\n");
        substitutions.put("\\t", "\t");
        return this.substitute(substitutions);
    }

    /**
     * For example, "a\r\nb\n\n" becomes "a\nb": line breaks are unified first, then all trailing
     * newlines are cut.
     */
    private String normalizeValue(Object value) {
        String s = String.valueOf(value);
        s = NEWLINE_PATTERN.matcher(s).replaceAll("\n");

        while (s.endsWith("\n")) {
            s = s.substring(0, s.length() - "\n".length());
        }

        return s;
    }

    /**
     * Builds one alternation of the quoted keys in the map's order. The map always holds the two
     * escape keys, so the alternation is never empty. Each match is replaced in a single pass, so
     * substituted text is never scanned again. quoteReplacement keeps '$' and '\' in values
     * literal.
     */
    private String substitute(Map substitutions) {
        StringBuilder regexpBuilder = new StringBuilder();
        regexpBuilder.append('(');
        boolean first = true;

        String key;
        for (Iterator keys = substitutions.keySet().iterator(); keys.hasNext(); regexpBuilder.append(Pattern.quote(key))) {
            key = (String) keys.next();
            if (first) {
                first = false;
            } else {
                regexpBuilder.append('|');
            }
        }

        regexpBuilder.append(')');
        Matcher matcher = Pattern.compile(regexpBuilder.toString()).matcher(this.template);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            Object substValue = substitutions.get(matcher.group(1));
            String substitution;
            if (substValue == null) {
                substitution = "";
            } else {
                substitution = Matcher.quoteReplacement(String.valueOf(substValue));
            }

            matcher.appendReplacement(result, substitution);
        }

        matcher.appendTail(result);
        return result.toString();
    }

    public String toString() {
        return this.template;
    }
}
