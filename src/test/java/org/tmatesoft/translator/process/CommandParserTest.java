package org.tmatesoft.translator.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.tmatesoft.translator.cli.ConfigSource;
import org.tmatesoft.translator.util.UsageException;

/** Option parsing shared by every command, seen through the configure arguments. */
class CommandParserTest {

    private static ConfigSource parse(String... args) {
        // Parsing and validation happen in the constructors, so a bad command line throws here.
        return new ConfigSource(new CommandLine(args));
    }

    @Test
    void refusesUnknownOptionAndValuedOptionWithoutValue() {
        UsageException unknown = assertThrows(UsageException.class, () -> parse("configure", "--nope", "http://h/a"));
        assertTrue(unknown.getMessage().contains("Unknown option '--nope'"), unknown.getMessage());
        // --layout comes last, so no value follows it.
        UsageException missing = assertThrows(UsageException.class, () -> parse("configure", "http://h/a", "--layout"));
        assertTrue(missing.getMessage().contains("Option '--layout' needs value."), missing.getMessage());
    }

    @Test
    void shortNamesMatchOnlyWithSingleDashAndValuesMayStartWithDash() {
        assertEquals("t/x", parse("configure", "-T", "t/x", "http://h/a").getTrunk());
        // A short name given with a double dash is an unknown option.
        assertThrows(UsageException.class, () -> parse("configure", "--T", "t", "http://h/a"));
        // "-3" is taken as the option's value, not as an option, so the failure comes from the
        // positive-number check.
        UsageException e = assertThrows(UsageException.class, () -> parse("configure", "--minimal-revision", "-3", "http://h/a"));
        assertTrue(e.getMessage().contains("positive"), e.getMessage());
    }

    @Test
    void helpSkipsValidationAndPropertiesAreNotArguments() {
        // With --help, the missing URL and folder are not reported, and the Git directory stays
        // null.
        ConfigSource help = parse("configure", "--help");
        assertTrue(help.hasHelp());
        assertNull(help.getGitDir());
        // A -D property is not counted as an argument, so the URL is still the Subversion URL.
        ConfigSource withProperty = parse("configure", "-Dsome.key=v", "http://h/a");
        assertEquals("v", withProperty.getDefinition().getProperties().getProperty("some.key"));
        assertEquals("http://h/a", withProperty.getSvnUrl());
    }

    @Test
    void standardInputTextIsReadWhole() {
        // One line of old id, new id and ref; the text must come back whole, including its final
        // newline.
        String refs = "0000000000000000000000000000000000000000 1111111111111111111111111111111111111111 refs/heads/master\n";
        assertEquals(refs, CommandLine.readStream(new java.io.ByteArrayInputStream(refs.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }
}
