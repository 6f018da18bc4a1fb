package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map job prints, for a mirror's layout, the Git side of a Subversion path and the other way
 * round, and the other side of an author by the mirror's authors mapping.
 */
class MapJobTest {

    @TempDir
    Path tmp;

    @Test
    void mapsSubversionPathToGitRefAndBack() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = ProgramRun.configuredMirror(work, svnUrl);
        String gitPath = git.getAbsolutePath();

        // branches/feature does not exist in Subversion: the mapping goes by the layout alone.
        ProgramRun toGit = ProgramRun.cli(work, "map", "branches/feature/src/b.txt", gitPath);
        assertEquals(0, toGit.exitCode, toGit.all());
        // "\r" removed for Windows line ends; trim plus one "\n" ignores trailing blank lines.
        // Lines: mirror, ref, path inside it.
        assertEquals(gitPath + "\nrefs/heads/feature\nsrc/b.txt\n", toGit.out.replace("\r", "").trim().concat("\n"));

        // "ref:path" maps back to the repository URL and the path in it.
        ProgramRun toSvn = ProgramRun.cli(work, "map", "refs/heads/master:a.txt", gitPath);
        assertEquals(0, toSvn.exitCode, toSvn.all());
        assertEquals(gitPath + "\n" + svnUrl + "\ntrunk/a.txt\n", toSvn.out.replace("\r", "").trim().concat("\n"));
    }

    @Test
    void mapsAuthorsThroughTheAuthorsFileBothWays() throws Exception {
        File work = tmp.toFile();
        File git = mirrorMappingJdoe(work);

        ProgramRun toGit = ProgramRun.cli(work, "map", "--author", "jdoe", git.getAbsolutePath());
        assertEquals(0, toGit.exitCode, toGit.all());
        assertEquals(git.getAbsolutePath() + "\njdoe\nJohn Doe <john@example.com>", toGit.out.replace("\r", "").trim());

        ProgramRun toSvn = ProgramRun.cli(work, "map", "--json", "--author", "John Doe <john@example.com>", git.getAbsolutePath());
        assertEquals(0, toSvn.exitCode, toSvn.all());
        // --json prints an array with one object per mapping.
        JSONObject mapping = new JSONArray(toSvn.out).getJSONObject(0);
        assertEquals("jdoe", mapping.getString("svnAuthor"));
        assertEquals("John Doe <john@example.com>", mapping.getString("gitAuthor"));
    }

    @Test
    void authorsProgramWithBlankOutputFallsBackToTheAuthorsFile() throws Exception {
        File work = tmp.toFile();
        File git = mirrorMappingJdoe(work);
        File program = new File(git, "subgit/authors.sh");
        // The program prints only an empty line, which counts as no answer.
        Files.write(program.toPath(), "#!/bin/sh\necho\n".getBytes(StandardCharsets.UTF_8));
        program.setExecutable(true);
        // --add keeps authors.txt as an earlier core.authorsFile entry, so the fallback has a file
        // to use.
        ProgramRun.run(work, "git", "config", "-f", new File(git, "subgit/config").getAbsolutePath(), "--add", "core.authorsFile", "subgit/authors.sh");

        ProgramRun toSvn = ProgramRun.cli(work, "map", "--author", "John Doe <john@example.com>", git.getAbsolutePath());
        assertEquals(0, toSvn.exitCode, toSvn.all());
        assertEquals(git.getAbsolutePath() + "\njdoe\nJohn Doe <john@example.com>", toSvn.out.replace("\r", "").trim());
    }

    /** A configured mirror whose authors file maps jdoe to John Doe. */
    private static File mirrorMappingJdoe(File work) throws Exception {
        File git = ProgramRun.configuredMirror(work, ProgramRun.svnRepository(new File(work, "svn")));
        // APPEND without CREATE keeps what configure wrote and fails if configure made no authors
        // file.
        Files.write(new File(git, "subgit/authors.txt").toPath(),
                "jdoe = John Doe <john@example.com>\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return git;
    }
}
