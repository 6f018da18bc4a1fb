package com.miratra.svngitkit.core.cli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository-local git config as read and written through "git config". */
class CliStoredConfigTest {

    @TempDir
    Path tmp;

    @Test
    void subsectionWithDotsIsReadAndRemovedKeyIsSaved() throws Exception {
        File dir = tmp.toFile();
        GitCommandRunner git = new GitCommandRunner("git", dir);
        git.run(List.of("init", "-q"), null, null);
        // The subsection "release-1.0" itself contains a dot, so the key must be split at its
        // first and last dots only.
        git.run(List.of("config", "branch.release-1.0.remote", "origin"), null, null);
        git.run(List.of("config", "user.name", "a"), null, null);
        git.run(List.of("config", "user.email", "a@example.com"), null, null);

        CliStoredConfig config = new CliStoredConfig(git);
        config.load();
        assertEquals("origin", config.getString("branch", "release-1.0", "remote"));

        // The null subsection means the plain [user] section.
        config.unset("user", null, "name");
        config.save();
        config.load();
        // The unset key stays gone after save() and a fresh load().
        assertNull(config.getString("user", null, "name"));
        // Removing one key leaves the other keys of the same section in place.
        assertEquals("a@example.com", config.getString("user", null, "email"));
    }
}
