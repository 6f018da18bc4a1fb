/*
 * Mutable holder for daemon settings that DaemonOptions reads field by field when build() is
 * called. A builder either starts empty and is filled through setters, or is copied from existing
 * options. The built options pass file and location through Log.notNull, so both must be set
 * before build().
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DaemonConfigBuilder {

  private File file;
  private File lockFile;
  private String name;
  private String location;
  private int timeoutSeconds;
  private int maxAttempts;
  private boolean background;
  private int port;
  /**
   * Holds the HTTP endpoint port, not a thread count: DaemonOptions.getHttpPort returns it, and
   * DaemonServer adds the REST servlet only when it is above 0.
   */
  private int threads;
  private String token;
  private String userName;
  private String host;
  private String contextPath;
  @NotNull
  private final List<String> jvmOptions;

  /**
   * Defaults are five attempts, zero timeout seconds, foreground, no HTTP endpoint and port 0,
   * which equals DaemonOptions.FREE_PORT so the socket takes any free port; name, user, token,
   * host and context path stay null.
   */
  public DaemonConfigBuilder() {
    file = null;
    location = null;
    lockFile = null;
    timeoutSeconds = 0;
    maxAttempts = 5;
    background = false;
    jvmOptions = new ArrayList<String>();
    threads = 0;
  }

  /**
   * Copies every field from options; jvmOptions refers to the list that options returns rather
   * than to a new list.
   */
  public DaemonConfigBuilder(DaemonOptions options) {
    file = options.getFile();
    lockFile = options.getLockFile();
    name = options.getName();
    location = options.getLocation();
    timeoutSeconds = options.getTimeoutSeconds();
    maxAttempts = options.getMaxAttempts();
    background = options.isBackground();
    jvmOptions = options.getJvmOptions();
    port = options.getPort();
    threads = options.getThreads();
    userName = options.getUserName();
    token = options.getToken();
    host = options.getHost();
    contextPath = options.getContextPath();
  }

  @Nullable
  public File getLockFile() {
    return lockFile;
  }

  public void setLockFile(@Nullable File lockFile) {
    this.lockFile = lockFile;
  }

  @Nullable
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @Nullable
  public File getFile() {
    return file;
  }

  public void setFile(@Nullable File file) {
    this.file = file;
  }

  @Nullable
  public String getLocation() {
    return location;
  }

  public void setLocation(@Nullable String location) {
    this.location = location;
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  /**
   * Returns the live list. DaemonOptions wraps a non-empty list in an unmodifiable view, so
   * options added after build() still appear in those built options; an empty list at build time
   * becomes a fixed empty list.
   */
  @NotNull
  public List<String> getJvmOptions() {
    return jvmOptions;
  }

  public void addJvmOption(String jvmOption) {
    jvmOptions.add(jvmOption);
  }

  @NotNull
  public DaemonOptions build() {
    return new DaemonOptions(this);
  }

  public boolean isBackground() {
    return background;
  }

  public void setBackground(boolean background) {
    this.background = background;
  }

  public int getThreads() {
    return threads;
  }

  public void setThreads(int threads) {
    this.threads = threads;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }
}
