package com.miratra.svngitkit.core.internal.ignore;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.internal.encoding.TextSource;

/** The .gitattributes settings that apply to one file, as EolPropertyHandler.computeProperties reads them. */
class GitAttributesLookupTest {

    private static AttributeFile parse(String dir, String text) {
        return IgnoreLoader.parseAttributes(dir, text.getBytes(StandardCharsets.UTF_8), TextSource.PLAIN_ENCODING);
    }

    /**
     * Each lookup fills a fresh TextAttributes, so settings found for one path never carry into
     * the next.
     */
    private static TextAttributes lookup(AttributeFileSet set, String path) {
        TextAttributes attributes = new TextAttributes();
        set.visit(AttrFilter.create(path, attributes));
        return attributes;
    }

    @Test
    void deeperFileAndLaterLineWin() {
        AttributeFileSet set = new AttributeFileSet();
        set.addFile(parse("", "*.txt text eol=crlf\n*.txt -text\n"));
        set.addFile(parse("docs", "*.txt eol=lf\n"));
        // For docs/a.txt the docs file's eol=lf beats the root's crlf, while text comes from the
        // root's later line "-text", which overrides "text" on the line above it.
        TextAttributes inDocs = lookup(set, "docs/a.txt");
        assertEquals(AttrValue.of("lf"), inDocs.getEol());
        assertSame(AttrValue.UNSET, inDocs.getText());
        // A path outside docs sees only the root file.
        assertEquals(AttrValue.of("crlf"), lookup(set, "a.txt").getEol());
    }

    @Test
    void unspecifiedAndInvalidSettings() {
        AttributeFileSet set = new AttributeFileSet();
        set.addFile(parse("", "*.c text eol=lf\n*.c !text\n*.h t@xt text\n"));
        TextAttributes c = lookup(set, "a.c");
        // "!text" makes text unspecified again but leaves eol from the earlier line alone.
        assertNull(c.getText());
        assertEquals(AttrValue.of("lf"), c.getEol());
        // The invalid name "t@xt" drops the whole line, so text stays unspecified and
        // getTextOrDefault gives UNSET.
        assertSame(AttrValue.UNSET, lookup(set, "a.h").getTextOrDefault());
    }
}
