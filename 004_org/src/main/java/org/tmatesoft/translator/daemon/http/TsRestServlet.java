/*
 * Runs an embedded Jetty HTTP server for the daemon's lifetime. On daemon start it builds a Jersey
 * application with Jackson JSON support and the TsRestResource class, mounts it under the
 * configured context path and starts the server; on daemon shutdown it stops that server. The
 * daemon object is stored in the servlet context so request-handling code can reach it. Jersey
 * request logging and Jetty's own logging are both redirected into Log2. The httpServer field is
 * shared by the two callbacks, so shutdown only acts after a start has created it.
 */
package org.tmatesoft.translator.daemon.http;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.LogRecord;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.message.internal.NullOutputStream;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonListener;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.logging.Log2;

public class TsRestServlet implements DaemonListener {
    /**
     * Maximum size of the Jetty thread pool built in onDaemonStart; the pool's minimum is 0.
     */
    private static final int MAX_HTTP_THREADS = 4;

    /**
     * Servlet context attribute that holds the CommandDaemon; it is package-visible so code in
     * this package can look the daemon up from the context.
     */
    static final String DAEMON_ATTRIBUTE_NAME = "org.tmatesoft.translator.daemon.TsDaemon";

    private final DaemonOptions options;

    private Server httpServer;
    private String hostSpec;

    public TsRestServlet(DaemonOptions options) {
        this.options = options;
    }

    @Override
    public void onDaemonStart(CommandDaemon daemon) {
        // The context path always begins with '/': null gives "/", "api" becomes "/api", and
        // "/api" stays as it is.
        String ctxPath;
        if (options.getContextPath() == null) {
            ctxPath = "/";
        } else {
            if (options.getContextPath().startsWith("/")) {
                ctxPath = options.getContextPath();
            } else {
                ctxPath = "/" + options.getContextPath();
            }
        }

        this.hostSpec = (options.getHost() != null ? options.getHost() : "0.0.0.0") + ":" + options.getHttpPort();

        Log2.getInstance().info("starting HTTP server at " + hostSpec);

        final ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        contextHandler.setContextPath(ctxPath);

        ResourceConfig rc = new ResourceConfig();
        rc.register(JacksonJsonProvider.class);
        // Auto-discovery and META-INF services lookup are off, so only the providers and features
        // registered explicitly here take part.
        rc = rc.property("jersey.config.disableAutoDiscovery", true)
                .property("jersey.config.disableMetainfServicesLookup", true);

        // Anonymous JUL logger that feeds Jersey's LoggingFeature: records with a throwable go to
        // Log2 as errors and the rest as info. Parent handlers are turned off, so records never
        // also reach the root console handler.
        final Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    Log2.getInstance().error(record.getThrown(), record.getMessage() != null ? record.getMessage() : "");
                } else {
                    Log2.getInstance().info(record.getMessage() != null ? record.getMessage() : "");
                }
            }

            @Override
            public void flush() {

            }

            @Override
            public void close() throws SecurityException {

            }
        });
        logger.setUseParentHandlers(false);
        // The feature is given Level.ALL for its traffic records, which is below WARNING, so with
        // these levels those records are filtered out before reaching the handler.
        logger.setLevel(Level.WARNING);

        for (Handler handler : logger.getHandlers())
            handler.setLevel(Level.WARNING);

        rc = rc.register(
                new LoggingFeature(logger, Level.ALL, Verbosity.PAYLOAD_ANY, LoggingFeature.DEFAULT_MAX_ENTITY_SIZE));

        rc = registerResources(rc);
        final ServletHolder servletHolder = new ServletHolder();
        servletHolder.setInitOrder(0);
        servletHolder.setServlet(new ServletContainer(rc));

        contextHandler.addServlet(servletHolder, "/*");

        // Jetty's StdErrLog is kept but its stream is replaced: only println(Object) is forwarded
        // to Log2 as info, and any other write goes to a null stream. Log.setLog installs this
        // logger for Jetty process-wide.
        final StdErrLog log = new StdErrLog();
        log.setDebugEnabled(true);
        log.setHideStacks(false);
        log.setLevel(StdErrLog.LEVEL_WARN);
        log.setStdErrStream(new PrintStream(new NullOutputStream()) {
            @Override
            public void println(Object o) {
                Log2.getInstance().info(String.valueOf(o));
            }
        });

        Log.setLog(log);

        // Error pages sent to HTTP clients leave out stack traces.
        contextHandler.setErrorHandler(new ErrorPageErrorHandler());
        contextHandler.getErrorHandler().setShowStacks(false);


        contextHandler.getServletContext().setAttribute(DAEMON_ATTRIBUTE_NAME, daemon);

        // Daemon threads, so the pool does not keep the JVM alive on its own.
        final QueuedThreadPool threadPool = new QueuedThreadPool(MAX_HTTP_THREADS, 0);
        threadPool.setDaemon(true);

        this.httpServer = new Server(threadPool);
        // One acceptor and one selector thread, both taken from the small pool above.
        ServerConnector connector = new ServerConnector(httpServer, 1, 1, new HttpConnectionFactory());
        connector.setPort(options.getHttpPort());
        connector.setHost(options.getHost());
        httpServer.setConnectors(new Connector[] {connector});
        // Also stops the server from a JVM shutdown hook; a stop time-out of 0 means stop does not
        // wait gracefully for in-flight requests.
        httpServer.setStopAtShutdown(true);
        httpServer.setHandler(contextHandler);
        httpServer.setStopTimeout(0);

        // A failed start is only logged, so onDaemonStart returns normally; httpServer stays set,
        // and onDaemonShutdown will still call stop on it.
        try {
            httpServer.start();
        } catch (Throwable th) {
            Log2.getInstance().error(th, "Failed to start HTTP server at " + hostSpec);
        }

    }

    @Override
    public void onDaemonShutdown() {
        // Null when onDaemonStart never ran.
        if (httpServer != null) {
            Log2.getInstance().info("stopping HTTP server");

            try {
                this.httpServer.stop();
            } catch (Exception ex) {
                Log2.getInstance().error(ex, "Failed to stop HTTP server at " + hostSpec);
            }
        }
    }

    /**
     * Single place where REST resource classes are registered on the Jersey configuration.
     */
    private ResourceConfig registerResources(ResourceConfig rc) {
        return rc.register(TsRestResource.class);
    }
}
