/*
 * A Line for ignore files: its text is trimmed and then parsed into an IgnorePattern, unless it is
 * empty, a comment, or has a "." or ".." segment before the last one.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.PathUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IgnoreLine extends Line {
    public IgnoreLine() {
    }

    public IgnoreLine(String line) {
        setText(line);
    }

    public IgnoreLine(IgnorePattern pattern) {
        super(pattern);
        // setText parses the text again, so the stored pattern is the one parsed from
        // pattern.toString() rather than the argument.
        setText(pattern.toString());
    }

    @Nullable
    @Override
    protected IgnorePattern parsePattern(@NotNull String line) {
        line = line.trim();
        if (isValidPattern(line)) {
            return new IgnorePattern(line);
        }
        return null;
    }

    @Override
    public void load() {
        text = pattern.getPattern();
    }

    // Rejects empty lines, comments and "." or ".." in any segment but the last.
    private boolean isValidPattern(String pattern) {
        if (pattern.length() <= 0 || pattern.startsWith("#")) {
            return false;
        }
        int segmentCount = PathUtils.countSegments(pattern);
        // The counter drops to 0 only on the last segment; with three segments it reads 2, 1, 0,
        // so a trailing "." or ".." passes.
        for (String segment : PathUtils.segments(pattern)) {
            segmentCount--;
            if (segmentCount > 0 && (".".equals(segment) || "..".equals(segment))) {
                return false;
            }
        }
        return true;
    }
}
