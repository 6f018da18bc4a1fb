/*
 * Turns the raw bytes of an ignore or attributes file into a Section of line entries. Each public
 * parse method picks a PatternKind. load then creates the matching Section subtype, splits the
 * bytes into lines with StringEscaper using the given TextSource, and has addPatterns append one
 * Line per input line. create and createEntry must agree on the kind, since the parse methods cast
 * the result to IgnoreFile or AttributeFile.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.eol2.StringEscaper;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;

public class IgnoreLoader {

    @SneakyThrows
    public static IgnoreFile parseIgnore(String fileName, byte[] fileBytes, TextSource textSource) {
        try {
            return (IgnoreFile) load(fileName, fileBytes, PatternKind.GIT_IGNORE, textSource);
        } catch (IOException e) {
            // An IOException from line splitting is wrapped, and @SneakyThrows lets the result be
            // thrown without a throws clause.
            throw GitKitException2.wrap(e);
        }
    }

    @SneakyThrows
    public static AttributeFile parseAttributes(String fileName, byte[] fileBytes, TextSource textSource) {
        try {
            return (AttributeFile) load(fileName, fileBytes, PatternKind.GIT_ATTRIBUTES, textSource);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    @Nullable
    private static Section load(String fileName, byte[] fileBytes, PatternKind patternKind, TextSource textSource) throws IOException {
        final Section section = create(fileName, patternKind);
        final List<String> lines = StringEscaper.splitLines(fileBytes, textSource);
        addPatterns(section, lines, patternKind);
        return section;
    }

    public static Section addPatterns(Section section, List<String> lines, PatternKind patternKind) {
        for (String line : lines) {
            // Every line still becomes an entry, even a blank or comment one. Only surrounding
            // whitespace is removed, so the entry count always equals the line count.
            line = line.trim();

            final Line entry = createEntry(patternKind);
            entry.setText(line);
            section.addEntry(entry);
        }
        return section;
    }

    public static Section create(String name, PatternKind kind) {
        switch (kind) {
            case GIT_IGNORE:
                return new IgnoreFile(name);
            case GIT_ATTRIBUTES:
                return new AttributeFile(name);
            default:
                // Both current constants are handled, so this branch is reached only for a kind
                // neither case names.
                throw new UnsupportedOperationException();
        }
    }

    private static Line createEntry(PatternKind kind) {
        switch (kind) {
            case GIT_IGNORE:
                return new IgnoreLine();
            case GIT_ATTRIBUTES:
                return new AttributeLine();
            default:
                throw new UnsupportedOperationException();
        }
    }
}
