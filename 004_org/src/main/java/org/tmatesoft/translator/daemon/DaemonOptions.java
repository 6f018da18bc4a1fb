package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigSettings;

public class DaemonOptions {

  private static final String NOVERIFY_OPTION = "-noverify";
  private static final String CLIENT_OPTION = "-client";
  private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";
  private static final String JNA_OPTION = "-Djna.nosys=true";
  private static final String HTTP_METHODS_OPTION = "-Dsvnkit.http.methods=Digest,Basic,NTLM,Negotiate";

  /**
   * These apply only when the config defines no JVM options; configured options replace this list
   * rather than extend it.
   */
  private static final List<String> DEFAULT_JVM_OPTIONS = Arrays.asList(NOVERIFY_OPTION,
          CLIENT_OPTION, HEADLESS_OPTION, JNA_OPTION, HTTP_METHODS_OPTION);

  /**
   * Port 0 makes the OS choose a free port at bind time.
   */
  public static final int FREE_PORT = 0;
  /**
   * In DaemonLauncher this becomes -1000 ms, since -1 * 1000 = -1000.
   */
  public static final int NO_TIMEOUT = -1;

  @NotNull
  private final File file;
  @Nullable
  private final File lockFile;
  @Nullable
  private final String name;
  @NotNull
  private final String location;
  private final int timeoutSeconds;
  private final int maxAttempts;
  private final boolean background;
  private final List<String> jvmOptions;
  private final int port;
  private final int threads;
  private final String userName;
  private final String token;
  @Nullable
  private final String host;
  @Nullable
  private final String contextPath;

  @NotNull
  public static DaemonOptions fromConfig(@NotNull ConfigFile config) {
    ConfigSettings settings = ConfigSettings.of(config);

    DaemonConfigBuilder builder = new DaemonConfigBuilder();
    builder.setFile(settings.getFile());
    builder.setLocation(settings.getLocation());

    builder.setTimeoutSeconds(settings.getTimeoutSeconds());
    builder.setMaxAttempts(settings.getMaxAttempts());

    builder.setLockFile(settings.getLockFile());
    builder.setName(settings.getName());
    builder.setPort(settings.getPort());

    builder.setBackground(settings.isBackground());
    builder.setUserName(settings.getUserName());
    builder.setToken(settings.getToken());
    builder.setThreads(settings.getThreads());
    builder.setHost(settings.getHost());
    builder.setContextPath(settings.getContextPath());

    List<String> jvmOptions;
    if (settings.hasJvmOptions()) {
      jvmOptions = settings.getJvmOptions();
    } else {
      jvmOptions = DEFAULT_JVM_OPTIONS;
    }
    for (String opt: jvmOptions) {
      builder.addJvmOption(opt);
    }

    return builder.build();
  }

  /**
   * Values are read from the builder once; later changes to the builder's fields do not reach this
   * object.
   */
  protected DaemonOptions(@NotNull DaemonConfigBuilder builder) {
    // file and location are the only fields passed through Log.notNull, so they must be set on
    // the builder before build().
    file = fileOf(builder);
    location = locationOf(builder);
    timeoutSeconds = timeoutSecondsOf(builder);
    maxAttempts = maxAttemptsOf(builder);
    background = backgroundOf(builder);
    jvmOptions = jvmOptionsOf(builder);
    lockFile = lockFileOf(builder);
    name = nameOf(builder);
    port = portOf(builder);
    threads = threadsOf(builder);
    userName = userNameOf(builder);
    token = tokenOf(builder);
    host = builder.getHost();
    contextPath = builder.getContextPath();
  }

  @NotNull
  private File fileOf(@NotNull DaemonConfigBuilder builder) {
    return Log.notNull(builder.getFile());
  }

