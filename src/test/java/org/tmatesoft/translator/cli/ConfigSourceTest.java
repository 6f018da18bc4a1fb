package org.tmatesoft.translator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.UsageException;

/** The configure arguments: URL/path forms, the minimal revision and the layout options. */
class ConfigSourceTest {

    /**
     * CommandLine gets the command word first, as the program receives it.
     */
    private static ConfigSource parse(String... args) {
        String[] line = new String[args.length + 1];
        line[0] = "configure";
        System.arraycopy(args, 0, line, 1, args.length);
        return new ConfigSource(new CommandLine(line));
    }

    /**
     * Only a phrase of the message is checked; the full message is shown when it is missing.
     */
    private static void assertRefused(String message, String... args) {
        UsageException e = assertThrows(UsageException.class, () -> parse(args));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void urlWithoutPathNamesMirrorAfterLastSegment() {
        // Trailing slashes are cut from the URL and the mirror directory is named after its last
        // segment plus ".git".
        ConfigSource source = parse("--svn-url", "http://host/svn/project//");
        assertEquals("http://host/svn/project", source.getSvnUrl());
        assertEquals(new File("project.git"), source.getGitDir());
    }

    @Test
    void refusesTwoUrlsAndUrlOptionWithUrlArgument() {
        // A second URL, given plainly or after --svn-url, and no URL at all get the same usage
        // message.
        assertRefused("expected arguments are", "http://host/a", "http://host/b");
        assertRefused("expected arguments are", "--svn-url", "http://host/a", "http://host/b");
        assertRefused("expected arguments are");
    }

    @Test
    void refusesNegativeOrNonNumericMinimalRevision() {
        // "-1" is a number but negative; "x" is no number at all.
        assertRefused("must be a positive number", "--minimal-revision", "-1", "http://host/a");
        assertRefused("Invalid minimal revision", "--minimal-revision", "x", "http://host/a");
        assertEquals(5, parse("--minimal-revision", "5", "http://host/a").getRevision());
    }

    @Test
    void layoutTypesAllowOnlyTheirOptions() {
        // The directory layout takes no trunk option and the auto layout no branches option.
        assertRefused("not compatible", "--layout", "directory", "--trunk", "trunk", "http://host/a");
        // auto is refused for a local path.
        assertRefused("only valid for remote", "--layout", "auto", "/tmp/repo");
        assertRefused("not compatible", "--layout", "auto", "--branches", "b", "http://host/a");
        assertRefused("Invalid layout type 'odd'", "--layout", "odd", "http://host/a");
    }

    @Test
    void layoutPathsMustBeRelativeAndPlain() {
        assertRefused("can't be empty", "--trunk", "", "http://host/a");
        assertRefused("no leading or trailing slashes", "--tags", "/tags", "http://host/a");
        assertRefused("repeated '/'", "--branches", "a//b", "http://host/a");
        assertRefused("'.' or '..'", "--trunk", "a/../b", "http://host/a");
        // A relative path of several plain segments is kept as given.
        assertEquals("project/trunk", parse("--trunk", "project/trunk", "http://host/a").getTrunk());
    }
}
