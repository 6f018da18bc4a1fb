package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.Version;

/** help lists the enabled commands with their descriptions; hidden commands stay out of the list. */
class HelpJobTest {

    /**
     * JUnit makes a fresh directory for each test, so runs share no repositories.
     */
    @TempDir
    Path tmp;

    @Test
    void listsTheEnabledCommands() throws Exception {
        ProgramRun help = ProgramRun.cli(tmp.toFile(), "help");

        assertEquals(0, help.exitCode, help.all());
        assertTrue(help.out.contains("usage: " + Version.getInstance().getScriptName() + " <command>"), help.out);
        for (String command : new String[] {"configure", "install", "import", "register", "fetch", "verify", "help"}) {
            // "(?s)" lets ".*" span lines; a command counts only on an indented line of its own
            // with non-blank description text after the name.
            assertTrue(help.out.matches("(?s).*\\n\\s+" + command + "\\s+\\S.*"), command + " missing in:\n" + help.out);
        }
        // apply-patch is hidden, so no indented line may start with it.
        assertFalse(help.out.matches("(?s).*\\n\\s+apply-patch\\s.*"), help.out);
    }
}
