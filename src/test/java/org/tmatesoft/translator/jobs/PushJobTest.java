package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The push job sends a Git commit that reached the mirror without its hooks (a plain fetch into the
 * bare repository) to Subversion as a new revision with the commit's message and author; a
 * .gitignore becomes the svn:ignore property of its directory, and a symlink that .gitattributes marks as
 * text stays a special file with its target. The pushed commit stays in master's
 * history when the next Subversion revision is fetched. With keepGitCommitTime the revision takes the
 * commit's date; with rejectUnmappedGitAuthor a commit whose author no authors file maps is refused;
 * an svnCommitMessage template fills each of its placeholders, also one that begins with another.
 */
class PushJobTest {

    @TempDir
    Path tmp;

    @Test
    void sendsUntranslatedCommitToSubversion() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("g.txt", "commit from git");
            Files.write(new File(clone, ".gitignore").toPath(), "*.log\n".getBytes(StandardCharsets.UTF_8));
            ProgramRun.run(clone, "git", "add", ".gitignore");
            InstalledMirror.commit(clone, "-m", "ignore logs");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertEquals(0, push.exitCode, push.all());
            assertTrue(push.out.contains("=> r3 trunk"), push.all());
            assertEquals("4", mirror.svnlook("youngest"));
            assertTrue(mirror.svnlook("propget", "svn:ignore", "trunk").contains("*.log"), mirror.svnlook("proplist", "-v", "trunk"));
            assertEquals("commit from git", mirror.svnlook("log", "-r", "3"));
            assertEquals("gituser", mirror.svnlook("author", "-r", "3"));
            assertTrue(mirror.svnlook("changed", "-r", "3").contains("A   trunk/g.txt"));
        }
    }

    @Test
    void sendsSymlinkUnderTextAttributeAsSpecialFile() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("t.txt", "text file");
            Files.write(new File(clone, ".gitattributes").toPath(), "* text=auto\n".getBytes(StandardCharsets.UTF_8));
            Files.createSymbolicLink(new File(clone, "link").toPath(), Path.of("a.txt"));
            ProgramRun.run(clone, "git", "add", "-A");
            InstalledMirror.commit(clone, "-m", "text attributes and a symlink");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertEquals(0, push.exitCode, push.all());
            assertEquals("*", mirror.svnlook("propget", "svn:special", "trunk/link"));
            assertEquals("link a.txt", mirror.svnlook("cat", "trunk/link"));
            assertEquals("native", mirror.svnlook("propget", "svn:eol-style", "trunk/t.txt"));
        }
    }

    @Test
    void keepsPushedCommitWhenNextRevisionIsFetched() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile())) {
            File clone = mirror.cloneWithCommit("g.txt", "commit from git");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");
            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());
            assertEquals(0, push.exitCode, push.all());
            mirror.svnAdd("b.txt", "bee\n", "add b.txt");

            ProgramRun fetch = ProgramRun.cli(mirror.work, "fetch", mirror.git.getAbsolutePath());

            assertEquals(0, fetch.exitCode, fetch.all());
            assertEquals(List.of("add b.txt", "commit from git", "add a.txt", "layout"), mirror.masterMessages());
        }
    }

    @Test
    void keepsGitCommitTimeAsRevisionDate() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.keepGitCommitTime", "true")) {
            File clone = mirror.cloneWithCommit("g.txt", "commit from git");
            ProgramRun.run(clone, "env", "GIT_COMMITTER_DATE=2020-01-02T03:04:05Z", "git", "-c", "user.name=gituser", "-c", "user.email=gituser@example.com",
                    "commit", "-q", "--amend", "--no-edit", "--date=2020-01-02T03:04:05Z");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertEquals(0, push.exitCode, push.all());
            assertEquals("2020-01-02T03:04:05.000000Z", mirror.svnlook("propget", "--revprop", "-r", "3", "svn:date"));
        }
    }

    @Test
    void fillsEachNotePlaceholderOfSvnCommitMessage() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.svnCommitMessage", "%message [%note] [%note(refs/notes/svn)]")) {
            File clone = mirror.cloneWithCommit("g.txt", "commit from git");
            ProgramRun.run(clone, "git", "-c", "user.name=gituser", "-c", "user.email=gituser@example.com", "notes", "--ref=svn", "add", "-m", "reviewed");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master", "refs/notes/svn:refs/notes/svn");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertEquals(0, push.exitCode, push.all());
            assertEquals("commit from git [] [reviewed]", mirror.svnlook("log", "-r", "3"));
        }
    }

    @Test
    void refusesUnmappedAuthorWhenMappingIsRequired() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "core.rejectUnmappedGitAuthor", "true")) {
            File clone = mirror.cloneWithCommit("g.txt", "commit from git");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertTrue(push.exitCode != 0, push.all());
            assertTrue(push.all().contains("gituser <gituser@example.com>") && push.all().contains("rejectUnmappedGitAuthor"), push.all());
            assertEquals("2", mirror.svnlook("youngest"));
        }
    }
}
