package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.DaemonOptions;

/**
 * The daemon settings of a configuration file: the [daemon] section (pid file, class path, idle
 * timeout, JVM options ... as the 002 SubgitConfig names them) and the [http] section of the
 * daemon's HTTP endpoint (port, host, path). Read by
 * DaemonOptions.fromConfig.
 */
public class ConfigSettings {

    private static final String DEFAULT_PID_FILE = "daemon.pid";
    private static final String NO_VALUE = "no";
    private static final String INFINITY_VALUE = "infinity";

    private static final ConfigEntry PID_FILE = ConfigEntry.of(OptionValue.DAEMON, "pidFile");
    private static final ConfigEntry CLASSPATH = ConfigEntry.of(OptionValue.DAEMON, "classpath");
    private static final ConfigEntry IDLE_TIMEOUT = ConfigEntry.of(OptionValue.DAEMON, "idleTimeout");
    private static final ConfigEntry MAX_ATTEMPTS = ConfigEntry.of(OptionValue.DAEMON, "maxAttempts");
    private static final ConfigEntry LOCK_FILE = ConfigEntry.of(OptionValue.DAEMON, "lockFile");
    private static final ConfigEntry NAME = ConfigEntry.of(OptionValue.DAEMON, "name");
    private static final ConfigEntry BACKGROUND = ConfigEntry.of(OptionValue.DAEMON, "background");
    private static final ConfigEntry USER = ConfigEntry.of(OptionValue.DAEMON, "user");
    private static final ConfigEntry TOKEN = ConfigEntry.of(OptionValue.DAEMON, "token");
    private static final ConfigEntry PORT = ConfigEntry.of(OptionValue.DAEMON, "port");
    private static final ConfigEntry JAVA_OPTIONS = ConfigEntry.of(OptionValue.DAEMON, "javaOptions");
    private static final ConfigEntry HOST = ConfigEntry.of(OptionValue.SERVER, "host");
    private static final ConfigEntry CONTEXT_PATH = ConfigEntry.of(OptionValue.SERVER, "path");

    @NotNull
    private final ConfigFile config;

    @NotNull
    public static ConfigSettings of(@NotNull ConfigFile config) {
        return new ConfigSettings(config);
    }

    private ConfigSettings(@NotNull ConfigFile config) {
        this.config = config;
    }

    /**
     * The daemon's pid file; relative paths resolve against the configuration's directory, and
     * "daemon.pid" there is the default.
     */
    @NotNull
    public File getFile() {
        final File file = config.getFile(PID_FILE);
        // The default sits in the configuration's directory, not in the working directory.
        return file != null ? file : new File(config.getDirectory(), DEFAULT_PID_FILE);
    }

    /**
     * The class path the daemon is launched with; the running program's by default.
     */
    @NotNull
    public String getLocation() {
        final String classpath = config.getString(CLASSPATH);
        // The class path is empty when the property is absent as well.
        return classpath != null ? classpath : System.getProperty("java.class.path", "");
    }

    /**
     * Idle timeout in seconds: "no" stops the daemon as soon as it is idle (0), "infinity" keeps
     * it running (DaemonOptions.NO_TIMEOUT); 0 when unset.
     */
    public int getTimeoutSeconds() {
        final String value = config.getString(IDLE_TIMEOUT);
        // equalsIgnoreCase on null is false, so an unset value falls through to getInteger and its
        // default of 0. "NO" and "Infinity" match too.
        if (NO_VALUE.equalsIgnoreCase(value)) {
            return 0;
        }
        if (INFINITY_VALUE.equalsIgnoreCase(value)) {
            return DaemonOptions.NO_TIMEOUT;
        }
        // Any other text is read as a number, and the cast keeps the low 32 bits, so 4294967296
        // becomes 0. Text that is not a number throws from getInteger.
        return (int) config.getInteger(IDLE_TIMEOUT, 0);
    }

    public int getMaxAttempts() {
        // One attempt when unset.
        return (int) config.getInteger(MAX_ATTEMPTS, 1);
    }

    @Nullable
    public File getLockFile() {
        return config.getFile(LOCK_FILE);
    }

    @Nullable
    public String getName() {
        return config.getString(NAME);
    }

    /**
     * The [daemon] port of the daemon's socket (as 006 SyncSession.getPort reads it); a free port
     * is chosen when unset.
     */
    public int getPort() {
        return (int) config.getInteger(PORT, DaemonOptions.FREE_PORT);
    }

    public boolean isBackground() {
        return config.getBoolean(BACKGROUND, false);
    }

    /**
     * The [http] host the REST server binds to; unset means every interface.
     */
    @Nullable
    public String getHost() {
        return config.getString(HOST);
    }

    /**
     * The [http] context path of the REST server; unset means "/".
     */
    @Nullable
    public String getContextPath() {
        return config.getString(CONTEXT_PATH);
    }

    @Nullable
    public String getUserName() {
        return config.getString(USER);
    }

    @Nullable
    public String getToken() {
        return config.getString(TOKEN);
    }

    /**
     * The [http] port of the daemon's HTTP endpoint (DaemonOptions keeps it as "threads": the
     * daemon serves the endpoint only when it is above 0); 0 when unset.
     */
    public int getThreads() {
        // ConfigEntry.PORT is a different entry from this class's [daemon] PORT constant.
        return (int) config.getInteger(ConfigEntry.PORT, 0);
    }

    public boolean hasJvmOptions() {
        return !getJvmOptions().isEmpty();
    }

    @NotNull
    public List<String> getJvmOptions() {
        // All values of the multi-valued key. The list is empty when unset, which makes
        // hasJvmOptions false.
        return config.getValues(JAVA_OPTIONS);
    }
}
