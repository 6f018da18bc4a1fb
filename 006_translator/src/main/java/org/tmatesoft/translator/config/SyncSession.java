/*
 * Reads and writes the daemon's settings, plus a few server settings and the daemonLaunch flag,
 * through a single ProjectContext store under OptionName keys. load chooses the store: when the
 * given configuration names a separate daemon config file, the returned session works on that file
 * instead, after reload(). Getters turn stored strings into numbers, files and flags with
 * fallbacks, and decode the "no" and "infinity" timeout markers. Setters given null remove the
 * option instead of writing it, and save asks the store to persist the changes.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.Version;

public class SyncSession {
  @NotNull
  protected static final String preferIPv4Option = "java.net.preferIPv4Stack=true";
  @NotNull
  protected static final String canonCachesOption = "sun.io.useCanonCaches=false";

  @NotNull public static final String envOptsVariable = "SUBGIT_OPTS";

  @NotNull public static final String defaultJvmOptions = "-Xint -noverify -Djava.awt.headless=true -Djna.nosys=true";
  @NotNull protected static final String clientJvmOptions = "-client -noverify -Djava.awt.headless=true -Djna.nosys=true -Dsvnkit.http.methods=Digest,Basic,NTLM,Negotiate";

  public static final int defaultPort = 0;
  public static final int defaultLaunchTimeout = 5; // seconds
  @NotNull
  public static final String NO_VALUE = "no";
  @NotNull
  public static final String INFINITY_VALUE = "infinity";

  private static final boolean enabled = true;

  /**
   * With no daemon config option set, this returns a session over the given store. Otherwise it
   * opens that file, passing its parent directory along, reloads it and returns the new session,
   * so all later reads and writes go to that file and the original store is not used again.
   */
  public static SyncSession load(ProjectContext store) {
    SyncSession result = new SyncSession(store);

    File daemonConfig = result.getConfigFile();

    if (daemonConfig == null) {
      return result;
    }

    SyncSession daemonSession = new SyncSession(daemonConfig);

    daemonSession.reload();

    return daemonSession;
  }

  private final ProjectContext store;

  public SyncSession(File daemonConfig) {
    this(ProjectContext.openGitConfig(daemonConfig, daemonConfig.getParentFile()));
  }

  public SyncSession(@NotNull ProjectContext store) {
    this.store = store;
  }

  private ProjectContext getStore() {
    return store;
  }

  private void reload() {
    getStore().reload();
  }

  public File getConfigFile() {
    return getFileSetting(OptionName.daemonConfig);
  }

  public File getPidFile() {
    return getFileSetting(OptionName.daemonPidFile);
  }

  @NotNull
  public File getPidFileRequired() {
    return getFileOrCreate(OptionName.daemonPidFile, null, true);
  }

  public File getClasspathFile() {
    return getFileSetting(OptionName.daemonClasspath);
  }

  @Nullable
  public File getSharedDirectory() {
    return getFileSetting(OptionName.daemonSharedDirectory);
  }

  @Nullable
  public String getJavaHome() {
    return getStore().getString(OptionName.daemonJavaHome);
  }

  public int getPort() {
    return getStore().getIntOr(OptionName.daemonPort, defaultPort);
  }

  public int getServerPort() {
    return getStore().getIntOr(OptionName.serverPort, defaultPort);
  }

  public String getServerHost() {
    return getStore().getStringOr(OptionName.serverHost, (String) null);
  }

  public String getServerPath() {
    // Falls back to the product name reported by Version when no server path is configured.
    return getStore().getStringOr(OptionName.serverPath, Version.getInstance().getName());
  }

  @NotNull
  public String getClasspath() {
    return getStore().getStringChecked(OptionName.daemonClasspath, true);
  }

  /**
   * The markers are checked first and without regard to case: "no" gives 0, and "infinity", which
   * disableIdleTimeout writes, gives -1. Any other value is read as an int, with 0 when unset.
   * Unlike getLaunchTimeout, the number is returned unscaled, so "30" stays 30.
   */
  public int getIdleTimeout() {
    String strValue = getStore().getString(OptionName.daemonIdleTimeout);

    if (NO_VALUE.equalsIgnoreCase(strValue)) {
      return 0;
    }

    if (INFINITY_VALUE.equalsIgnoreCase(strValue)) {
      return -1;
    }

    return getInt(OptionName.daemonIdleTimeout, 0);
  }

  /**
   * Returns milliseconds. "no" gives 0, while "infinity" or any negative number gives -1. An unset
   * option uses five seconds, which returns 5000, and "12" returns 12000.
   */
  public int getLaunchTimeout() {
    String strValue = getStore().getString(OptionName.daemonLaunchTimeout);

    if (NO_VALUE.equalsIgnoreCase(strValue)) {
      return 0;
    }

    if (INFINITY_VALUE.equalsIgnoreCase(strValue)) {
      return -1;
    }

    int value = getInt(OptionName.daemonLaunchTimeout, defaultLaunchTimeout);

    if (value < 0) {
      return -1;
    }

    return value*1000;
  }

  public boolean hasJavaOptions() {
    return getStore().getString(OptionName.daemonJavaOptions) != null;
  }

  @NotNull
  public List<String> getJavaOptions() {
    return getStore().getTokenList(OptionName.daemonJavaOptions);
  }

  /**
   * Stores the path with forward slashes on every platform, so on Windows C:\run\daemon.pid is
   * written as C:/run/daemon.pid; null removes the option.
   */
  public void setPidFile(@Nullable String pidFile) {
    if (pidFile != null) {
      pidFile = pidFile.replace(File.separatorChar, '/');
    }

    putString(OptionName.daemonPidFile, pidFile);
  }

  /**
   * setPidFileObject and setPidFilePath differ only in the store writer they call, setFile or
   * setPath; both remove the option when given null.
   */
  public void setPidFileObject(@Nullable File pidFile) {
    putFile(OptionName.daemonPidFile, pidFile);
  }

  public void setPidFilePath(@Nullable File pidFile) {
    putFileAsPath(OptionName.daemonPidFile, pidFile);
  }

  public void setClasspathFile(@Nullable File classpath) {
    putFileAsPath(OptionName.daemonClasspath, classpath);
  }

  public void setClasspath(@Nullable String classpath) {
    if (classpath != null) {
      classpath = classpath.replace(File.separatorChar, '/');
    }

    putString(OptionName.daemonClasspath, classpath);
  }

  public void setIdleTimeout(int ttl) {
    // An explicit 0 reads back from getIdleTimeout as 0, the same result as the "no" marker.
    putInt(OptionName.daemonIdleTimeout, ttl);
  }

  public void disableIdleTimeout() {
    putString(OptionName.daemonIdleTimeout, INFINITY_VALUE);
  }

  /**
   * Returns the value of the <code>daemonLaunch</code> flag, <code>false</code> when it is not set.
   *
   * @return value of the <code>daemonLaunch</code> flag.
   */
  public boolean isDaemonLaunch() {
    return getStore().getBooleanOr(OptionName.daemonLaunch, false);
  }

  /**
   * Sets value of <code>daemonLaunch</code> flag. See {@link SyncSession#isDaemonLaunch} for details.
   *
   * @param daemonLaunch new value of <code>daemonLaunch</code> flag
   */
  public void setDaemonLaunch(boolean daemonLaunch) {
    store.setBoolean(OptionName.daemonLaunch, daemonLaunch);
  }

  @Nullable
  public File getFileSetting(@NotNull OptionName name) {
    return getStore().getFile(name);
  }

  public File getFileOrCreate(@NotNull OptionName name, @Nullable String resourceName, boolean parent) {
    return getStore().resolveFile(name, resourceName, parent);
  }

  /**
   * Leaves the configured javaOptions untouched when SUBGIT_OPTS is unset or blank;
   * applyDefaultJavaOptions instead writes clientJvmOptions in that case.
   */
  public void applyEnvJavaOptions() {
    String envOptions = getEnvJavaOptions();

    if (envOptions != null) {
      setJavaOptions(envOptions);
    }
  }

  @Nullable
  public static String getEnvJavaOptions() {
    // Whitespace-only values count as unset: "  " trims to the empty string and yields null, while
    // " -Xmx1g " yields "-Xmx1g".
    String envValue = System.getenv(envOptsVariable);

    if (envValue == null) {
      return null;
    }

    String trimmed = envValue.trim();

    if ("".equals(trimmed)) {
      return null;
    }

    return trimmed;
  }

  public void applyDefaultJavaOptions() {
    String envOptions = getEnvJavaOptions();

    if (envOptions != null) {
      setJavaOptions(envOptions);
    } else {
      setJavaOptions(clientJvmOptions);
    }
  }

  public void setJavaOptions(String opts) {
    // Writes the whole string as a single value, with no null check, and getJavaOptions reads it
    // back through getTokenList.
    getStore().setString(OptionName.daemonJavaOptions, opts);
  }

  public void setSharedDirectory(File sharedDirectory) {
    putFile(OptionName.daemonSharedDirectory, sharedDirectory);
  }

  private int getInt(@NotNull OptionName name, int defaultValue) {
    return getStore().getIntOr(name, defaultValue);
  }

  private void putInt(@NotNull OptionName name, int value) {
    getStore().setInt(name, value);
  }

  /**
   * Null removes the option rather than writing an empty value; putFile and putFileAsPath follow
   * the same rule.
   */
  private void putString(@NotNull OptionName name, @Nullable String value) {
    if (value == null) {
      getStore().unsetOption(name);
    } else {
      getStore().setString(name, value);
    }
  }

  private void putFile(@NotNull OptionName name, @Nullable File file) {
    if (file == null) {
      getStore().unsetOption(name);
    } else {
      getStore().setFile(name, file);
    }
  }

  private void putFileAsPath(@NotNull OptionName name, @Nullable File file) {
    if (file == null) {
      getStore().unsetOption(name);
    } else {
      getStore().setPath(name, file);
    }
  }

  // The names under which configure (repository.ConfigureTask) writes the daemon section.

  public void setPidFile(@Nullable File pidFile) {
    // This overloads setPidFile(String), so a call with a bare null literal does not compile and
    // needs a cast to choose one. This overload stores the value through setPidFilePath.
    setPidFilePath(pidFile);
  }

  public void setPort(int port) {
    putInt(OptionName.daemonPort, port);
  }

  public void setLibDirectory(@Nullable File libDirectory) {
    setClasspathFile(libDirectory);
  }

  public void save() {
    getStore().save();
  }

  // The daemon options read by daemon.DaemonOptions.parse (the keys its 004 twin ConfigSettings reads).

  private static final OptionName daemonMaxAttempts = OptionName.create(OptionValue.DAEMON, "maxAttempts");
  /**
   * Like daemonMaxAttempts above it, this key and the four after it are built with create, so none
   * of them is registered, and OptionName.all() and lookup never return them.
   */
  private static final OptionName daemonLockFile = OptionName.create(OptionValue.DAEMON, "lockFile");
  private static final OptionName daemonName = OptionName.create(OptionValue.DAEMON, "name");
  private static final OptionName daemonBackground = OptionName.create(OptionValue.DAEMON, "background");
  private static final OptionName daemonUser = OptionName.create(OptionValue.DAEMON, "user");
  private static final OptionName daemonToken = OptionName.create(OptionValue.DAEMON, "token");

  /**
   * True when the configuration has a daemon section at all.
   */
  public boolean hasDaemonSection() {
    // Tests only whether the section name is among the store's sections, not whether any option is
    // set inside it.
    return getStore().getSectionNames().contains(OptionValue.DAEMON.getName());
  }

  /**
   * The class path the daemon is launched with: a configured directory resolved against the base
   * directory, a configured path list as it stands, the running JVM's class path when unset.
   */
  @NotNull
  public String getDaemonLocation() {
    final String value = getStore().getString(OptionName.daemonClasspath);
    if (value == null) {
      // When java.class.path is also absent, the result is the empty string.
      return System.getProperty("java.class.path", "");
    }
    // A value containing the platform path separator, such as a.jar:lib/b.jar on Unix, is taken as
    // a finished class path; a single entry goes through getClasspathFile instead.
    if (value.indexOf(File.pathSeparatorChar) >= 0) {
      return value;
    }
    return getClasspathFile().getPath();
  }

  public int getMaxAttempts() {
    // Defaults to one attempt when the option is unset.
    return getInt(daemonMaxAttempts, 1);
  }

  @Nullable
  public File getLockFile() {
    return getFileSetting(daemonLockFile);
  }

  @Nullable
  public String getDaemonName() {
    return getStore().getString(daemonName);
  }

  public boolean isBackground() {
    return getStore().getBooleanOr(daemonBackground, false);
  }

  @Nullable
  public String getUserName() {
    return getStore().getString(daemonUser);
  }

  @Nullable
  public String getToken() {
    return getStore().getString(daemonToken);
  }

  /**
   * Writes the marker that getLaunchTimeout reads back as -1 (wait for the launch without limit).
   */
  public void disableLaunchTimeout() {
    putString(OptionName.daemonLaunchTimeout, INFINITY_VALUE);
  }
}
