/*
 * Base for one line of an ignore or attribute file. It holds the raw text and the pattern the
 * subclass parses from it; the pattern is null when parsePattern rejects the text.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.encoding.TextSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Line {
    protected IgnorePattern pattern;
    protected String text;

    public abstract void load();

    @Nullable
    protected abstract IgnorePattern parsePattern(@NotNull String line);

    protected Line() {
        this.pattern = null;
    }

    public Line(IgnorePattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return getText();
    }

    public byte[] encode(TextSource enc) throws GitKitException2 {
        return enc.encode(getText());
    }

    @NotNull
    public String getText() {
        return (text == null) ? "" : text;
    }

    /**
     * Parses before storing, so pattern and text always change together; a rejected text leaves
     * the pattern null.
     */
    public void setText(@NotNull String text) {
        this.pattern = parsePattern(text);
        this.text = text;
    }

    @Nullable
    public IgnorePattern getPattern() {
        return pattern;
    }

    /**
     * Two lines without patterns count as the same key; otherwise their pattern strings must be
     * equal.
     */
    public boolean sameKey(@NotNull Line line) {
        IgnorePattern ignorePattern = line.getPattern();

        if (pattern == null) {
            return ignorePattern == null;
        } else {
            if (ignorePattern == null) {
                return false;
            }

            return pattern.getPattern().equals(ignorePattern.getPattern());
        }
    }
}
