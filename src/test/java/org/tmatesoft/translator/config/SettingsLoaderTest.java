package org.tmatesoft.translator.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings a mirror's configuration gives the program. */
class SettingsLoaderTest {

    @TempDir
    Path tmp;

    @Test
    void svnFetchIntervalIsTheIntervalTheDaemonPollsOn() throws Exception {
        File config = tmp.resolve("config").toFile();
        // The URL points nowhere; loading the settings does not need it. fetchInterval 3 must come
        // back as the timeout.
        Files.write(config.toPath(), "[daemon]\n\tpidFile = daemon.pid\n[svn]\n\turl = file:///nowhere/svn\n\tfetchInterval = 3\n".getBytes(StandardCharsets.UTF_8));

        SvnGitSettings settings = SettingsLoader.loadFromConfig(new ConfigSection(null, ProjectContext.openGitConfig(config, tmp.toFile())));

        assertEquals(3, settings.getTimeout());
    }

    @Test
    void noteArgumentOfMessageTemplateEndsAtItsClosingParenthesis() {
        // The note argument ends at the first ')', so the second one stays literal message text.
        CommitMessageTemplate template = CommitMessageTemplate.parse("%message (%note(refs/notes/commits))");

        assertTrue(template.getPlaceholders().contains(new NoteConfig(CommitMessageTemplate.NOTE, "refs/notes/commits")),
                template.getPlaceholders().toString());
    }
}
