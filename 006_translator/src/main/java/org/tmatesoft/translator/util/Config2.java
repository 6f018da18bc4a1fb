/*
 * Resolves the system and user directories, where an explicit setter wins, then a system property,
 * then the subclass default, and turns them into RegistryUrl locations that getGroup opens as
 * SyncGroup instances. Static factories pick a Windows or POSIX subclass from the OS flags and a
 * system property. Subclasses supply default directories, permission changes, process checks and
 * the java binary name. Static run methods launch hooks and programs, feed stdin bytes and collect
 * stdout through CommandRunner, while runJava and runJavaWithOutput start a child JVM from
 * java.home. prepareTempDir changes JVM-wide properties, so only code that reads java.io.tmpdir or
 * the JNA boot properties afterwards sees its effect.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryAccessor;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.posix.JnaProcessManager;
import org.tmatesoft.translator.process.posix.PosixProcessManager;
import org.tmatesoft.translator.process.windows.WindowsProcessManager;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.license.RegistryUrl;

@SuppressWarnings("WeakerAccess")
public abstract class Config2 {

  /**
   * System property names: USE_JNA is read by createPlatform with Boolean.getBoolean, and the two
   * path properties are read by resolveSystemPath and resolveUserPath.
   */
  public static final String USE_JNA_PLATFORM_PROPERTY = "subgit.useJnaPlatform";
  public static final String SYSTEM_PATH_PROPERTY = "subgit.systemPath";
  public static final String USER_PATH_PROPERTY = "subgit.userPath";

  /**
   * forConfiguredAccess compares the property value with the two access kinds ignoring case and
   * defaults to the filesystem kind.
   */
  public static final String REPOSITORY_ACCESS_PROPERTY = "subgit.gitRepositoryAccess";
  public static final String FILESYSTEM_ACCESS = "filesystem";
  public static final String CMDLINE_ACCESS = "cmdline";

  /**
   * Subdirectory appended to the system and user directories to form the version directories that
   * registry locations point at.
   */
  public static final String FORMAT_VERSION_DIR = "v1";

  /**
   * OS flags copied once at class initialization; of these, createPlatform consults only isWindows
   * and isMacOs.
   */
  public static final boolean isWindows = SVNFileUtil.isWindows;
  public static final boolean isOs2 = SVNFileUtil.isOS2;
  public static final boolean isMacOs = SVNFileUtil.isOSX;
  public static final boolean isBsd = SVNFileUtil.isBSD;
  public static boolean isLinux = SVNFileUtil.isLinux;
  public static final boolean isSolaris = SVNFileUtil.isSolaris;
  public static final boolean isOpenVms = SVNFileUtil.isOpenVMS;

  /**
   * Overrides set by setSystemPath and setUserPath; once non-null, the resolve methods return them
   * and ignore both the property and the subclass default.
   */
  public static File systemDir;
  public static File userDir;

  /**
   * Because the subclass default is passed as the getProperty fallback, an unset property yields a
   * new File for the default's absolute path rather than the default object itself.
   */
  @NotNull
  public static synchronized File resolveSystemPath(@NotNull Config2 config) {
    if (systemDir != null) return systemDir;

    File openDir = config.getDefaultSystemDir();
    String path = System.getProperty(SYSTEM_PATH_PROPERTY, openDir.getAbsolutePath());
    if (path == null) {
      return openDir;
    }

    return new File(path);
  }

  public static synchronized void setSystemPath(@NotNull File dir) {
    systemDir = dir;
  }

  /**
   * The default user directory may be null; if the property is also unset, path is null and the
   * null default is returned, so callers must handle null.
   */
  @Nullable
  public static synchronized File resolveUserPath(@NotNull Config2 config) {
    if (userDir != null) return userDir;

    File openDir = config.getDefaultUserDir();
    String path = System.getProperty(USER_PATH_PROPERTY, openDir == null ? null : openDir.getAbsolutePath());
    if (path == null) {
      return openDir;
    }
    return new File(path);
  }

  public static synchronized void setUserPath(@NotNull File dir) {
    userDir = dir;
  }

  /**
   * A null result means either that the hook file could not be resolved or that
   * runCommandWithInput failed, exited non-zero or printed nothing; callers cannot tell these
   * apart.
   */
  @Nullable
  public String triggerHook(File hook, List<String> arguments, @Nullable String stdin, String charset,
                            @Nullable Map<String, String> variables, @Nullable File cwd) {
    File hookFile = resolveHookFile(hook);

    if (hookFile == null) {
      Logger2.getInstance().logFormatted("Unable to trigger the hook: %s; file is missing", hook);
      return null;
    }

    return Config2.runCommandWithInput(hookFile, arguments, stdin, charset, variables, cwd);
  }

  protected abstract File resolveHookFile(File hook);

  /**
   * Upper bound, as {major, minor}, compared with getJavaVersion() in isJava8OrOlder.
   */
  private final static int[] LAST_REFLECTIVE_JAVA_VERSION = {1, 8};
  /**
   * Repository access strategy fixed at construction and handed out unchanged by getAccess and
   * getGitInspector.
   */
  private final GitRepositoryAccess location;

  protected Config2(GitRepositoryAccess location) {
    this.location = location;
  }

  private boolean verbose;
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }
  protected boolean isVerbose() {
    return verbose;
  }

  @NotNull
  /**
   * How the platform looks into Git repositories (under the name the repository openers use).
   */
  public GitRepositoryAccess getGitInspector() {
    return getAccess();
  }

  public GitRepositoryAccess getAccess() {
    return location;
  }

  public void prepareTempDir(@NotNull File updateTmpDir, @Nullable File updateJnaDir) {
    String realTmpDir = updateTmpDir.getAbsolutePath();

    // Let's trust java.io.tmpdir as long as it's valid.
    String currentTmpDir = System.getProperty("java.io.tmpdir");
    // Usable means the directory is writable and any existing jna subdirectory in it is writable
    // too; a null property counts as unusable.
    boolean customTmpDirUsable = isTempDirUsable(currentTmpDir);

    File tmpDir;
    // A usable java.io.tmpdir is kept; otherwise the property is overwritten so temp files created
    // later in this JVM go to updateTmpDir.
    if (customTmpDirUsable) {
      tmpDir = new File(currentTmpDir).getAbsoluteFile();
    } else {
      // Set java.io.tmpdir accordingly.
      System.setProperty("java.io.tmpdir", realTmpDir);
      tmpDir = updateTmpDir.getAbsoluteFile();
      Logger2.getInstance().logFormatted("Set temporary directory: %s", realTmpDir);
    }

    // Permissions are applied only when this call created the directory, owner-only ones for a
    // kept tmpdir and setPermissions for the fallback.
    if (!tmpDir.isDirectory()) {
      if (tmpDir.mkdirs()) {
        Logger2.getInstance().logFormatted("Created temporary directory: %s", realTmpDir);
        if (customTmpDirUsable) {
          setOwnerPermissions(false, tmpDir);
        } else {
          setPermissions(false, tmpDir);
        }
      }
    }

    // The JNA library path is updated independently of which temp directory was chosen.
    setJnaLibraryPath(updateJnaDir);
    File jnaDir = new File(tmpDir, "jna");
    // mkdirs returns false when the directory already exists, so permissions are set only on first
    // creation.
    if (jnaDir.mkdirs()) {
      Logger2.getInstance().logFormatted("Created JNA directory: %s", jnaDir);
      if (customTmpDirUsable) {
        setOwnerPermissions(false, jnaDir);
      } else {
        setPermissions(false, jnaDir);
      }
    }
    FileUtil.checkTempDirWritable();
  }

  /**
   * Example: "/tmp" writable with no "/tmp/jna" gives true; "/tmp" writable but "/tmp/jna"
   * read-only gives false.
   */
  private boolean isTempDirUsable(@Nullable String tmpDir) {
    if (tmpDir == null) {
      return false;
    }

    File dir = new File(tmpDir).getAbsoluteFile();
    if (!dir.canWrite()) {
      return false;
    }

    File jnaDir = new File(dir, "jna");
    if (jnaDir.exists() && !jnaDir.canWrite()) {
      return false;
    }

    return true;
  }

  /**
   * Example: an existing "/a" and updateDir "/b" give "/a:/b" on POSIX, because File.pathSeparator
   * is ':' there (';' on Windows); with no existing value the property becomes "/b".
   */
  private void setJnaLibraryPath(@Nullable File updateDir) {
    if (updateDir == null) return;

    // Append the directory to an existing jna.boot.library.path.
    String currentLibraryPath = System.getProperty("jna.boot.library.path");
    if (currentLibraryPath == null) {
      System.setProperty("jna.boot.library.path", updateDir.getAbsolutePath());
    } else {
      System.setProperty("jna.boot.library.path", currentLibraryPath + File.pathSeparator + updateDir.getAbsolutePath());
    }

    // Search for JNA dispatch library directly.
    System.setProperty("jna.boot.library.name", "jnidispatch");
  }

  /**
   * Example: "CMDLINE" matches the command-line kind because the comparison ignores case; any
   * value other than the two kinds throws UnsupportedOperationException.
   */
  public static Config2 forConfiguredAccess() {
    String access = System.getProperty(REPOSITORY_ACCESS_PROPERTY, FILESYSTEM_ACCESS);
    if (access.equalsIgnoreCase(FILESYSTEM_ACCESS)) {
      return createPlatform(GitRepositoryAccess.FACTORY);
    } else if (access.equalsIgnoreCase(CMDLINE_ACCESS)) {
      Logger2.getInstance().logMessage("Cmdline-based Git repository access is chosen");
      return createPlatform(new RepositoryAccessor());
    }

    throw new UnsupportedOperationException("Unsupported git repository access kind: " + access);
  }

  /**
   * Every non-Windows, non-macOS system gets OsType.LINUX, BSD and Solaris included. The JNA
   * variant is chosen only when subgit.useJnaPlatform is "true" in any case, since
   * Boolean.getBoolean() accepts nothing else.
   */
  public static Config2 createPlatform(@NotNull GitRepositoryAccess location) {
    if (isWindows) {
      return new WindowsProcessManager(location);
    } else {
      OsType kind = isMacOs ? OsType.OSX : OsType.LINUX;

      boolean useJnaPlatform = Boolean.getBoolean(USE_JNA_PLATFORM_PROPERTY);
      if (useJnaPlatform) {
        Logger2.getInstance().logMessage("Posix: JNA-based platform is chosen as directed by the system property.");
        return new JnaProcessManager(location, kind);
      } else {
        Logger2.getInstance().logMessage("Posix: Non-JNA platform is chosen.");
        return new PosixProcessManager(location, kind);
      }
    }
  }

  public abstract OsType getOsType();

  @NotNull
  protected abstract File getDefaultSystemDir();

  @Nullable
  protected abstract File getDefaultUserDir();

  /**
   * Version directory under the resolved system path, e.g. <system>/v1; never null.
   */
  @NotNull
  public File getSystemVersionDir() {
    return new File(resolveSystemPath(this), FORMAT_VERSION_DIR);
  }

  /**
   * Null when resolveUserPath yields no directory.
   */
  @Nullable
  public File getUserVersionDir() {
    File userDir = resolveUserPath(this);
    if (userDir == null) return null;
    return new File(userDir, FORMAT_VERSION_DIR);
  }

  /**
   * The user.home property takes precedence; the HOME environment variable is consulted only when
   * the property is absent.
   */
  @Nullable
  public File getUserHome() {
    String userHome = System.getProperty("user.home");
    if (userHome != null) {
      return new File(userHome).getAbsoluteFile();
    }
    String home = System.getenv("HOME");
    if (home != null) {
      return new File(home).getAbsoluteFile();
    }
    return null;
  }

  @Nullable
  public String getUserName() {
    return System.getProperty("user.name", null);
  }

  /**
   * Dot-prefixed directory named after Version's name, directly under the user home; null without
   * a home.
   */
  @Nullable
  protected File getHiddenHomeDir() {
    File userHome = getUserHome();
    return userHome == null ? null : new File(userHome, "." + Version.getInstance().getName());
  }

  /**
   * The registration key file lies directly in the system directory, beside the version
   * subdirectory rather than inside it.
   */
  @NotNull
  public File getSystemMetaFile() {
    return new File(resolveSystemPath(this), Version.getInstance().getRegistrationKeyName());
  }

  @Nullable
  public File getUserMetaFile() {
    File userDir = resolveUserPath(this);
    if (userDir == null) return null;
    return new File(userDir, Version.getInstance().getRegistrationKeyName());
  }

  /**
   * Registry locations use the version directory, not the bare system directory.
   */
  @NotNull
  public RegistryUrl getSystemLocation() {
    File systemDir = getSystemVersionDir();
    return toLocation(systemDir);
  }

  /**
   * toLocation maps a null user version directory to null.
   */
  @Nullable
  public RegistryUrl getUserLocation() {
    File userDir = getUserVersionDir();
    return toLocation(userDir);
  }

  /**
   * The canonical path makes different spellings of one directory (symlinks, "..") yield the same
   * RegistryUrl. If canonicalization fails, the absolute path is used. A null dir gives null.
   */
  private RegistryUrl toLocation(File dir) {
    if (dir == null) return null;
    String canonicalPath;
    try {
      canonicalPath = dir.getCanonicalPath();
    } catch (IOException e) {
      canonicalPath = dir.getAbsolutePath();
    }
    return new RegistryUrl(RegistryUrl.fileScheme, canonicalPath);
  }

  @NotNull
  /**
   * The system-wide registry, then the user's (the map command collects the registered
   * repositories of both).
   */
  public RegistryUrl getPrimaryRoot() {
    return getSystemLocation();
  }

  public RegistryUrl getSecondaryRoot() {
    return getUserLocation();
  }

  /**
   * Every group alias below ends here, so each root is opened through SyncGroup.create(this, root)
   * via openRepository.
   */
  public SyncGroup getGroup(@NotNull RegistryUrl root) throws TranslatorException {
    return openRepository(root);
  }

  public SyncGroup openRepository(@NotNull RegistryUrl root) throws TranslatorException {
    return SyncGroup.create(this, root);
  }

  /**
   * Runs without stdin, extra environment variables or a working directory; the result rules are
   * those of runCommandWithInput.
   */
  @Nullable
  public static String runCommand(@NotNull File program, @NotNull List<String> args,
                                  @NotNull String charset) {
    return runCommandWithInput(program, args, null, charset, null, null);
  }

  /**
   * The name under which the authors scripts (config.ScriptAuthorsMapper) run a program with input.
   */
  @Nullable
  public static String run(@NotNull File program, @NotNull List<String> args, @Nullable String stdin,
                           @NotNull String charset,
                           @Nullable Map<String, String> variables, @Nullable File cwd) {
    return runCommandWithInput(program, args, stdin, charset, variables, cwd);
  }

  @Nullable
  public static String runCommandWithInput(@NotNull File program, @NotNull List<String> args, @Nullable String stdin,
                                           @NotNull String charset,
                                           @Nullable Map<String, String> variables, @Nullable File cwd) {
    List<String> commandLine = buildCommandLine(program, args);

    // An unsupported charset name falls back to the platform default encoding for stdin.
    byte[] inputBytes;
    if (stdin != null) {
      try {
        inputBytes = stdin.getBytes(charset);
      } catch (UnsupportedEncodingException e) {
        inputBytes = stdin.getBytes();
      }
    } else {
      inputBytes = null;
    }
    ByteArrayInputStream inputStream = inputBytes == null ? null : new ByteArrayInputStream(inputBytes);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      int exitCode = CommandRunner.runWithInput(commandLine, variables, "", cwd, inputStream, out, null);

      // A non-zero exit code discards any output and returns null.
      if (exitCode != 0) {
        Logger2.getInstance().logFormatted("'%s' exit code is not 0 (%s)", program.getAbsolutePath(), exitCode);
        return null;
      }

      byte[] outputBytes = out.toByteArray();
      // Zero exit with empty output also yields null, so a successful run always returns a
      // non-empty string.
      if (outputBytes == null || outputBytes.length == 0) {
        Logger2.getInstance().logFormatted("'%s' exited with 0 exit code, but no output", program.getAbsolutePath());
        return null;
      }

      // Output is decoded with the same charset; if that name is unsupported, the exception below
      // turns the result into null rather than falling back as stdin did.
      return new String(outputBytes, charset);
    } catch (GitKitException2 i) {
      Logger2.getInstance().logException(i);
      return null;
    } catch (UnsupportedEncodingException e) {
      Logger2.getInstance().logException(e);
      return null;
    } finally {
      // Both in-memory streams are closed on every path; inputStream may be null here.
      SVNFileUtil.closeFile(inputStream);
      SVNFileUtil.closeFile(out);
    }
  }

  /**
   * Starts the program without waiting for it or reading its exit code; only start and stream
   * errors are logged.
   */
  public static void runDetached(@NotNull File programFile, @NotNull List<String> programArgs,
                                 @Nullable String input) {
    List<String> commandLine = buildCommandLine(programFile, programArgs);

    ProcessBuilder builder = new ProcessBuilder(commandLine);
    try {
      Process process = builder.start();
      if (process == null) {
        return;
      }

      // Input is always written as UTF-8, regardless of platform encoding.
      if (input != null) {
        writeProcessInput(input, "UTF-8", process);
      }

      // Closing the read ends here means the child's output is not collected by this process.
      process.getInputStream().close();
      process.getErrorStream().close();
    } catch (IOException e) {
      Logger2.getInstance().logException(e);
    }
  }

  /**
   * Example: 2500 bytes are written as 1024, 1024 and 452 bytes, with offset 0, 1024, 2048, then
   * 3072 ending the loop; each chunk is flushed.
   */
  private static void writeProcessInput(String stdIn, String charset, Process process) {
    final int bufferSize = 1024;

    byte[] bytesToWrite;
    try {
      bytesToWrite = stdIn.getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      bytesToWrite = stdIn.getBytes();
    }

    OutputStream processStdIn = process.getOutputStream();
    try {
      int offset = 0;
      while (offset < bytesToWrite.length) {
        processStdIn.write(bytesToWrite, offset, Math.min(bufferSize, bytesToWrite.length - offset));
        processStdIn.flush();
        offset += bufferSize;
      }
    } catch (IOException e) {
      Logger2.getInstance().logException(e);
    } finally {
      // Closing stdin in finally gives the child end-of-input even after a write error.
      SVNFileUtil.closeFile(processStdIn);
    }
  }

  /**
   * Example: on Windows, C:\hooks\a.BAT with argument x y becomes ["cmd", "/C", "\"C:/hooks/a.bat
   * \"x y\"\""]; the extension test ignores case. On other systems, or for other extensions, the
   * result is the absolute path followed by the arguments unchanged.
   */
  private static List<String> buildCommandLine(File command, List<String> commandArguments) {
    String commandName = command.getName().toLowerCase();
    boolean wrapWithCmd = (commandName.endsWith(".bat") || commandName.endsWith(".cmd"))
        && SVNFileUtil.isWindows;

    List<String> processLaunchArray = new ArrayList<String>();
    if (wrapWithCmd) {
      processLaunchArray.add("cmd");
      processLaunchArray.add("/C");

      // The script and each argument are quoted and passed to cmd.exe as a single string.
      StringBuilder commandLineBuffer = new StringBuilder();
      commandLineBuffer.append("\"");
      // File separators are replaced with forward slashes.
      commandLineBuffer.append(command.getAbsolutePath().replace(File.separatorChar, '/'));
      for (String arg : commandArguments) {
        commandLineBuffer.append(" \"");
        commandLineBuffer.append(arg.replace(File.separatorChar, '/'));
        commandLineBuffer.append("\"");
      }
      commandLineBuffer.append("\"");

      processLaunchArray.add(commandLineBuffer.toString());
    } else {
      processLaunchArray.add(command.getAbsolutePath());
      processLaunchArray.addAll(commandArguments);
    }
    return processLaunchArray;
  }

  /**
   * Runs the java binary (same as the one which is running this JVM) with the specified classpath
   * and returns whatever printed to stdout/stderr by this call within three seconds.
   *
   * @param targetDir         directory to run Java from
   * @param jvmArguments      JVM arguments (e.g. system properties)
   * @param classToRun        main class to run
   * @param classToRunArgs    arguments to pass to the main class method
   * @param additionalClasses classpath to use
   * @return stdout + stderr of the command
   */
  @Nullable
  public String runJavaWithOutput(File targetDir, List<String> jvmArguments, Class<?> classToRun, List<String> classToRunArgs, String additionalClasses) {
    // Command line: java binary, JVM arguments, -cp with the given classpath, main class name,
    // then its arguments.
    List<String> cmdArguments = new ArrayList<String>();
    cmdArguments.add(getJavaExecutable());

    for (String jvmArg : jvmArguments) {
      cmdArguments.add(jvmArg);
    }
    cmdArguments.add("-cp");
    cmdArguments.add(additionalClasses);
    cmdArguments.add(classToRun.getName());
    for (String classRunArg : classToRunArgs) {
      cmdArguments.add(classRunArg);
    }

    ProcessBuilder processBuilder = new ProcessBuilder(cmdArguments);
    processBuilder.directory(targetDir);
    processBuilder.redirectErrorStream(true);  // so that stderr is captured too

    ByteArrayOutputStream stdoutBuffer = new ByteArrayOutputStream();

    Process process = null;
    ProcessOutputReader stdoutCopier = null;
    try {
      process = processBuilder.start();
      if (process == null) {
        return null;
      }

      stdoutCopier = new ProcessOutputReader(process.getInputStream(), stdoutBuffer);
      new Thread(stdoutCopier).start();

      // Output is collected only during this fixed three-second window; the child is destroyed
      // afterwards whether or not it has finished.
      Thread.sleep(3000);
    } catch (Throwable e) {
      Logger2.getInstance().logException(e);
    } finally {
      // Cleanup runs even when start failed; the null checks skip the steps for objects never
      // created.
      if (stdoutCopier != null) {
        stdoutCopier.closeInput();
      }
      try {
        stdoutBuffer.close();
      } catch (IOException e) {
        Logger2.getInstance().logException(e);
      }
      if (process != null) {
        try {
          process.destroy();
        } catch (Throwable e) {
          Logger2.getInstance().logException(e);
        }
      }
    }

    // The returned string is the Base64 encoding of the captured bytes, not the raw text; if start
    // failed it encodes whatever was copied, possibly nothing.
    return FileUtil.encodeBase64(stdoutBuffer.toByteArray());
  }

  /**
   * Runs the java binary (same as the one which is running this JVM) with the specified classpath.
   *
   * @param targetDir         directory to run Java from
   * @param jvmArguments      JVM arguments (e.g. system properties)
   * @param classToRun        main class to run
   * @param classToRunArgs    arguments to pass to the main class method
   * @param additionalClasses classpath to use
   */
  public boolean runJava(File targetDir, List<String> jvmArguments, Class<?> classToRun, List<String> classToRunArgs, String additionalClasses) {
    List<String> cmdArguments = new ArrayList<String>();
    cmdArguments.add(getJavaExecutable());

    for (String jvmArg : jvmArguments) {
      cmdArguments.add(jvmArg);
    }
    cmdArguments.add("-cp");
    cmdArguments.add(additionalClasses);
    cmdArguments.add(classToRun.getName());
    for (String classRunArg : classToRunArgs) {
      cmdArguments.add(classRunArg);
    }

    // The full command line is logged before launch.
    Logger2.getInstance().logMessage("command line: " + cmdArguments);

    ProcessBuilder processBuilder = new ProcessBuilder(cmdArguments);
    processBuilder.directory(targetDir);
    // The launched JVM outlives this one: its early output (e.g. a warning about a JVM option) must
    // not go to a pipe closed below, which kills it with SIGPIPE before it starts.
    processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);

    // Success means only that the process started; its exit is not awaited.
    try {
      Process process = processBuilder.start();
      if (process == null) {
        return false;
      }

      // With output discarded, closing all three pipes leaves the child with nothing connected and
      // gives its stdin end-of-input.
      com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getInputStream());
      com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getErrorStream());
      com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getOutputStream());

      return true;
    } catch (IOException e) {
      Logger2.getInstance().logException(e);
      return false;
    }
  }

  /**
   * Non-positive pids are rejected here, so subclasses only ever see positive values.
   */
  public final boolean terminateProcess(int pid) {
    if (pid <= 0) return false;
    return doTerminateProcess(pid);
  }

  protected abstract boolean doTerminateProcess(int pid);

  /**
   * Non-positive pids report not running without calling the subclass check.
   */
  public final boolean isProcessRunning(int pid) {
    if (pid <= 0) return false;
    return checkProcessRunning(pid);
  }

  protected abstract boolean checkProcessRunning(int pid);

  @NotNull
  public String getClassPath() {
    return System.getProperty("java.class.path");
  }

  @NotNull
  public ClassPath getClasspathInfo() {
    return getClassPathInfo();
  }

  /**
   * Parses the java.class.path property on every call; nothing is cached.
   */
  public ClassPath getClassPathInfo() {
    return ClassPath.parse(getClassPath());
  }

  /**
   * Example: on Java 9+ ProcessHandle gives the pid directly; on Java 8 the reflective lookup
   * fails and a runtime name "12345@host" yields 12345. Returns -1 when neither works.
   */
  public int getProcessId() {
    long pidFromHandle = readPidFromHandle();
    // The long pid is narrowed to int by the cast.
    if (pidFromHandle > 0) return (int) pidFromHandle;
    return readPidFromRuntimeName();
  }

  private long readPidFromHandle() {
    try {
      // Reflection keeps this class loadable on JVMs without ProcessHandle; any failure, including
      // ClassNotFoundException, falls to the catch and yields -1.
      Class<?> handleClass = Class.forName("java.lang.ProcessHandle");
      if (handleClass == null) return -1;

      Method currentMethod = handleClass.getMethod("current");
      if (currentMethod == null) return -1;

      Object currentHandle = currentMethod.invoke(null);
      if (currentHandle == null) return -1;

      Method pidMethod = handleClass.getMethod("pid");
      if (pidMethod == null) return -1;

      Object pid = pidMethod.invoke(currentHandle);
      if (pid == null) return -1;
      if (!(pid instanceof Long)) return -1;

      return (Long) pid;
    } catch (Throwable ignore) {
      return -1;
    }
  }

  private int readPidFromRuntimeName() {
    String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
    // indexOf > 0 requires at least one character before '@'; a non-numeric prefix is ignored and
    // gives -1.
    if (runtimeName != null && runtimeName.indexOf('@') > 0) {
      String pidStr = runtimeName.substring(0, runtimeName.indexOf('@'));
      try {
        return Integer.parseInt(pidStr);
      } catch (NumberFormatException ignore) {
      }
    }
    return -1;
  }

  public abstract void setPermissions(boolean executable, File... files);

  public abstract void setOwnerPermissions(boolean executable, File... files);

  public abstract void deleteFiles(File... files);

  /**
   * Example: java.home "/opt/jdk" and binary name "java" give "/opt/jdk/bin/java".
   */
  protected String getJavaExecutable() {
    StringBuffer javaExecutable = new StringBuffer();
    javaExecutable.append(System.getProperty("java.home"));
    javaExecutable.append(File.separatorChar);
    javaExecutable.append("bin");
    javaExecutable.append(File.separatorChar);
    javaExecutable.append(getJavaBinaryName());
    return javaExecutable.toString();
  }

  protected abstract String getJavaBinaryName();

  /**
   * Returns major and minor versions from java.version.
   * We assume that the major part and minor part are different on different
   * versions of Java:
   *   On Java 8, java.version have form "1.8.0_211"
   *   On Java 11, java.version have form "11.0.3"
   */
  @Nullable
  private int[] javaVersion;
  /**
   * Set after the first parse attempt, so a failed parse caches null instead of retrying.
   */
  private boolean javaVersionParsed;
  @Nullable
  public int[] getJavaVersion() {
    // Example: "1.8.0_211" splits into 1, 8, 0, 211 and gives {1, 8}; "11.0.3" gives {11, 0}; "17"
    // gives {17, 0}; "17-ea" or the "<unknown>" default fail to parse and leave null.
    if (!javaVersionParsed) {
      // Example: 1.8.0_211 or 11.0.3
      String[] versionElements = System.getProperty("java.version", "<unknown>").trim().split("[._]");
      if (versionElements.length > 0) {
        try {
          int major = Integer.parseInt(versionElements[0]);
          int minor = versionElements.length < 2 ? 0 : Integer.parseInt(versionElements[1]);
          javaVersion = new int[]{major, minor};
        } catch (NumberFormatException ignore) {
          // javaVersion remains null
        }
      }
      javaVersionParsed = true;
    }

    return javaVersion;
  }

  /**
   * True up to Java 1.8 only: past it FileHandler's fields are closed to the reflection that
   * logging.LogFileHandler.detectLogFiles uses.
   */
  public boolean isJava8OrOlder() {
    // Example: {1, 8} compares as 0 and {1, 7} as -1, both true; {11, 0} gives 10, false; an
    // unparsed version gives false.
    int[] javaVersion = getJavaVersion();
    return javaVersion != null && compareVersions(javaVersion, LAST_REFLECTIVE_JAVA_VERSION) <= 0;
  }

  /**
   * Returns the first element difference; on an equal prefix the longer array is greater, e.g. {1,
   * 8, 0} against {1, 8} gives 1.
   */
  private static int compareVersions(int[] a, int[] b) {
    int lim = Math.min(a.length, b.length);

    for (int i = 0; i < lim; i++) {
      int c = a[i] - b[i];
      if (c != 0) {
        return c;
      }
    }
    return a.length - b.length;
  }

  @Nullable
  public String getCurrentUser() {
    return getUserName();
  }

  /**
   * Alias of runJava with the same arguments and result.
   */
  public boolean launchProcess(File targetDir, List<String> jvmArguments, Class<?> classToRun, List<String> classToRunArgs, String additionalClasses) {
    return runJava(targetDir, jvmArguments, classToRun, classToRunArgs, additionalClasses);
  }

  /*
   * The registries under the names the licence commands use (hook2.RegistrationTask,
   * cli.ActivateCommand; the 002 twin RegistrationTask registers in getSystemLocation() for every
   * key): the system-wide registry is the main one, the user's the default one beside it.
   */

  @NotNull
  public RegistryUrl getRoot() {
    return getSystemLocation();
  }

  /**
   * Always the system registry; no search across registries happens.
   */
  @NotNull
  public RegistryUrl findActiveRoot() {
    return getSystemLocation();
  }

  @NotNull
  public RegistryUrl getMainRoot() {
    return getSystemLocation();
  }

  @Nullable
  public RegistryUrl getDefaultRoot() {
    // The user registry; null when no user directory resolves.
    return getUserLocation();
  }

  @NotNull
  public SyncGroup openGroup(@NotNull RegistryUrl root) throws TranslatorException {
    return getGroup(root);
  }

  /**
   * hook2.SyncTask's name of getGroup(root).
   */
  @NotNull
  public SyncGroup getRepositoryFor(@NotNull RegistryUrl root) throws TranslatorException {
    return getGroup(root);
  }

  /*
   * The registry names daemon.CommitterCheck and hook2.BaseInstaller use (004 twin
   * CommitterReportTask: getRegistryStore(getRegistryRoot())): the system-wide registry, its group,
   * and the group whose lock files serialize a committer count.
   */

  @NotNull
  public RegistryUrl getRegistry() {
    return getSystemLocation();
  }

  @Nullable
  public RegistryUrl getSyncRoot() {
    return getSystemLocation();
  }

  @NotNull
  public SyncGroup getSyncGroup(@NotNull RegistryUrl root) throws TranslatorException {
    return getGroup(root);
  }

  /**
   * Returns the group for the root; this method takes no lock itself.
   */
  @NotNull
  public SyncGroup lockFor(@NotNull RegistryUrl root) throws TranslatorException {
    return getGroup(root);
  }
}
