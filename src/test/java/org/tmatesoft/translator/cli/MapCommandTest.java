package org.tmatesoft.translator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.jobs.ProgramRun;

/**
 * The map command over a paths file: each non-blank line is mapped (either way) with every field,
 * as one JSON array; a target no layout covers is left out; a missing or unconfigured repository
 * named on the command line is an error.
 */
class MapCommandTest {

    @TempDir
    Path tmp;

    @Test
    void mapsEveryLineOfPathsFileWithAllFields() throws Exception {
        File git = ProgramRun.configuredMirror(tmp.toFile(), ProgramRun.svnRepository(tmp.resolve("svn").toFile()));
        File paths = tmp.resolve("paths.txt").toFile();
        // CRLF endings, a blank line and surrounding spaces are dealt with; "ref:path" maps Git to
        // Subversion, and "other/x" lies under no layout and is left out, so two results remain.
        Files.writeString(paths.toPath(), "trunk/a.txt\r\n\r\n  refs/heads/master:b.txt \nother/x\n");

        String out = ProgramRun.cli(tmp.toFile(), "map", "--json", "--paths-file", paths.getAbsolutePath(), git.getAbsolutePath()).out;

        // The output may hold text before the JSON array, so parsing starts at the first '['.
        JSONArray mappings = new JSONArray(out.substring(out.indexOf('[')));
        assertEquals(2, mappings.length(), out);
        JSONObject toGit = mappings.getJSONObject(0);
        assertEquals("refs/heads/master", toGit.getString("gitRef"));
        assertEquals("a.txt", toGit.getString("gitPath"));
        assertEquals("trunk/a.txt", toGit.getString("svnPath"));
        JSONObject toSvn = mappings.getJSONObject(1);
        assertEquals("trunk/b.txt", toSvn.getString("svnPath"));
        // Only the end of the URL is checked, since the repository lies under the temporary
        // directory.
        assertTrue(toSvn.getString("svnUrl").endsWith("/svn/trunk/b.txt"), out);
    }

    @Test
    void refusesMissingOrUnconfiguredRepository() throws Exception {
        // The relative name is looked up where nothing of that name exists.
        String missing = program("map", "trunk/a.txt", "nothere.git");
        assertTrue(missing.contains("'nothere.git' doesn't exist."), missing);
        // An existing directory with no mirror configuration.
        File plain = Files.createDirectory(tmp.resolve("plain")).toFile();
        String unconfigured = program("map", "trunk/a.txt", plain.getAbsolutePath());
        assertTrue(unconfigured.contains("'" + plain.getAbsolutePath() + "' is not a SubGit configured repository."), unconfigured);
    }

    private String program(String... args) throws Exception {
        return ProgramRun.cli(tmp.toFile(), args).all();
    }
}
