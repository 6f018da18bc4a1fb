/*
 * Represents one placeholder: a name with an optional argument, written as %name or %name(arg).
 * findPlaceholders collects the forms of one name that appear in a template. equals and hashCode
 * cover both fields, so instances work as set members and as map keys for
 * CommitMessageTemplate.format.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteConfig {
    private final String name;
    private final String argument;

    public NoteConfig(String name, String argument) {
        this.name = name;
        this.argument = argument;
    }

    public String getName() {
        return this.name;
    }

    public String getArgument() {
        return this.argument;
    }

    /**
     * An occurrence without an argument adds this instance itself, and one with an argument adds a
     * new instance. Repeats collapse in the set. The name goes into the regex unquoted, and it
     * also matches as a prefix, so "%commit" is found inside "%committer".
     */
    public Set findPlaceholders(String template) {
        // The argument ends at the first closing parenthesis. In "%date(a) x (b)", the argument captured is "a".
        Pattern pattern = Pattern.compile("%" + this.name + "(\\(([^)]+)\\))?");
        Matcher matcher = pattern.matcher(template);

        LinkedHashSet result;
        for (result = new LinkedHashSet(); matcher.find(); ) {
            String argument = matcher.group(2);
            if (argument == null) {
                result.add(this);
            } else {
                result.add(new NoteConfig(this.name, argument));
            }
        }

        return result;
    }

    /**
     * Replaces every literal occurrence of the rendered placeholder, with no regex involved.
     */
    public String replaceIn(String template, String replacement) {
        return template.replace(this.toString(), replacement);
    }

    public String toString() {
        return this.argument == null ? "%" + this.name : "%" + this.name + "(" + this.argument + ")";
    }

    /**
     * Both instances must have the same class. The arguments are compared null-safely, so %date
     * and %date(x) are never equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            NoteConfig that = (NoteConfig) o;
            if (!this.name.equals(that.name)) {
                return false;
            } else {
                if (this.argument != null) {
                    if (!this.argument.equals(that.argument)) {
                        return false;
                    }
                } else if (that.argument != null) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.name.hashCode();
        result = 31 * result + (this.argument != null ? this.argument.hashCode() : 0);
        return result;
    }
}
