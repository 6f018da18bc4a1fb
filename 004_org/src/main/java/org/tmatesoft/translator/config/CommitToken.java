/*
 * Holds a placeholder name with an optional argument, finds its occurrences in a template, and
 * prints itself in the %name or %name(arg) form that CommitMessageTemplate uses as replacement
 * keys. equals and hashCode compare both name and argument, so %note and %note(x) are separate set
 * entries.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitToken {

    @NotNull
    private final String name;

    @Nullable
    private final String value;

    public CommitToken(@NotNull String name, @Nullable String value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @NotNull
    public Set<CommitToken> findIn(String template) {
        // The argument ends at the first closing parenthesis. For example, "%author(a) (b)" captures "a".
        Pattern pattern = Pattern.compile("%" + name + "(\\(([^)]+)\\))?");
        // The pattern has no word boundary, so the token named commit also matches the start of
        // "%committer".
        Matcher matcher = pattern.matcher(template);
        Set<CommitToken> found = new LinkedHashSet<CommitToken>();
        while (matcher.find()) {
            // Group 2 is null when no parenthesised argument follows, and this shared instance is
            // added; "%note()" has an empty argument, which [^)]+ rejects, so it counts as a bare
            // %note.
            String actualValue = matcher.group(2);
            if (actualValue == null) {
                found.add(this);
            } else {
                found.add(new CommitToken(name, actualValue));
            }
        }
        return found;
    }

    @NotNull
    public String replaceIn(String template, String replacement) {
        // String.replace substitutes every literal occurrence, without regex interpretation.
        return template.replace(toString(), replacement);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "%" + name;
        }
        return "%" + name + "(" + value + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommitToken that = (CommitToken) o;
        if (!name.equals(that.name)) {
            return false;
        }
        return !(value != null ? !value.equals(that.value) : that.value != null);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
