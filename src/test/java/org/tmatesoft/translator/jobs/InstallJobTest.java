package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install job translates the Subversion history into Git commits (tags into Git tags),
 * records the repository format and installs the Git hooks, then stops at the licence check (no
 * key is registered).
 */
class InstallJobTest {

    @TempDir
    Path tmp;

    @Test
    void translatesHistoryInstallsHooksAndStopsAtLicenceCheck() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        // Revision 3 copies trunk to tags/v1.
        ProgramRun.run(work, "svn", "copy", "-q", "-m", "tag v1", svnUrl + "/trunk", svnUrl + "/tags/v1");
        File git = ProgramRun.configuredMirror(work, svnUrl);

        ProgramRun install = ProgramRun.cli(work, "install", git.getAbsolutePath());

        // A nonzero exit is expected; the translation happens before the licence check.
        assertNotEquals(0, install.exitCode, install.all());
        assertTrue(install.all().contains("No registration key is registered for the repository"), install.all());
        // The tag's revision is not on master, which keeps revisions 1 and 2 only.
        assertEquals(List.of("add a.txt", "layout"), ProgramRun.masterMessages(git));
        try (Repository repository = new FileRepositoryBuilder().setGitDir(git).build();
             RevWalk walk = new RevWalk(repository)) {
            // "^{commit}" peels to the commit whether the tag is lightweight or annotated.
            RevCommit tagged = walk.parseCommit(repository.resolve("refs/tags/v1^{commit}"));
            assertEquals("tag v1", tagged.getFullMessage().trim());
            // The tag commit sits on master's tip, the source of the svn copy.
            assertEquals(repository.resolve("refs/heads/master"), tagged.getParent(0).getId());
        }
        // install records repository format 1 in subgit/format.
        assertEquals("1", read(new File(git, "subgit/format")).trim());
        assertTrue(read(new File(git, "hooks/pre-receive")).contains("pre-receive"));
        assertTrue(new File(git, "hooks/post-receive").canExecute());
    }

    @Test
    void reinstallTranslatesNewRevisionAndConfigureKeepsInstalledMirror() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = ProgramRun.configuredMirror(work, svnUrl);
        // Its exit is ignored: the first install ends at the licence check after translating.
        ProgramRun.cli(work, "install", git.getAbsolutePath());
        // Revision 3, made after the first install, must be picked up by the next one.
        ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "new dir", svnUrl + "/trunk/d");

        ProgramRun reinstall = ProgramRun.cli(work, "install", git.getAbsolutePath());

        assertTrue(reinstall.all().contains("No registration key is registered for the repository"), reinstall.all());
        assertEquals(List.of("new dir", "add a.txt", "layout"), ProgramRun.masterMessages(git));
        // configure on an installed mirror must fail and leave the translated history as it was.
        ProgramRun configure = ProgramRun.cli(work, "configure", "--svn-url", svnUrl, git.getAbsolutePath());
        assertNotEquals(0, configure.exitCode, configure.all());
        assertTrue(configure.all().contains("is already configured"), configure.all());
        assertEquals(List.of("new dir", "add a.txt", "layout"), ProgramRun.masterMessages(git));
    }

    @Test
    void minimalRevisionStartsTheTranslatedHistoryThere() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        // Revision 3 creates b1 and revision 4 adds trunk/d.
        ProgramRun.run(work, "svn", "copy", "-q", "-m", "branch b1", svnUrl + "/trunk", svnUrl + "/branches/b1");
        ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "new dir", svnUrl + "/trunk/d");
        File git = ProgramRun.configuredMirror(work, svnUrl);
        File config = new File(git, "subgit/config");
        // Inserts minimalRevision = 3 as the first key of [svn]; this needs the configure-written
        // file to hold "[svn]\n" exactly, otherwise the replace changes nothing.
        Files.write(config.toPath(), read(config).replace("[svn]\n", "[svn]\n\tminimalRevision = 3\n").getBytes(StandardCharsets.UTF_8));

        ProgramRun install = ProgramRun.cli(work, "install", git.getAbsolutePath());

        assertTrue(install.all().contains("No registration key is registered for the repository"), install.all());
        // Revisions 1 and 2 are skipped, so master's history begins with the branch revision.
        assertEquals(List.of("new dir", "branch b1"), ProgramRun.masterMessages(git));
        assertEquals("branch b1", ProgramRun.git(git, "log", "-1", "--format=%s", "refs/heads/b1").trim());
    }

    @Test
    void directoryPropertyRevisionIsFollowedByTheNextOne() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        // Revision 3 only sets a property on trunk itself, with no file change.
        setTrunkProperty(work, svnUrl, "", "myprop", "v", "prop only");
        ProgramRun.run(work, "svn", "mkdir", "-q", "-m", "new dir", svnUrl + "/trunk/d");
        File git = ProgramRun.configuredMirror(work, svnUrl);

        ProgramRun install = ProgramRun.cli(work, "install", git.getAbsolutePath());

        assertTrue(install.all().contains("No registration key is registered for the repository"), install.all());
        // The property-only revision still yields its own commit, and revision 4 follows it as a
        // child.
        assertEquals(List.of("new dir", "prop only", "add a.txt", "layout"), ProgramRun.masterMessages(git));
        // run asserts exit 0, so any object-graph inconsistency fails the test.
        ProgramRun.git(git, "fsck", "--no-dangling");
    }

    @Test
    void eolStylesBecomeGitattributesRulesKeptAcrossRevisions() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File wc = new File(work, "wc");
        ProgramRun.run(work, "svn", "checkout", "-q", svnUrl + "/trunk", wc.getAbsolutePath());
        Files.write(new File(wc, "b.txt").toPath(), "b\n".getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(wc, "svn", "add", "-q", "b.txt");
        // b.txt gets CRLF, a.txt native, and trunk an external; all in revision 3.
        ProgramRun.run(wc, "svn", "propset", "-q", "svn:eol-style", "CRLF", "b.txt");
        ProgramRun.run(wc, "svn", "propset", "-q", "svn:eol-style", "native", "a.txt");
        ProgramRun.run(wc, "svn", "propset", "-q", "svn:externals", "^/trunk/a.txt ax", ".");
        ProgramRun.run(wc, "svn", "commit", "-q", "-m", "eols");
        // Revision 4 changes a.txt and adds c.txt with LF; the rules from revision 3 must still be
        // there.
        Files.write(new File(wc, "a.txt").toPath(), "hi\nmore\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(wc, "c.txt").toPath(), "c\n".getBytes(StandardCharsets.UTF_8));
        ProgramRun.run(wc, "svn", "add", "-q", "c.txt");
        ProgramRun.run(wc, "svn", "propset", "-q", "svn:eol-style", "LF", "c.txt");
        ProgramRun.run(wc, "svn", "commit", "-q", "-m", "two files");
        File git = ProgramRun.configuredMirror(work, svnUrl);

        ProgramRun.cli(work, "install", git.getAbsolutePath());

        // native needs no rule beyond "* text=auto !eol"; CRLF and LF become rules anchored with
        // "/" at the file.
        assertEquals("* text=auto !eol\n/b.txt eol=crlf\n/c.txt eol=lf\n", ProgramRun.git(git, "show", "refs/heads/master:.gitattributes"));
        // Non-recursive listing: the external "ax" yields no entry.
        assertEquals(".gitattributes\na.txt\nb.txt\nc.txt\n", ProgramRun.git(git, "ls-tree", "--name-only", "refs/heads/master"));
    }

    @Test
    void svnIgnoreIsTranslatedIntoGitignore() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        setTrunkProperty(work, svnUrl, "", "svn:ignore", "*.o", "ignore");
        File git = ProgramRun.configuredMirror(work, svnUrl);

        ProgramRun.cli(work, "install", git.getAbsolutePath());

        // svn:ignore applies only to its own directory, so the pattern is anchored to the root.
        assertEquals("/*.o", ProgramRun.git(git, "show", "refs/heads/master:.gitignore").trim());
    }

    @Test
    void includePathKeepsOnlyThatDirectoryOnTrunkAndBranch() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        // svnAdd writes the file below work, so the doc directory must exist first.
        new File(work, "doc").mkdir();
        ProgramRun.svnAdd(work, svnUrl, "doc/d.txt", "d\n", "add doc");
        ProgramRun.run(work, "svn", "copy", "-q", "-m", "branch b1", svnUrl + "/trunk", svnUrl + "/branches/b1");

        // Only doc is kept, on trunk and on b1 alike.
        File git = ProgramRun.installedMirror(work, svnUrl, "svn.includePath", "doc");

        assertEquals(".gitattributes\ndoc/d.txt\n", ProgramRun.git(git, "ls-tree", "-r", "--name-only", "refs/heads/b1"));
        // a.txt is absent from every commit of every ref, not just the tips.
        assertFalse(ProgramRun.git(git, "log", "--all", "--name-only", "--format=").contains("a.txt"));
    }

    @Test
    void tagsMappedIntoAnotherNamespaceMakeOnlyThatTag() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        ProgramRun.run(work, "svn", "copy", "-q", "-m", "tag t1", svnUrl + "/trunk", svnUrl + "/tags/t1");

        File git = ProgramRun.installedMirror(work, svnUrl, "svn.tags", "tags/*:refs/tags/v/*");

        // Exactly one ref under refs/tags, the mapped one, and it points at a commit, not a tag
        // object.
        assertEquals("refs/tags/v/t1 commit\n", ProgramRun.git(git, "for-each-ref", "--format=%(refname) %(objecttype)", "refs/tags"));
        assertEquals("tag t1", ProgramRun.git(git, "log", "-1", "--format=%s", "refs/tags/v/t1").trim());
    }

    /** Commits a property set on a path below trunk ("" for trunk itself) through a working copy. */
    private static void setTrunkProperty(File work, String svnUrl, String path, String name, String value, String message) throws Exception {
        // Always the same "wc" directory, so a test calling this twice reuses one working copy.
        File wc = new File(work, "wc");
        ProgramRun.run(work, "svn", "checkout", "-q", svnUrl + "/trunk", wc.getAbsolutePath());
        ProgramRun.run(work, "svn", "propset", "-q", name, value, new File(wc, path).getAbsolutePath());
        ProgramRun.run(work, "svn", "commit", "-q", "-m", message, wc.getAbsolutePath());
    }

    /**
     * Whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
