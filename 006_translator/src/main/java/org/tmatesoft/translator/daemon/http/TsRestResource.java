/*
 * Exposes the daemon over JAX-RS under the rest path. version reports build data, while poll and
 * map submit a task to the daemon's poller, block until it completes, and return what a listener
 * collected as indented JSON. The daemon comes from the servlet context attribute that
 * TsRestServlet sets before its server starts. Both scheduling endpoints answer 500 when that
 * daemon or its poller is missing.
 */
package org.tmatesoft.translator.daemon.http;

import static com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.annotation.JacksonFeatures;
import org.tmatesoft.translator.cli.PathParser;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.RepositoryPoller;
import org.tmatesoft.translator.task.MapTask;
import org.tmatesoft.translator.task.PollTask;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

@Path("rest")
public class TsRestResource {
    private static final String ERROR = "error";
    private static final String VERSION = "version";
    private static final String BUILD_NUMBER = "buildNumber";
    private static final String GIT_REPOSITORIES = "gitRepositories";
    private static final String MAPPINGS = "mappings";
    /**
     * Injected by the JAX-RS runtime; getDaemon treats a null context as having no daemon.
     */
    @Context
    private ServletContext context;

    @Produces(APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { INDENT_OUTPUT })
    @GET
    @Path("version")
    public Response version() {
        Map<String, Object> status = new HashMap<String, Object>();

        status.put(VERSION, Version.getInstance().getBuildVersion());
        status.put(BUILD_NUMBER, Version.getInstance().getBuildNumber());

        return Response.status(200).entity(status).build();
    }

    @Produces(APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { INDENT_OUTPUT })
    @POST
    @Path("poll")
    public Response poll(@QueryParam("svnUuid") String svnUuid) {
        RepositoryPoller scheduler = getDaemon() != null ? getDaemon().getPoller() : null;
        Map<String, Object> status = new HashMap<String, Object>();

        if (scheduler != null) {
            TsRestPollCollector collector = new TsRestPollCollector();
            PollTask poll = new PollTask(svnUuid);

            poll.addListener(collector);

            Future<?> schedule = scheduler.submit(poll);

            try {
                // Blocks the request thread until the poller has run the whole task, so the
                // collector's results are complete when read.
                schedule.get();

                status.put(GIT_REPOSITORIES, collector.getResults());

                return Response.status(200).entity(status).build();
            } catch (InterruptedException e) {
                status.put(ERROR, e.getMessage());

                return Response.status(500).entity(e.getMessage()).build();
            } catch (ExecutionException e) {
                status.put(ERROR, e.getMessage());

                return Response.status(500).entity(e.getMessage()).build();
            }
        }

        status.put(ERROR, "scheduler queue is not available");

        return Response.status(500).entity(status).build();
    }

    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { INDENT_OUTPUT })
    @POST
    @Path("map")
    public Response map(MapArguments arguments) {
        RepositoryPoller scheduler = getDaemon() != null ? getDaemon().getPoller() : null;
        Map<String, Object> status = new HashMap<String, Object>();

        if (scheduler == null) {
            status.put(ERROR, "scheduler queue is not available");

            return Response.status(500).entity(status).build();
        }

        // The request's author field is what the map task receives as its SVN UUID.
        String svnUuid = arguments.getAuthor();
        List<String> paths = arguments.getPaths();

        // Work is accepted for an author alone or for a non-empty path list alone; giving both is
        // rejected with 500.
        if (svnUuid != null && paths != null && !paths.isEmpty()) {
            status.put(ERROR, "either author or paths should be specified, not both");

            return Response.status(500).entity(status).build();
        }

        // Reached with author only or paths only; with neither, the method falls through and
        // returns 200 with an empty map and no mappings key.
        if (!(svnUuid == null && (paths == null || paths.isEmpty()))) {
            List urls = new ArrayList();

            if (paths != null) {
                // Each path is parsed as a file URL; the first one that fails ends the request
                // with 500 and its message, before any task is submitted.
                for (String url : paths) {
                    try {
                        urls.add(PathParser.parseFileURL(url));
                    } catch (TranslatorException e) {
                        status.put(ERROR, e.getMessage());

                        return Response.status(500).entity(e.getMessage()).build();
                    }
                }
            }

            TsRestMapCollector collector = new TsRestMapCollector();
            // For a paths-only request svnUuid is null here; for an author-only request urls is
            // empty.
            MapTask task = new MapTask(svnUuid, urls);

            task.addListener(collector);

            Future<?> schedule = scheduler.submit(task);

            try {
                // Waits for the map task to finish, as poll does, so the collector holds every
                // mapping when read.
                schedule.get();

                status.put(MAPPINGS, collector.getResults());

                return Response.status(200).entity(status).build();
            } catch (InterruptedException e) {
                status.put(ERROR, e.getMessage());

                return Response.status(500).entity(e.getMessage()).build();
            } catch (ExecutionException e) {
                status.put(ERROR, e.getMessage());

                return Response.status(500).entity(e.getMessage()).build();
            }
        }

        return Response.status(200).entity(status).build();
    }

    private CommandDaemon getDaemon() {
        // Reads the daemon that TsRestServlet.onDaemonStart stored under DAEMON_ATTRIBUTE_NAME.
        return context != null ? (CommandDaemon) context.getAttribute(TsRestServlet.DAEMON_ATTRIBUTE_NAME) : null;
    }
}
