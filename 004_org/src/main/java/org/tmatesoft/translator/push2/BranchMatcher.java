/*
 * Pairs a compiled pattern with a capture-group index. matches tells whether the pattern occurs
 * anywhere in a description, and extract returns that group from the first occurrence, or null.
 */
package org.tmatesoft.translator.push2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BranchMatcher {

    private final Pattern pattern;
    private final int group;

    BranchMatcher(Pattern pattern, int group) {
        this.pattern = pattern;
        this.group = group;
    }

    public String extract(String description) {
        Matcher matcher = pattern.matcher(description);
        if (matcher.find()) {
            return matcher.group(group);
        }
        return null;
    }

    public boolean matches(String description) {
        Matcher matcher = pattern.matcher(description);
        return matcher.find();
    }

}
