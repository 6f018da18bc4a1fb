package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mirror of a repository that svnserve serves to users with a password only: install, fetch and
 * push take the credentials of the mirror's passwords file (a push by Bob, whom the authors file
 * maps to bob, is committed with bob's credentials), and a wrong password is refused.
 */
class SvnserveMirrorJobTest {

    @TempDir
    Path tmp;

    @Test
    void mirrorUsesPasswordsFileCredentials() throws Exception {
        File work = tmp.toFile();
        File svn = new File(work, "svn");
        String fileUrl = ProgramRun.svnRepository(svn);
        // anon-access = none, so every read and write through svnserve needs a user and password.
        Files.writeString(new File(svn, "conf/svnserve.conf").toPath(),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = R\n");
        Files.writeString(new File(svn, "conf/passwd").toPath(), "[users]\nalice = secret\nbob = pw2\n");
        // The mirror's own passwords file holds "user password" per line, a different format from
        // svnserve's conf/passwd.
        File passwd = write(work, "passwd", "alice secret\nbob pw2\n");
        // The authors file maps Subversion user bob to Git author Bob, so Bob's pushes commit as
        // bob.
        File authors = write(work, "authors.txt", "bob = Bob <bob@example.com>\n");
        int port;
        // A loopback port is taken and released again, so svnserve can listen on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
                "--listen-port", String.valueOf(port), "-r", work.getAbsolutePath()).redirectErrorStream(true).start();
        try {
            awaitPort(port);
            File git = ProgramRun.installedMirror(work, "svn://127.0.0.1:" + port + "/svn",
                    "auth.default.passwords", passwd.getAbsolutePath(), "core.authorsFile", authors.getAbsolutePath(),
                    "auth.default.subversionConfigurationDirectory", new File(work, "svnconfig").getAbsolutePath());
            try (InstalledMirror mirror = new InstalledMirror(work, svn, fileUrl, git)) {
                mirror.svnAdd("b.txt", "bee\n", "add b.txt");
                ProgramRun fetch = ProgramRun.cli(work, "fetch", git.getAbsolutePath());
                assertEquals(0, fetch.exitCode, fetch.all());
                // The fetch over svnserve brought in r3.
                assertEquals("add b.txt", mirror.masterMessages().get(0));

                File clone = new File(work, "clone");
                ProgramRun.run(work, "git", "clone", "-q", git.getAbsolutePath(), clone.getAbsolutePath());
                Files.writeString(new File(clone, "a.txt").toPath(), "edited by bob\n");
                commitAsBob(clone, "-am", "edit a.txt");
                ProgramRun.run(clone, "git", "push", "-q", "origin", "master");
                assertEquals("4", mirror.svnlook("youngest"));
                assertTrue(mirror.svnlook("changed", "-r", "4").contains("U   trunk/a.txt"), mirror.svnlook("changed", "-r", "4"));
                // r4 has author bob, the Subversion name the authors file gives Bob.
                assertEquals("bob", mirror.svnlook("author", "-r", "4"));

                ProgramRun.run(clone, "git", "checkout", "-q", "-b", "topic");
                write(clone, "t.txt", "topic\n");
                ProgramRun.run(clone, "git", "add", "t.txt");
                commitAsBob(clone, "-m", "topic");
                ProgramRun.run(clone, "git", "push", "-q", "origin", "topic");
                assertEquals("5", mirror.svnlook("youngest"));
                // The new branch is r5, a copy of trunk at r4.
                assertTrue(mirror.svnlook("changed", "--copy-info", "-r", "5").startsWith("A + branches/topic/\n    (from trunk/:r4)"),
                        mirror.svnlook("changed", "--copy-info", "-r", "5"));

                write(work, "passwd", "alice wrong\nbob wrong\n");
                mirror.svnAdd("c.txt", "sea\n", "add c.txt");
                ProgramRun refusedFetch = ProgramRun.cli(work, "fetch", git.getAbsolutePath());
                assertNotEquals(0, refusedFetch.exitCode, refusedFetch.all());
                // The refused fetch left master where it was.
                assertEquals("edit a.txt", mirror.masterMessages().get(0));
                ProgramRun.run(clone, "git", "checkout", "-q", "master");
                write(clone, "a.txt", "refused\n");
                commitAsBob(clone, "-am", "refused edit");
                // Run directly so that the push's non-zero exit can be checked and its output
                // shown.
                Process push = new ProcessBuilder("git", "push", "-q", "origin", "master").directory(clone).redirectErrorStream(true).start();
                String out = new String(push.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertNotEquals(0, push.waitFor(), out);
                // Still 6: the refused push committed nothing.
                assertEquals("6", mirror.svnlook("youngest"));
                assertEquals("edit a.txt", mirror.masterMessages().get(0));
            }
        } finally {
            // svnserve is stopped and waited for, so it no longer runs once the test ends.
            svnserve.destroy();
            svnserve.waitFor();
        }
    }

    private static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static void commitAsBob(File clone, String... options) throws Exception {
        // Bob's identity is passed with -c, so the clone's configuration is left unchanged.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Bob", "-c", "user.email=bob@example.com", "commit", "-q"));
        command.addAll(List.of(options));
        ProgramRun.run(clone, command.toArray(new String[0]));
    }

    /** Waits (10 s at most) until svnserve takes connections on the port. */
    private static void awaitPort(int port) throws Exception {
        // Until svnserve listens, each connect fails and is retried after 100 ms.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("svnserve did not start on port " + port);
    }
}
