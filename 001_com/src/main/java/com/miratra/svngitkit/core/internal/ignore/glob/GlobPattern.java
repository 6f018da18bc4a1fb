package com.miratra.svngitkit.core.internal.ignore.glob;

import com.miratra.svngitkit.core.error.PatternException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A glob component compiled into a Java regex, together with the glob text it came from.
 */
public class GlobPattern {

	/**
	 * set this flag to replace '*' by '.+' instead of '.*'
	 */
	private static final int FLAG_NON_EMPTY_STAR = 2;
	/** set this flag to make '?' optional */
	private static final int FLAG_OPTIONAL_QUESTION = 4;

	private final Pattern pattern;
	private final String source;

    /**
     * Splits a glob at each '/' outside a character class and compiles one pattern per component;
     * "a/b*" gives two patterns, "a" and "b.*".
     */
    public static List<GlobPattern> parseAll(String string) throws PatternException {
        final List<GlobPattern> result = new ArrayList<GlobPattern>();
        // Each pass consumes one component, so the loop ends once the remainder after the last '/'
        // is empty; an empty input yields an empty list.
        while (string.length() > 0) {
            String[] parts = GlobPattern.translate(string, 0, true);
            try {
                // DOTALL: match line breaks as well
                final Pattern pattern = Pattern.compile(parts[0], Pattern.DOTALL);
                result.add(new GlobPattern(pattern, parts[1]));
                // A trailing '/' leaves an empty remainder and ends the loop, so it adds no empty
                // component.
                string = parts[2];
            } catch (PatternSyntaxException e) {
                throw new PatternException(e);
            }
        }
        return result;
    }

    public static String getSource(GlobPattern pattern) {
        return pattern.source;
    }

    private GlobPattern(Pattern pattern, String sourcePart) {
        this.pattern = pattern;
        this.source = sourcePart;
    }

    @Override
    public String toString() {
        return source;
    }

    /**
     * @param name
     * @return true if this pattern matches the input
     */
    public boolean matches(String name) {
        // The whole name must match, not just a substring.
        return pattern.matcher(name).matches();
    }

    /**
     * Translates a glob pattern into a Java regular expression.
     *
     * @param pattern          the glob pattern
     * @param translationFlags combination of FLAG_NON_EMPTY_STAR and FLAG_OPTIONAL_QUESTION
     * @param delegateSubDir   if true, translation stops at the first '/' outside a character class
     * @return the regular expression, the translated part of the pattern and the remaining part
     *         after the '/' (empty if the whole pattern was translated)
     */
    static String[] translate(String pattern, int translationFlags, boolean delegateSubDir) {
        final char[] input = pattern.toCharArray();
        int i;
        // Sized for the worst case where every character gains an escape backslash.
        final StringBuffer result = new StringBuffer(2 * input.length);
        // True while inside a '[...]' class, where '*', '?' and specials are copied literally and
        // '/' does not split.
        boolean groupAnon = false;
        boolean optionalQuestion = (translationFlags & FLAG_OPTIONAL_QUESTION) != 0;
        boolean nonEmptyStar = (translationFlags & FLAG_NON_EMPTY_STAR) != 0;

        for (i = 0; i < input.length; i++) {
            char c = input[i];
            switch (c) {
                case '*':
                    if (groupAnon)
                        result.append('*');
                    else if (nonEmptyStar)
                        result.append(".+");
                    else
                        result.append(".*");
                    break;
                case '?':
                    if (groupAnon)
                        result.append('?');
                    else if (optionalQuestion)
                        result.append(".?");
                    else
                        result.append('.');
                    break;
                case '[':
                    if (groupAnon) {
                        // handle error 'unclosed character class'
                        result.append("\\[");
                        break;
                    }
                    groupAnon = true;
                    result.append(input[i]);
                    if (i + 1 < input.length) {
                        c = input[i + 1];
                        switch (c) {
                            case '!':
                                // skip '!' and add '^' since java uses ^ as negation metachar
                                result.append('^');
                                i += 1;
                                // A special right after '[!' is escaped so "[!]]" keeps ']' as a
                                // member instead of closing the class.
                                if (i + 1 < input.length && isRegexSpecial(input[i + 1])) {
                                    result.append("\\");
                                    result.append(input[i + 1]);
                                    i += 1;
                                }
                                break;
                            case ']':
                                // don't consider ']' a meta character directly after the opening '['
                                result.append("\\]");
                                i += 1;
                                break;
                            case '^':
                                // '^' is a negation operator in java, so it is escaped
                                result.append("\\^");
                                i += 1;
                                break;
                        }
                    }
                    break;
                case '\\':
                    if (i == input.length - 1) {
                        // this escape char is at the end of pattern - add another itself
                        result.append("\\\\");
                    } else {
                        i += 1;
                        // java input escape if next is a structural char:
                        if (isRegexSpecial(input[i]))
                            result.append('\\');
                        result.append(input[i]);
                    }
                    break;
                case ']':
                    // end of a character class
                    groupAnon = false;
                    result.append(input[i]);
                    break;
                default:
                    // Returns the regex so far, the source up to the '/', and everything after it;
                    // for "ab/cd" that is "ab", "ab", "cd".
                    if (!groupAnon && delegateSubDir && input[i] == '/')
                        return new String[] {
                            result.toString(), pattern.substring(0, i), pattern.substring(i + 1)
                        };
                    if (!groupAnon && isRegexSpecial(input[i]))
                        result.append('\\');
                    result.append(input[i]);
                    break;
            }
        }
        return new String[] {
            result.toString(), pattern, ""
        };
    }

    /**
     * Characters that carry meaning in a Java regex and so need a backslash to match literally.
     */
    private static boolean isRegexSpecial(char input) {
        // java special characters:
        return '*' == input || '?' == input || '+' == input || '[' == input || ']' == input
                || '(' == input || ')' == input || '|' == input || '^' == input || '$' == input
                || '.' == input || '{' == input || '}' == input || '\\' == input;
    }
}
