/*
 * Reads and writes daemon settings (config file, pid file, classpath, shared directory, Java home,
 * Java options and the idle and launch timeouts) on a TranslatorConfig. open() follows
 * daemon.config: when that key names a file, the returned object reads from a config built on that
 * file instead of the caller's. The timeout getters map the words "no" and "infinity" to 0 and -1
 * before parsing numbers, and the setters unset a key when given null.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

public class SubgitConfig {

    protected static final String PREFER_IPV4_PROPERTY = "java.net.preferIPv4Stack=true";
    protected static final String CANON_CACHES_PROPERTY = "sun.io.useCanonCaches=false";

    public static final String ENV_VARIABLE = "SUBGIT_OPTS";
    public static final String DEFAULT_JVM_OPTIONS = "-Xint -noverify -Djava.awt.headless=true -Djna.nosys=true";
    protected static final String CLIENT_JVM_OPTIONS = "-client -noverify -Djava.awt.headless=true -Djna.nosys=true";

    public static final int NO_TIMEOUT = 0;
    public static final int DEFAULT_LAUNCH_TIMEOUT_SECONDS = 5;

    public static final String NO_VALUE = "no";
    public static final String INFINITY_VALUE = "infinity";

    private static final boolean ENABLED_FLAG = true;

    private final TranslatorConfig context;

    // switches to the daemon config file when one is configured
    public static SubgitConfig open(TranslatorConfig ctx) {
        // Reads daemon.config from the given context. When it has no value, that context is used
        // as it is.
        SubgitConfig main = new SubgitConfig(ctx);
        File config = main.getConfigFile();
        if (config == null) {
            return main;
        }
        // The new config is built from the file and its parent directory, then loaded through
        // saveContext before it is returned.
        SubgitConfig sgcd = new SubgitConfig(config);
        sgcd.saveContext();

        return sgcd;
    }

    public SubgitConfig(File config) {
        this(TranslatorConfig.ofPlain(config, config.getParentFile()));
    }

    public SubgitConfig(TranslatorConfig ctx) {
        this.context = ctx;
    }

    private TranslatorConfig getContext() {
        return context;
    }

    private void saveContext() {
        getContext().load();
    }

    public File getConfigFile() {
        return getFileSetting(Setting.daemonConfig);
    }

    public File getPidFile() {
        return getFileSetting(Setting.daemonPidFile);
    }

    public File getPidFileOrDefault() {
        return getFileWithDefault(Setting.daemonPidFile, null, ENABLED_FLAG);
    }

    public File getClasspath() {
        return getFileSetting(Setting.daemonClasspath);
    }

    public File getSharedDirectory() {
        return getFileSetting(Setting.daemonSharedDirectory);
    }

    public String getJavaHome() {
        return getContext().getString(Setting.daemonJavaHome);
    }

    public String getClasspathString() {
        return getContext().getString(Setting.daemonClasspath, true);
    }

    public int getIdleTimeout() {
        String idleTimeout = getContext().getString(Setting.daemonIdleTimeout);
        // The words are checked case-insensitively before numeric parsing: "NO" gives 0,
        // "Infinity" gives -1, and any other value is read as an int, with 0 when unset.
        if (NO_VALUE.equalsIgnoreCase(idleTimeout)) {
            return NO_TIMEOUT;
        }
        if (INFINITY_VALUE.equalsIgnoreCase(idleTimeout)) {
            return -1;
        }

        return getIntSetting(Setting.daemonIdleTimeout, NO_TIMEOUT);
    }

    public int getLaunchTimeout() {
        String launchTimeout = getContext().getString(Setting.daemonLaunchTimeout);
        if (NO_VALUE.equalsIgnoreCase(launchTimeout)) {
            return NO_TIMEOUT;
        }
        if (INFINITY_VALUE.equalsIgnoreCase(launchTimeout)) {
            return -1;
        }

        // An unset value means 5 seconds, returned as 5000. Any negative number becomes -1, the
        // same as "infinity". Values above 2147483 seconds overflow the int multiplication below.
        int value = getIntSetting(Setting.daemonLaunchTimeout, DEFAULT_LAUNCH_TIMEOUT_SECONDS);
        if (value < 0) {
            return -1;
        }
        // converts seconds to milliseconds
        return value * 1000;
    }

    public boolean hasJavaOptions() {
        // Checks only that a raw string is stored, independently of what getList makes of it.
        return getContext().getString(Setting.daemonJavaOptions) != null;
    }

    public List getJavaOptions() {
        return getContext().getList(Setting.daemonJavaOptions);
    }

    /**
     * Backslash separators on Windows become '/', so C:\sg\daemon.pid becomes C:/sg/daemon.pid.
     * Where the separator is already '/', the replace changes nothing. A null value unsets the
     * key.
     */
    public void setPidFile(String pidFile) {
        if (pidFile != null) {
            // ensure slash separator
            pidFile = pidFile.replace(File.separatorChar, '/');
        }

        setStringSetting(Setting.daemonPidFile, pidFile);
    }

    public void setPidFile(File pidFile) {
        setFileSetting(Setting.daemonPidFile, pidFile);
    }

    /**
     * Writes through storeFile, while setPidFile(File) writes through setFile. Both unset the key
     * when given null.
     */
    public void setPidFileNullable(File pidFile) {
        setFileOverride(Setting.daemonPidFile, pidFile);
    }

    public void setClasspath(File file) {
        setFileOverride(Setting.daemonClasspath, file);
    }

    /**
     * Applies the same separator normalization and null-unset rule as setPidFile(String).
     */
    public void setClasspath(String classpath) {
        if (classpath != null) {
            // ensure slash separator
            classpath = classpath.replace(File.separatorChar, '/');
        }

        setStringSetting(Setting.daemonClasspath, classpath);
    }

    public void setIdleTimeout(int timeoutSeconds) {
        setIntSetting(Setting.daemonIdleTimeout, timeoutSeconds);
    }

    /**
     * Stores the word "infinity", which getIdleTimeout maps to -1.
     */
    public void setInfiniteIdleTimeout() {
        setStringSetting(Setting.daemonIdleTimeout, INFINITY_VALUE);
    }

    /**
     * Stores the word "infinity", which getLaunchTimeout maps to -1.
     */
    public void setInfiniteLaunchTimeout() {
        setStringSetting(Setting.daemonLaunchTimeout, INFINITY_VALUE);
    }

    public boolean isDaemonLaunch() {
        return getContext().getBoolean(Setting.testDaemonLaunch, false);
    }

    public void setDaemonLaunch(boolean enabled) {
        getContext().setBoolean(Setting.testDaemonLaunch, enabled);
    }

    public File getFileSetting(Setting setting) {
        return getContext().getPath(setting);
    }

    public File getFileWithDefault(Setting setting, String subpath, boolean forceDefault) {
        return getContext().getPath(setting, subpath, forceDefault);
    }

    /**
     * Overrides daemon.javaOptions only when SUBGIT_OPTS holds non-blank text; otherwise the
     * stored options are left as they are.
     */
    public void applyEnvironmentOptions() {
        String environmentOptions = getEnvironmentOptions();
        if (environmentOptions != null) {
            setJavaOptions(environmentOptions);
        }
    }

    public static String getEnvironmentOptions() {
        String environmentOptions = System.getenv(ENV_VARIABLE);
        return normalize(environmentOptions);
    }

    /**
     * Trims the value and turns empty or all-whitespace text into null. For example, "  -Xmx1g "
     * gives "-Xmx1g" and "   " gives null.
     */
    private static String normalize(String jvmOptions) {
        if (jvmOptions == null) {
            return null;
        }
        String normalizedOptions = jvmOptions.trim();
        if ("".equals(normalizedOptions)) {
            return null;
        }

        return normalizedOptions;
    }

    /**
     * Unlike applyEnvironmentOptions, this always writes the key, falling back to
     * CLIENT_JVM_OPTIONS when SUBGIT_OPTS is unset or blank.
     */
    public void applyJvmOptions() {
        String environmentOptions = getEnvironmentOptions();
        if (environmentOptions != null) {
            setJavaOptions(environmentOptions);
        } else {
            setJavaOptions(CLIENT_JVM_OPTIONS);
        }
    }

    public void setJavaOptions(String options) {
        getContext().setString(Setting.daemonJavaOptions, options);
    }

    public void setSharedDirectory(File subgitDirectory) {
        setFileSetting(Setting.daemonSharedDirectory, subgitDirectory);
    }

    private int getIntSetting(Setting setting, int defaultValue) {
        return getContext().getInt(setting, defaultValue);
    }

    private void setIntSetting(Setting setting, int value) {
        getContext().setInt(setting, value);
    }

    /**
     * All three setter helpers share one rule: a null value removes the key rather than storing
     * anything.
     */
    private void setStringSetting(Setting setting, String value) {
        if (value != null) {
            getContext().setString(setting, value);
            return;
        }
        getContext().unset(setting);
    }

    private void setFileSetting(Setting setting, File value) {
        if (value != null) {
            getContext().setFile(setting, value);
            return;
        }
        getContext().unset(setting);
    }

    private void setFileOverride(Setting setting, File value) {
        if (value != null) {
            getContext().storeFile(setting, value);
            return;
        }
        getContext().unset(setting);
    }

}
