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
 * Without shelves, each commit left out of Subversion behind a merge is reported as skipped, also
 * behind merges nested in a merged commit's history.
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

    @Test
    void reportsEachSkippedCommitBehindNestedMerges() throws Exception {
        try (InstalledMirror mirror = InstalledMirror.create(tmp.toFile(), "svn.shelves", "", "translate.followFirstParent", "true")) {
            File clone = mirror.cloneWithCommit("m.txt", "on master");
            String base = ProgramRun.run(clone, "git", "rev-parse", "HEAD~1").trim();
            String xaa = commitOn(clone, base, "xaa");
            String xab = commitOn(clone, base, "xab");
            String xa1 = mergeOn(clone, xaa, xab, "xa1");
            String xb1 = commitOn(clone, base, "xb1");
            String x1 = mergeOn(clone, xa1, xb1, "x1");
            String y1 = commitOn(clone, base, "y1");
            String x2 = mergeOn(clone, x1, y1, "x2");
            mergeOn(clone, "master", x2, "merge x2");
            ProgramRun.run(clone, "git", "checkout", "-q", "-B", "master");
            ProgramRun.run(mirror.work, "git", "--git-dir", mirror.git.getAbsolutePath(), "fetch", "-q", clone.getAbsolutePath(), "master:master");

            ProgramRun push = ProgramRun.cli(mirror.work, "push", mirror.git.getAbsolutePath());

            assertEquals(0, push.exitCode, push.all());
            for (String skipped : List.of(xaa, xab, xa1, xb1, x1, y1, x2)) {
                assertTrue(push.out.contains(skipped.substring(0, 7) + " => -"), skipped + " not reported: " + push.all());
            }
        }
    }

    /** A commit adding name.txt on top of parent, on a detached head; its id. */
    private static String commitOn(File clone, String parent, String name) throws Exception {
        ProgramRun.run(clone, "git", "checkout", "-q", "--detach", parent);
        Files.write(new File(clone, name + ".txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(clone, "git", "add", name + ".txt");
        InstalledMirror.commit(clone, "-m", name);
        return ProgramRun.run(clone, "git", "rev-parse", "HEAD").trim();
    }

    /** A merge commit of first and second, on a detached head; its id. */
    private static String mergeOn(File clone, String first, String second, String message) throws Exception {
        ProgramRun.run(clone, "git", "checkout", "-q", "--detach", first);
        ProgramRun.run(clone, "git", "-c", "user.name=gituser", "-c", "user.email=gituser@example.com", "merge", "-q", "--no-ff", "-m", message, second);
        return ProgramRun.run(clone, "git", "rev-parse", "HEAD").trim();
    }
}
