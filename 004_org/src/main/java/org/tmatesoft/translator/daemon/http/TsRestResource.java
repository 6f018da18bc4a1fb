/*
 * Exposes the daemon through a JSON REST API under the rest path. version returns the build
 * version and number, while poll and map run tasks on the daemon's scheduler and wait for them to
 * finish. The daemon is read from a servlet context attribute, and when it or its poller is
 * missing, poll and map answer 500 with an error map. Poll and map each attach a fresh collector
 * as the task listener, block on the Future, and on success return the collector's results under
 * gitRepositories or mappings. An interrupted wait or a failed task gives 500 with the exception
 * message as the body.
 */
package org.tmatesoft.translator.daemon.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.SerializationFeature;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.annotation.JacksonFeatures;
import org.tmatesoft.translator.cli.MapTarget;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.TaskScheduler;
import org.tmatesoft.translator.scheduler.RepositoryPollTask;
import org.tmatesoft.translator.task.MapTask;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

@Path("rest")
public class TsRestResource {

  private static final String ERROR = "error";
  private static final String VERSION = "version";
  private static final String BUILD_NUMBER = "buildNumber";
  private static final String GIT_REPOSITORIES = "gitRepositories";
  private static final String MAPPINGS = "mappings";
  /**
   * Injected by JAX-RS; getDaemon treats a null context as having no daemon.
   */
  @Context
  private ServletContext context;

  @Produces({MediaType.APPLICATION_JSON})
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @GET
  @Path("version")
  public Response version() {

    // Both values come from the same Version singleton and are rendered as indented JSON with the
    // version and buildNumber keys.
    Map<String, String> props = new HashMap<>();
    props.put(VERSION, Version.getInstance().getBuildVersion());
    props.put(BUILD_NUMBER, Version.getInstance().getBuildNumber());

    return Response
      .status(Response.Status.OK)
      .entity(props)
      .build();
  }

  @Produces({MediaType.APPLICATION_JSON})
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @POST
  @Path("poll")
  public Response poll(@QueryParam("svnUuid") String svnUuid) {
    final TaskScheduler scheduler = getDaemon() != null ? getDaemon().getPoller() : null;
    final Map<String, Object> resultMap = new HashMap<>();

    if (scheduler != null) {
      final TsRestPollCollector collector = new TsRestPollCollector();

      // The svnUuid query parameter is passed on as given, which is null when the request omits
      // it.
      RepositoryPollTask pollTask = new RepositoryPollTask(svnUuid);
      pollTask.setListener(collector);

      Future future = scheduler.schedule(pollTask);

      try {
        // Blocks the request thread until the scheduled poll has finished, so the collector's
        // results are read only after all of its callbacks.
        future.get();

        resultMap.put(GIT_REPOSITORIES, collector.getResults());

        return Response
          .status(Response.Status.OK)
          .entity(resultMap)
          .build();
      } catch (InterruptedException | ExecutionException e) {
        // In this branch the response body is the message text itself.
        resultMap.put(ERROR, e.getMessage());
        return Response
          .status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity(e.getMessage())
          .build();
      }
    } else {
      resultMap.put(ERROR, "scheduler queue is not available");
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(resultMap)
        .build();
    }
  }

  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_JSON})
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @POST
  @Path("map")
  public Response map(MapArguments mapArguments) {
    TaskScheduler scheduler = getDaemon() != null ? getDaemon().getPoller() : null;
    Map<String, Object> resultMap = new HashMap<>();

    if (scheduler == null) {
      resultMap.put(ERROR, "scheduler queue is not available");
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(resultMap)
        .build();
    }

    String author = mapArguments.getAuthor();
    List<String> paths = mapArguments.getPaths();

    // Author and paths are mutually exclusive: an author together with paths ["a"] gets 500, while
    // an author with an empty path list counts as an author-only request.
    if (author != null && paths != null && !paths.isEmpty()) {
      resultMap.put(ERROR, "either author or paths should be specified, not both");
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(resultMap)
        .build();
    }

    // With neither an author nor any path, the response is 200 with an empty map and no task is
    // scheduled.
    if (author == null && (paths == null || paths.isEmpty())) {
      return Response
        .status(Response.Status.OK)
        .entity(resultMap)
        .build();
    }

    List<MapTarget> repositories = new ArrayList<>();
    // Every path is parsed before scheduling; the first one that fails to parse ends the request
    // with 500 and its message, so no task runs for a partly valid list.
    if (paths != null) {
      for (String path : paths) {
        try {
          repositories.add(MapTarget.parse(path));
        } catch (TranslatorException e) {
          resultMap.put(ERROR, e.getMessage());
          return Response
            .status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(e.getMessage())
            .build();
        }
      }
    }

    final TsRestMapCollector collector = new TsRestMapCollector();

    // author is null for a path request, and repositories is empty for an author request.
    MapTask mapTask = new MapTask(author, repositories);
    mapTask.addListener(collector);

    Future future = scheduler.schedule(mapTask);

    try {
      // Waits for the map task, so the collector holds every mapping before its results are put
      // into the response.
      future.get();

      resultMap.put(MAPPINGS, collector.getResults());

      return Response
        .status(Response.Status.OK)
        .entity(resultMap)
        .build();
    } catch (InterruptedException | ExecutionException e) {
      resultMap.put(ERROR, e.getMessage());
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(e.getMessage())
        .build();
    }
  }

  /**
   * Returns null when there is no servlet context or no attribute under that name; a stored value
   * of another type would fail the cast.
   */
  private CommandDaemon getDaemon() {
    return context != null ? (CommandDaemon) context.getAttribute("org.tmatesoft.translator.daemon.TsDaemon") : null;
  }

  /**
   * JSON request body for map; unknown properties are ignored, so only paths and author are bound,
   * and either one is null when omitted.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class MapArguments {
    private List<String> paths;
    private String author;

    public List<String> getPaths() {
      return this.paths;
    }

    public String getAuthor() {
      return this.author;
    }

    public void setPaths(List<String> paths) {
      this.paths = paths;
    }

    public void setAuthor(String author) {
      this.author = author;
    }
  }
}