  @Nullable
  private File lockFileOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getLockFile();
  }

  @Nullable
  private String nameOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getName();
  }

  private int portOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getPort();
  }

  @Nullable
  private int threadsOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getThreads();
  }

  @Nullable
  private String userNameOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getUserName();
  }

  @Nullable
  private String tokenOf(@NotNull DaemonConfigBuilder builder) {
    return builder.getToken();
  }

  @NotNull
  private String locationOf(@NotNull DaemonConfigBuilder builder) {
    return Log.notNull(builder.getLocation());
  }

  private int timeoutSecondsOf(DaemonConfigBuilder builder) {
    return builder.getTimeoutSeconds();
  }

  private int maxAttemptsOf(DaemonConfigBuilder builder) {
    return builder.getMaxAttempts();
  }

  private boolean backgroundOf(DaemonConfigBuilder builder) {
    return builder.isBackground();
  }

  /**
   * Returns a read-only view of the builder's list rather than a copy, so options added to the
   * same builder later still show through. An empty list becomes the shared empty list.
   */
  private List<String> jvmOptionsOf(DaemonConfigBuilder builder) {
    List<String> vmOptions = builder.getJvmOptions();
    return vmOptions.isEmpty()
            ? Collections.<String>emptyList()
            : Collections.unmodifiableList(vmOptions);
  }

  @NotNull
  public File getFile() {
    return file;
  }

  @NotNull
  public String getLocation() {
    return location;
  }

  /**
   * Returns null when location holds File.pathSeparatorChar (':' on Unix, ';' on Windows). A
   * relative location is resolved against dir, e.g. "daemon" with dir /repo gives /repo/daemon.
   */
  @Nullable
  public File resolveLocation(@NotNull File dir) {
    if (location.indexOf(File.pathSeparatorChar) >= 0) {
      return null;
    }
    File locationFile = new File(location);
    if (!locationFile.isAbsolute()) {
      locationFile = new File(dir, location);
    }
    return locationFile;
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public boolean isBackground() {
    return background;
  }

  @NotNull
  public List<String> getJvmOptions() {
    return jvmOptions;
  }

  @Nullable
  public File getLockFile() {
    return lockFile;
  }

  @Nullable
  public String getName() {
    return name;
  }

  public int getPort() {
    return port;
  }

  public int getThreads() {
    return threads;
  }

  @Nullable
  public String getUserName() {
    return userName;
  }

  @Nullable
  public String getToken() {
    return token;
  }

  /**
   * The same options for the daemon of one repository: a relative location is resolved against the
   * repository directory.
   */
  @NotNull
  public DaemonOptions forRepository(@NotNull File dir) {
    DaemonConfigBuilder builder = new DaemonConfigBuilder();
    builder.setFile(file);
    File resolved = resolveLocation(dir);
    builder.setLocation(resolved != null ? resolved.getPath() : location);
    builder.setTimeoutSeconds(timeoutSeconds);
    builder.setMaxAttempts(maxAttempts);
    builder.setLockFile(lockFile);
    builder.setName(name);
    builder.setPort(port);
    builder.setBackground(background);
    builder.setUserName(userName);
    builder.setToken(token);
    builder.setThreads(threads);
    builder.setHost(host);
    builder.setContextPath(contextPath);
    for (String opt : jvmOptions) {
      builder.addJvmOption(opt);
    }
    final DaemonOptions options = builder.build();
    options.sharedDirectory = sharedDirectory;
    options.launchTimeout = launchTimeout;
    return options;
  }

  // The names under which the 006 daemon client reads these options (006 callers of
  // daemon.DaemonConfig, joined with this class).

  /**
   * The launch timeout in milliseconds ([daemon] launchTimeout, read by parse; -1 for infinity).
   */
  public int getLaunchTimeout() {
    return launchTimeout;
  }

  private int launchTimeout;

  @NotNull
  public List<String> getJavaOptions() {
    return getJvmOptions();
  }

  /**
   * The class path the daemon is launched with (the location, possibly a path list).
   */
  @NotNull
  public String getClasspath() {
    return getLocation();
  }

  @NotNull
  public File getPidFileLocation() {
    return getFile();
  }

  /**
   * The host the daemon's HTTP server binds to ([http] host); null means every interface.
   */
  @Nullable
  public String getHost() {
    return host;
  }

  /**
   * The context path of the daemon's HTTP server ([http] path); null means "/".
   */
  @Nullable
  public String getContextPath() {
    return contextPath;
  }

  /**
   * The daemon options of a 006 configuration's daemon section (config.SyncSession), read like
   * fromConfig reads them; null when the configuration has no daemon section.
   */
  @Nullable
  public static DaemonOptions parse(@NotNull org.tmatesoft.translator.config.SyncSession session) {
    if (!session.hasDaemonSection()) {
      return null;
    }
    final File pidFile = session.getPidFileRequired();

    DaemonConfigBuilder builder = new DaemonConfigBuilder();
    builder.setFile(pidFile);
    builder.setLocation(session.getDaemonLocation());
    builder.setTimeoutSeconds(session.getIdleTimeout());
    builder.setMaxAttempts(session.getMaxAttempts());
    builder.setLockFile(session.getLockFile());
    builder.setName(session.getDaemonName());
    builder.setPort(session.getPort());
    builder.setBackground(session.isBackground());
    builder.setUserName(session.getUserName());
    builder.setToken(session.getToken());
    builder.setThreads(session.getServerPort());
    builder.setHost(session.getServerHost());
    builder.setContextPath(session.getServerPath());

    final List<String> jvmOptions = session.hasJavaOptions() ? session.getJavaOptions() : DEFAULT_JVM_OPTIONS;
    for (String opt : jvmOptions) {
      builder.addJvmOption(opt);
    }
    final DaemonOptions options = builder.build();
    options.sharedDirectory = session.getSharedDirectory();
    options.launchTimeout = session.getLaunchTimeout();
    return options;
  }

  /**
   * The shared daemon directory the repository is registered with ([daemon "shared"] directory);
   * null when its own daemon serves it. Read by parse only.
   */
  @Nullable
  private File sharedDirectory;

  @Nullable
  public File getRegistryFile() {
    return sharedDirectory;
  }

  @Nullable
  public File getLicenseDirectory() {
    return sharedDirectory;
  }

  @Nullable
  public String getUsername() {
    return getUserName();
  }

  @NotNull
  public File getPidFile() {
    return getFile();
  }

  /**
   * The directory the daemon runs its program binaries from when the class path names one,
   * resolved against the directory of the given configuration file; null for a class path list.
   */
  @Nullable
  public File getPathFor(@NotNull String configPath) {
    return resolveLocation(new File(configPath).getAbsoluteFile().getParentFile());
  }

  /**
   * The class path of the daemon, which the installed hooks run with (006 SyncContext).
   */
  @NotNull
  public String getEnvironment() {
    return getLocation();
  }

  /**
   * The daemon's pid file, whose lock file guards its socket (006 SyncContext).
   */
  @NotNull
  public File getSocketFile() {
    return getFile();
  }

  /**
   * The port of the daemon's HTTP endpoint ([http] port), which the options keep as "threads":
   * above 0 the daemon serves the endpoint there (DaemonServer, TsRestServlet).
   */
  public int getHttpPort() {
    return getThreads();
  }
}
