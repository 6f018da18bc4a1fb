package org.tmatesoft.translator.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP endpoint of the shared daemon (daemon start --http-port, bound to the [http] host the
 * configuration names): the version, the mapping of a Subversion path of a registered mirror to
 * its Git side, and polls that each translate a new Subversion revision into the mirror.
 */
class RestEndpointJobTest {

    @TempDir
    Path tmp;

    @Test
    void servesVersionMapAndPoll() throws Exception {
        File work = tmp.toFile();
        String svnUrl = ProgramRun.svnRepository(new File(work, "svn"));
        File git = ProgramRun.installedMirror(work, svnUrl);
        File shared = new File(work, "shared");
        String config = new File(shared, "config").getAbsolutePath();
        // The system picks a free port. The socket is closed again so the daemon can bind that
        // port.
        int port = freePort();

        // The first start runs without --http-port; the configuration is edited before the second
        // start, which opens the HTTP port.
        ProgramRun first = ProgramRun.cli(work, "daemon", "start", shared.getAbsolutePath());
        try {
            assertEquals(0, first.exitCode, first.all());
            ProgramRun.run(work, "git", "config", "-f", config, "http.host", "localhost");
            // No polling of its own: the poll request below is the one that translates.
            ProgramRun.run(work, "git", "config", "-f", config, "core.fetchInterval", "0");
            // --add appends to repositories.repository, which can list several mirrors.
            ProgramRun.run(work, "git", "config", "-f", config, "--add", "repositories.repository", git.getAbsolutePath());
            ProgramRun start = ProgramRun.cli(work, "daemon", "start", shared.getAbsolutePath(), "--http-port", String.valueOf(port));
            assertEquals(0, start.exitCode, start.all());

            String base = "http://localhost:" + port + "/rest/";
            HttpResponse<String> version = send(HttpRequest.newBuilder(URI.create(base + "version")).GET());
            assertEquals(200, version.statusCode(), version.body());
            assertTrue(version.body().contains("\"version\""), version.body());

            HttpResponse<String> map = send(HttpRequest.newBuilder(URI.create(base + "map"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"paths\":[\"" + svnUrl + "/trunk/a.txt\"]}")));
            assertEquals(200, map.statusCode(), map.body());
            // The JSON is written with " : " between key and value, and these string matches
            // depend on that spacing.
            assertTrue(map.body().contains("\"gitRef\" : \"refs/heads/master\""), map.body());
            assertTrue(map.body().contains("\"gitPath\" : \"a.txt\""), map.body());
            assertTrue(map.body().contains("\"gitRepositoryPath\" : \"" + git.getAbsolutePath() + "\""), map.body());

            ProgramRun.svnAdd(work, svnUrl, "b.txt", "new\n", "add b.txt");
            HttpResponse<String> poll = poll(base);
            assertEquals(200, poll.statusCode(), poll.body());
            assertTrue(poll.body().contains("\"status\" : \"ok\""), poll.body());
            // The setup made r1 and r2, so b.txt arrives as r3.
            assertTrue(poll.body().contains("\"revision\" : \"3\""), poll.body());
            assertTrue(poll.body().contains("\"ref\" : \"refs/heads/master\""), poll.body());
            assertEquals("b.txt", ProgramRun.git(git, "ls-tree", "--name-only", "refs/heads/master", "b.txt").trim());

            // The mirror's daemon that the first poll launched stops once idle; until then a poll
            // finds the mirror busy.
            ProgramRun.svnAdd(work, svnUrl, "c.txt", "new\n", "add c.txt");
            HttpResponse<String> second = poll(base);
            // While the mirror reports busy, the poll is repeated every 500 ms for up to 30 s. The
            // last response is the one that gets checked.
            for (long deadline = System.currentTimeMillis() + 30_000;
                    second.body().contains("\"status\" : \"busy\"") && System.currentTimeMillis() < deadline; second = poll(base)) {
                Thread.sleep(500);
            }
            // c.txt is the fourth revision.
            assertTrue(second.body().contains("\"revision\" : \"4\""), second.body());
            assertEquals("c.txt", ProgramRun.git(git, "ls-tree", "--name-only", "refs/heads/master", "c.txt").trim());
        } finally {
            // The daemon is stopped even when an assertion fails, so it does not outlive the test.
            ProgramRun.cli(work, "daemon", "stop", shared.getAbsolutePath());
        }
    }

    @Test
    void startsOnHostWithManyCores() throws Exception {
        File work = tmp.toFile();
        File shared = new File(work, "shared");
        int port = freePort();

        ProgramRun first = ProgramRun.cli(work, "daemon", "start", shared.getAbsolutePath());
        try {
            assertEquals(0, first.exitCode, first.all());
            ProgramRun.run(work, "git", "config", "-f", new File(shared, "config").getAbsolutePath(), "http.host", "localhost");
            // Jetty sizes its connector by this count of processors.
            ProgramRun start = ProgramRun.cli(Map.of("JETTY_AVAILABLE_PROCESSORS", "32"), work,
                    "daemon", "start", shared.getAbsolutePath(), "--http-port", String.valueOf(port));
            assertEquals(0, start.exitCode, start.all());

            HttpResponse<String> version = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rest/version"))
                    .timeout(Duration.ofSeconds(30)).GET());
            // The request waits up to 30 s for the daemon to answer.
            assertEquals(200, version.statusCode(), version.body());
        } finally {
            ProgramRun.cli(work, "daemon", "stop", shared.getAbsolutePath());
        }
    }

    /**
     * Returns a port that was free at the moment it was asked for.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static HttpResponse<String> poll(String base) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "poll")).POST(HttpRequest.BodyPublishers.noBody()));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
