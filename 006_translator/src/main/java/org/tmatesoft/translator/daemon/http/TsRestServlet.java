/*
 * Starts an embedded Jetty server when the daemon starts and stops it on shutdown, serving
 * TsRestResource through a Jersey servlet container with Jackson JSON support. The daemon is
 * stored as a servlet context attribute so the resource can reach it. Jersey request logging and
 * Jetty's own log are both routed to sinks that discard their output. A failure to start or stop
 * the server is logged and not rethrown.
 */
package org.tmatesoft.translator.daemon.http;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.message.internal.NullOutputStream;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonConfig;
import org.tmatesoft.translator.daemon.DaemonListener;
import org.tmatesoft.translator.logging.Logger2;

public class TsRestServlet implements DaemonListener {
    /**
     * Key shared with TsRestResource.getDaemon; the writer and the reader must use this same name.
     */
    static final String DAEMON_ATTRIBUTE_NAME = "org.tmatesoft.translator.daemon.TsDaemon";
    private final DaemonConfig options;
    private Server httpServer;
    /**
     * host:port label used only in log messages.
     */
    private String hostSpec;

    public TsRestServlet(DaemonConfig options) {
        this.options = options;
    }

    @Override
    public void onDaemonStart(CommandDaemon daemon) {
        String cp;

        // Makes the context path start with a slash: null becomes "/", and "api" becomes "/api".
        if (options.getContextPath() == null) {
            cp = "/";
        } else if (options.getContextPath().startsWith("/")) {
            cp = options.getContextPath();
        } else {
            cp = "/" + options.getContextPath();
        }

        String host = options.getHost();

        if (host == null) {
            host = "0.0.0.0";
        }

        hostSpec = host + ":" + options.getPort();

        Logger2.getInstance().info("starting HTTP server at " + hostSpec);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

        context.setContextPath(cp);

        // Auto-discovery and META-INF services lookup are turned off, so only the explicitly
        // registered Jackson provider, logging feature and TsRestResource are active.
        ResourceConfig resourceConfig = new ResourceConfig()
                .register(JacksonJsonProvider.class)
                .property("jersey.config.disableAutoDiscovery", true)
                .property("jersey.config.disableMetainfServicesLookup", true);

        Logger tmpLogger = Logger.getAnonymousLogger();

        // This handler drops every record and parent handlers are disabled below, so the
        // LoggingFeature, though set to log whole payloads, produces no visible output.
        tmpLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {}
            @Override
            public void flush() {}
            @Override
            public void close() throws SecurityException {}
        });

        tmpLogger.setUseParentHandlers(false);
        tmpLogger.setLevel(Level.WARNING);

        for (Handler handler : tmpLogger.getHandlers()) {
            handler.setLevel(Level.WARNING);
        }

        resourceConfig = registerResources(resourceConfig.register(new LoggingFeature(tmpLogger, Level.ALL, Verbosity.PAYLOAD_ANY, LoggingFeature.DEFAULT_MAX_ENTITY_SIZE)));

        ServletHolder servletHolder = new ServletHolder();

        // Init order 0 makes Jetty initialise the Jersey servlet when the context starts rather
        // than on the first request.
        servletHolder.setInitOrder(0);
        servletHolder.setServlet(new ServletContainer(resourceConfig));

        context.addServlet(servletHolder, "/*");

        StdErrLog jettyLogger = new StdErrLog();

        jettyLogger.setDebugEnabled(true);
        jettyLogger.setHideStacks(false);
        jettyLogger.setLevel(StdErrLog.LEVEL_WARN);
        // Jetty's stderr logger writes to a null stream, so its warnings are discarded; Log.setLog
        // applies this to all of Jetty's logging in the process.
        jettyLogger.setStdErrStream(new PrintStream(new NullOutputStream()));

        Log.setLog(jettyLogger);

        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();

        context.setErrorHandler(errorHandler);
        // Error pages are rendered without stack traces.
        context.getErrorHandler().setShowStacks(false);
        // Set before the server starts, so the attribute already exists when the first request
        // reaches TsRestResource.
        context.getServletContext().setAttribute(DAEMON_ATTRIBUTE_NAME, daemon);

        httpServer = new Server();

        ServerConnector connector = new ServerConnector(httpServer, new HttpConnectionFactory());

        connector.setPort(options.getPort());
        connector.setHost(options.getHost());

        httpServer.setConnectors(new Connector[] { connector });
        // Jetty also stops this server from a JVM shutdown hook, covering exits that skip
        // onDaemonShutdown.
        httpServer.setStopAtShutdown(true);
        httpServer.setHandler(context);
        httpServer.setStopTimeout(0L);

        try {
            httpServer.start();
        } catch (Throwable e) {
            Logger2.getInstance().error(e, "Failed to start HTTP server at " + hostSpec);
        }
    }

    @Override
    public void onDaemonShutdown() {
        // Null only when onDaemonStart never ran; a server whose start failed is still stopped
        // here.
        if (httpServer != null) {
            Logger2.getInstance().info("stopping HTTP server");

            try {
                httpServer.stop();
            } catch (Exception e) {
                Logger2.getInstance().error(e, "Failed to stop HTTP server at " + hostSpec);
            }
        }
    }

    private ResourceConfig registerResources(ResourceConfig config) {
        return config.register(TsRestResource.class);
    }
}
