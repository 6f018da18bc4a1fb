package com.miratra.svngitkit.core.internal.ignore;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.internal.encoding.TextSource;

/** .gitignore files <-> svn:ignore values, as IgnoreProperty drives them. */
class IgnoreTranslationTest {

    private static final TextSource TEXT = TextSource.PLAIN_ENCODING;

    private static IgnoreFileSet load(String dir, String gitignore) {
        IgnoreFileSet set = new IgnoreFileSet();
        set.addIgnoreFile(IgnoreLoader.parseIgnore(dir, gitignore.getBytes(StandardCharsets.UTF_8), TEXT));
        return set;
    }

    private static String svnIgnore(IgnoreFileSet set, String dir) {
        NameCollector names = NameCollector.create(dir);
        set.collectNames(names);
        return names.toText();
    }

    private static String gitignore(IgnoreFileSet set, String dir) {
        return new String(set.getSection(dir).toBytes(TEXT), StandardCharsets.UTF_8);
    }

    @Test
    void gitignoreLinesBecomeSvnIgnoreOfTheDirectoryTheyApplyTo() {
        IgnoreFileSet set = load("", "# comment\n*.log\n/build\n!keep\nsub/x\n");
        assertEquals("*.log\nbuild\n", svnIgnore(set, ""));
        assertEquals("*.log\nx\n", svnIgnore(set, "sub"));
    }

    @Test
    void addedSvnIgnoreEntryIsWrittenAsAnAnchoredLine() {
        IgnoreFileSet set = load("", "*.log\n");
        set.applyPattern(PropertyFinder.create("", "target", false));
        assertEquals("*.log\n/target\n", gitignore(set, ""));
    }

    @Test
    void removedSvnIgnoreEntryDropsItsLine() {
        IgnoreFileSet set = load("", "/build\n/target\n");
        set.applyPattern(PropertyFinder.create("", "build", true));
        assertEquals("/target\n", gitignore(set, ""));
    }
}
