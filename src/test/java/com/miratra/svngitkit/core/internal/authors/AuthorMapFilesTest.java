package com.miratra.svngitkit.core.internal.authors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;

/** authors.txt parsing and the lookups of the resulting map (svn name <-> Git identity). */
class AuthorMapFilesTest {

    private static AuthorMap read(String text, IdentityResolver fallback, boolean strict) throws IOException {
        return AuthorMapFiles.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fallback, "UTF-8", strict);
    }

    @Test
    void parsesEntriesAndSkipsCommentsAndMalformedLines() throws IOException {
        // Lines starting with "#" or ";", blank lines, lines without "=" and an address missing
        // ">" are all skipped. Entries are trimmed, and names match regardless of case.
        AuthorMap map = read("# x = X <x@e>\n; y = Y <y@e>\n\nbad line\nnomail = No Mail <nm@e\n jdoe = John Doe <jd@example.com> \n", null, false);
        PersonIdent ident = map.mapIdent("JDOE", "r1", new Date(0));
        assertEquals("John Doe", ident.getName());
        assertEquals("jd@example.com", ident.getEmailAddress());
        // With no fallback, an svn name missing from the map yields null.
        assertNull(map.mapIdent("nomail", "r1", new Date(0)));
        int entries = 0;
        for (AuthorEntry e : map) entries++;
        assertEquals(1, entries);
    }

    @Test
    void nonStrictMapMatchesOnEmailAloneStrictOneFallsBack() throws IOException {
        String text = "jdoe = John Doe <jd@example.com>\n";
        PersonIdent other = new PersonIdent("Johnny", "jd@example.com");
        // The non-strict map matches on email alone, although the Git name "Johnny" differs.
        assertEquals("jdoe", read(text, null, false).mapAuthorName(other));
        // The strict map needs name and email to match, so the fallback supplies the Git name.
        assertEquals("Johnny", read(text, IdentityResolver.DEFAULT, true).mapAuthorName(other));
    }

    @Test
    void unmappedSvnAuthorGetsIdentityFromNameAndRevision() throws IOException {
        PersonIdent ident = read("", IdentityResolver.DEFAULT, false).mapIdent("bob", "uuid", new Date(0));
        assertEquals("bob", ident.getName());
        // The email is the svn name, "@", and the second argument, so "bob" and "uuid" give
        // "bob@uuid".
        assertEquals("bob@uuid", ident.getEmailAddress());
    }
}
