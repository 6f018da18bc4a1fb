/*
 * Provides host-specific services behind an abstract base: createDefault picks the Git access kind
 * from a system property, and createPlatform picks WindowsPlatform, JnaProcessManager or
 * PosixProcessManager. System and user directories come first from the static overrides set
 * through setSystemDir and setUserDir, then from system properties, then from the subclass
 * defaults. The version, meta and registry locations are built on top of those directories. Static
 * helpers build and run external commands, feeding stdin and capturing stdout, while instance
 * methods launch child JVMs, prepare the temp and JNA directories, and read the Java version and
 * process id. configure copies command-line properties into system properties, so it has to run
 * before these property-driven lookups to affect them.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.chook.RepositoryAccessor;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.posix.JnaProcessManager;
import org.tmatesoft.translator.process.posix.PosixProcessManager;
import org.tmatesoft.translator.process.windows.WindowsPlatform;
import org.tmatesoft.translator.license.RegistryUrl;

public abstract class Platform2 extends Config2 {
    /**
     * Host flags are copied from SVNFileUtil once, when this class loads.
     */
    public static final boolean isWindows = SVNFileUtil.isWindows;
    public static final boolean isOs2 = SVNFileUtil.isOS2;
    public static final boolean isMacOs = SVNFileUtil.isOSX;
    public static final boolean isBsd = SVNFileUtil.isBSD;
    public static boolean isLinux = SVNFileUtil.isLinux;
    public static final boolean isSolaris = SVNFileUtil.isSolaris;
    public static final boolean isOpenVms = SVNFileUtil.isOpenVMS;

    /**
     * System property names read by resolveSystemDir, resolveUserDir, createDefault and
     * createPlatform.
     */
    public static final String useJnaPlatformKey = "subgit.useJnaPlatform";
    public static final String systemPathKey = "subgit.systemPath";
    public static final String userPathKey = "subgit.userPath";
    public static final String gitRepositoryAccessKey = "subgit.gitRepositoryAccess";
    /**
     * The two accepted values of gitRepositoryAccessKey, compared ignoring case.
     */
    public static final String filesystemAccess = "filesystem";
    public static final String cmdlineAccess = "cmdline";
    /**
     * Subdirectory appended to the system and user directories by getSystemVersionDir and
     * getUserVersionDir.
     */
    public static final String versionDirName = "v1";

    /**
     * Static overrides shared by every instance; once set, they win over properties and defaults
     * in the resolve methods.
     */
    public static File systemDir;
    public static File userDir;

    /**
     * Resolves the system directory on each call without caching the result, so a later change to
     * the property is picked up.
     */
    @NotNull
    public static synchronized File resolveSystemDir(@NotNull Platform2 platform) {
        if (systemDir != null) {
            return systemDir;
        }
        File def = platform.getDefaultSystemDir();
        // The subclass default serves as the property's fallback, so the property wins only when
        // it is set.
        String path = System.getProperty(systemPathKey, def.getAbsolutePath());
        if (path == null) {
            return def;
        }
        return new File(path);
    }

    public static synchronized void setSystemDir(@NotNull File systemDir) {
        Platform2.systemDir = systemDir;
    }

    /**
     * Same order as resolveSystemDir, except that the subclass default may be null; with no
     * property set, null is then returned.
     */
    @Nullable
    public static synchronized File resolveUserDir(@NotNull Platform2 platform) {
        if (userDir != null) {
            return userDir;
        }
        File def = platform.getDefaultUserDir();
        String path = System.getProperty(userPathKey, def == null ? null : def.getAbsolutePath());
        if (path == null) {
            return def;
        }
        return new File(path);
    }

    public static synchronized void setUserDir(@NotNull File userDir) {
        Platform2.userDir = userDir;
    }

    /**
     * Resolves the hook through the subclass and runs it with runCommandOutput; returns null when
     * the hook cannot be resolved or the run yields no usable output.
     */
    @Nullable
    public String triggerHook(File hook, List<String> parameters, String stdIn, String encoding, Map<String, String> envParams, File workDir) {
        File hookFile = resolvePath(hook);
        if (hookFile == null) {
            Log2.getInstance().debug("Unable to trigger the hook: %s; file is missing", hook);
            return null;
        } else {
            return Platform2.runCommandOutput(hookFile, parameters, stdIn, encoding, envParams, workDir);
        }
    }

    protected abstract File resolvePath(File file);

    /**
     * Reference version {1, 8}, compared part by part against the parsed running version in
     * isJavaSupported.
     */
    private static final int[] minJavaVersion = new int[]{1, 8};

    /**
     * Holds {major, minor} once parsed; it stays null when the version string cannot be parsed.
     */
    private int[] javaVersion;
    private boolean javaVersionParsed;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    private boolean enabled;
    private final GitRepositoryAccess gitAccess;

    /**
     * The same access object is handed to Config2 and kept here for getGitAccess.
     */
    protected Platform2(GitRepositoryAccess gitAccess) {
        super(gitAccess);
        this.gitAccess = gitAccess;
    }

    @NotNull
    public GitRepositoryAccess getGitAccess() {
        return gitAccess;
    }

    /**
     * Sets up temp directory changing permissions for it
     *
     * @param tempDir - the temp directory
     */
    public void setupTempDir(@NotNull File tempDir, @Nullable File libTempDir) {
        // Keeps the current java.io.tmpdir when it is usable; otherwise it points java.io.tmpdir
        // at tempDir before anything below creates files.
        String tempDirName = tempDir.getAbsolutePath();
        String oldJavaTempDirName = System.getProperty("java.io.tmpdir");
        // Usable means writable, and its jna subdirectory is either absent or writable, as checked
        // in isWritableTempDir.
        boolean userTempDir = isWritableTempDir(oldJavaTempDirName);

        File javaTempDir;
        if (userTempDir) {
            javaTempDir = new File(oldJavaTempDirName).getAbsoluteFile();
        } else {
            System.setProperty("java.io.tmpdir", tempDirName);
            javaTempDir = tempDir.getAbsoluteFile();
            Log2.getInstance().debug("Set temporary directory: %s", tempDirName);
        }

        // create java temp dir if it doesn't exist
        if (!javaTempDir.isDirectory()) {
            // Permissions are adjusted only when this call created the directory, so an existing
            // directory is left as it is.
            if (javaTempDir.mkdirs()) {
                Log2.getInstance().debug("Created temporary directory: %s", tempDirName);
                if (userTempDir) {
                    setExecutable(false, javaTempDir);
                } else {
                    setWritable(false, javaTempDir);
                }
            }
        }

        // Sets the JNA library properties before the jna subdirectory is prepared; a null
        // libTempDir leaves them untouched.
        configureJnaPath(libTempDir);

        // The jna subdirectory sits inside whichever temp directory was chosen above, and mkdirs
        // returns false when it already exists.
        File javaLibTempDir = new File(javaTempDir, "jna");

        // create jna dir if it doesn't exist
        if (javaLibTempDir.mkdirs()) {
            Log2.getInstance().debug("Created JNA directory: %s", javaLibTempDir);
            if (userTempDir) {
                setExecutable(false, javaLibTempDir);
            } else {
                setWritable(false, javaLibTempDir);
            }
        }

        // Final check on the temp directory once java.io.tmpdir and its subdirectories are in
        // place.
        FileUtil.checkTempDirWritable();
    }

    private boolean isWritableTempDir(@Nullable String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path).getAbsoluteFile();
        if (!dir.canWrite()) {
            return false;
        }
        // An existing but read-only jna subdirectory disqualifies the directory, because
        // setupTempDir creates and uses that subdirectory.
        File jnaDir = new File(dir, "jna");
        return !jnaDir.exists() || jnaDir.canWrite();
    }

    /**
     * Adds libTempDir to JNA's boot library path; JNA reads these properties when it first loads
     * its native library, so this has to happen before then.
     */
    private void configureJnaPath(@Nullable File libTempDir) {
        if (libTempDir == null) {
            return;
        }
        String currentPath = System.getProperty("jna.boot.library.path");
        if (currentPath == null) {
            System.setProperty("jna.boot.library.path", libTempDir.getAbsolutePath());
        } else {
            // Appends rather than replaces, e.g. "/opt/a" plus "/tmp/lib" becomes
            // "/opt/a:/tmp/lib" where the path separator is ':'.
            System.setProperty("jna.boot.library.path", currentPath + File.pathSeparator + libTempDir.getAbsolutePath());
        }
        System.setProperty("jna.boot.library.name", "jnidispatch");
    }

    /**
     * With the property unset, filesystem access is used; "CMDLINE" also matches because the
     * comparison ignores case.
     */
    public static Platform2 createDefault() {
        String gitAccess = System.getProperty(gitRepositoryAccessKey, filesystemAccess);
        if (gitAccess.equalsIgnoreCase(filesystemAccess)) {
            return Platform2.createPlatform(GitRepositoryAccess.FACTORY);
        } else if (gitAccess.equalsIgnoreCase(cmdlineAccess)) {
            Log2.getInstance().info("Cmdline-based Git repository access is chosen");
            return Platform2.createPlatform(new RepositoryAccessor());
        } else {
            // Any other value fails fast instead of silently falling back to a default.
            throw new UnsupportedOperationException("Unsupported git repository access kind: " + gitAccess);
        }
    }

    /**
     * Returns platform for host OS
     *
     * @return the platform for the host OS
     */
    public static Platform2 createPlatform(@NotNull GitRepositoryAccess gitAccess) {
        // Windows is checked first; every other host goes through the POSIX branch below.
        if (isWindows) {
            return new WindowsPlatform(gitAccess);
        } else {
            // Any non-Windows host that is not macOS, including BSD or Solaris, is reported as
            // LINUX.
            OsType osType = isMacOs ? OsType
                    .OSX : OsType.LINUX;
            // Boolean.getBoolean is true only when the property's value is "true", ignoring case,
            // so any other value selects PosixProcessManager.
            if (Boolean.getBoolean(useJnaPlatformKey)) {
                Log2.getInstance().info("Posix: JNA-based platform is chosen as directed by the system property.");
                return new JnaProcessManager(gitAccess, osType);
            } else {
                Log2.getInstance().info("Posix: Non-JNA platform is chosen.");
                return new PosixProcessManager(gitAccess, osType);
            }
        }
    }

    public abstract OsType getOsType();

    @NotNull
    protected abstract File getDefaultSystemDir();

    @Nullable
    protected abstract File getDefaultUserDir();

    /**
     * For example, a system directory of /etc/app yields /etc/app/v1.
     */
    @NotNull
    public File getSystemVersionDir() {
        File systemDir = resolveSystemDir(this);
        return new File(systemDir, versionDirName);
    }

    /**
     * Null when no user directory can be resolved.
     */
    @Nullable
    public File getUserVersionDir() {
        File userDir = resolveUserDir(this);
        if (userDir == null) {
            return null;
        }
        return new File(userDir, versionDirName);
    }

    /**
     * Tries the user.home property first and falls back to the HOME environment variable; null
     * when neither is set.
     */
    @Nullable
    public File getUserHome() {
        String home = System.getProperty("user.home");
        if (home != null) {
            return new File(home).getAbsoluteFile();
        } else {
            home = System.getenv("HOME");
            if (home != null) {
                return new File(home).getAbsoluteFile();
            }
        }
        return null;
    }

    @Nullable
    public String getUserName() {
        return System.getProperty("user.name", null);
    }

    /**
     * A dot-prefixed directory named after the product inside the user's home, or null without a
     * home.
     */
    @Nullable
    protected File getUserDotDir() {
        File userHome = getUserHome();
        if (userHome != null) {
            return new File(userHome, "." + Version.getInstance().getName());
        }
        return null;
    }

    /**
     * The meta directory is the product name plus ".conf" inside the resolved system directory.
     */
    @NotNull
    public File getSystemMetaDir() {
        File systemDir = resolveSystemDir(this);
        return new File(systemDir, Version.getInstance().getName() + ".conf");
    }

    @Nullable
    public File getUserMetaDir() {
        File userDir = resolveUserDir(this);
        if (userDir == null) {
            return null;
        }
        return new File(userDir, Version.getInstance().getName() + ".conf");
    }

    @NotNull
    public RegistryUrl getSystemRepoLocation() {
        return toLocation(getSystemVersionDir());
    }

    @Nullable
    public RegistryUrl getUserRepoLocation() {
        return toLocation(getUserVersionDir());
    }

    /**
     * Turns a directory into a file-scheme RegistryUrl, using the canonical path and falling back
     * to the absolute path if canonicalization fails; a null directory gives null.
     */
    private RegistryUrl toLocation(File dir) {
        if (dir == null) {
            return null;
        }
        String path;
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            path = dir.getAbsolutePath();
        }
        return new RegistryUrl(RegistryUrl.fileScheme, path);
    }


    /**
     * Shorthand for runCommandOutput with no stdin, no extra environment and no working directory.
     */
    public static String runCommand(@NotNull File executable, @NotNull List<String> params, @NotNull String encoding) {
        return runCommandOutput(executable, params, null, encoding, null, null);
    }

    /**
     * Runs the command and returns its stdout decoded with defaultEncoding; returns null on a
     * non-zero exit, empty output or any exception, which is logged.
     */
    @Nullable
    public static String runCommandOutput(@NotNull File executable, @NotNull List<String> params, @Nullable String stdIn, @NotNull String defaultEncoding, @Nullable Map<String, String> envParams, @Nullable File workDir) {
        List<String> cmd = buildCommand(executable, params);

        byte[] stdInBytes = null;

        if (stdIn != null) {
            try {
                // An unknown encoding name falls back to the platform default charset rather than
                // failing the run.
                stdInBytes = stdIn.getBytes(defaultEncoding);
            } catch (UnsupportedEncodingException ueEx) {
                stdInBytes = stdIn.getBytes();
            }
        }

        ByteArrayInputStream stdInStream = stdIn != null ? new ByteArrayInputStream(stdInBytes) : null;

        ByteArrayOutputStream stdOutStream = new ByteArrayOutputStream();

        String result;
        try {
            // Stdout is collected into the in-memory buffer; the empty string and the trailing
            // null are passed exactly as shown.
            int exitValue = CommandRunner.runWithInput(cmd, envParams, "", workDir,
                    stdInStream, stdOutStream, null);

            // A failing exit code discards whatever output was produced.
            if (exitValue != 0) {
                Log2.getInstance().debug("'%s' exit code is not 0 (%s)", executable.getAbsolutePath(), exitValue);
                return null;
            }

            byte[] output = stdOutStream.toByteArray();
            // A successful but silent command is treated the same as a failure, so callers cannot
            // tell an empty result from an error.
            if (output == null || output.length == 0) {
                Log2.getInstance().debug("'%s' exited with 0 exit code, but no output", executable.getAbsolutePath());
                return null;
            }

            result = new String(output, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
            Log2.getInstance().error(e);
            result = null;
        } catch (Exception e) {
            Log2.getInstance().error(e);
            result = null;
        } finally {
            // Runs even after the early returns above, so both streams are closed on every path.
            SVNFileUtil.closeFile(stdInStream);
            SVNFileUtil.closeFile(stdOutStream);
        }

        return result;
    }

    /**
     * Starts the command without waiting for it to exit; errors while starting or writing are
     * logged, not thrown.
     */
    public static void runDetached(@NotNull File executable, @NotNull List<String> params, @Nullable String stdIn) {
        List<String> commands = buildCommand(executable, params);

        ProcessBuilder pBuilder = new ProcessBuilder(commands);
        try {
            Process process = pBuilder.start();
            if (process == null) {
                return;
            }

            if (stdIn != null) {
                // Stdin is always encoded as UTF-8 here, regardless of the host encoding.
                writeToProcess(stdIn, "UTF-8", process);
            }

            // Both output streams are closed right away, so the child's output is not read.
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            Log2.getInstance().error(e);
        }
    }

    /**
     * Writes the text to the child's stdin and closes it, which signals end of input.
     */
    private static void writeToProcess(String stdIn, String encoding, Process process) {
        byte[] stdInBytes;

        try {
            stdInBytes = stdIn.getBytes(encoding);
        } catch (UnsupportedEncodingException ueEx) {
            stdInBytes = stdIn.getBytes();
        }

        OutputStream stdInStream = null;

        try {
            stdInStream = process.getOutputStream();
            // Writes in 1024-byte chunks with a flush after each; 2500 bytes go out as 1024, 1024
            // and 452.
            for (int i = 0; i < stdInBytes.length; i += 1024) {
                stdInStream.write(stdInBytes, i, Math.min(1024, stdInBytes.length - i));
                stdInStream.flush();
            }
        } catch (IOException e) {
            Log2.getInstance().error(e);
        } finally {
            SVNFileUtil.closeFile(stdInStream);
        }
    }

    /**
     * Wraps Windows .bat and .cmd files in "cmd /C"; any other executable is run directly with its
     * absolute path followed by the parameters as given.
     */
    private static List<String> buildCommand(File executable, List<String> params) {
        String path = executable.getName().toLowerCase();

        // The extension check lowercases the file name, so RUN.BAT also matches; on non-Windows
        // hosts the direct form is used.
        boolean isCmdScript = (path.endsWith(".bat") || path.endsWith(".cmd")) && SVNFileUtil.isWindows;

        List<String> commands = new ArrayList<String>();
        if (isCmdScript) {
            commands.add("cmd");
            commands.add("/C");

            StringBuilder cmdBuffer = new StringBuilder();
            // The script path and each parameter are quoted, with backslashes turned into '/', and
            // the whole line gets an outer pair of quotes: C:\h\run.bat with parameter x becomes
            // "C:/h/run.bat "x"".
            cmdBuffer.append("\"");
            cmdBuffer.append(executable.getAbsolutePath().replace(File.separatorChar, '/'));

            for (String param : params) {
                cmdBuffer.append(" \"");
                cmdBuffer.append(param.replace(File.separatorChar, '/'));
                cmdBuffer.append("\"");
            }
            cmdBuffer.append("\"");

            commands.add(cmdBuffer.toString());

        } else {
            commands.add(executable.getAbsolutePath());
            commands.addAll(params);
        }

        return commands;
    }

    /**
     * Runs a child JVM as java, p1, -cp classPath, the class name and then p2, in tmpDir, and
     * returns its merged output through FileUtil.encodeBase64.
     */
    @Nullable
    public String runJavaCommand(File tmpDir, List<String> p1, Class<?> javaClass, List<String> p2, String classPath) {
        List<String> commands = new ArrayList<String>();
        // The binary lives under the running JVM's java.home, so the child uses the same Java
        // installation.
        commands.add(getJavaExecutable());
        for (String p : p1) {
            commands.add(p);
        }
        commands.add("-cp");
        commands.add(classPath);
        commands.add(javaClass.getName());
        for (String p : p2) {
            commands.add(p);
        }

        ProcessBuilder builder = new ProcessBuilder(commands);
        builder.directory(tmpDir);
        // Merging stderr into stdout means one reader captures both.
        builder.redirectErrorStream(true);

        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();

        ProcessOutputReader reader = null;
        Process p = null;

        try {
            p = builder.start();

            if (p == null) {
                return null;
            }

            reader = new ProcessOutputReader(p.getInputStream(), errorStream);
            // The reader gets the process output and the buffer and runs on its own thread while
            // this thread sleeps.
            new Thread(reader).start();

            // Give the process some time to produce its output.
            Thread.sleep(3000);
        } catch (Throwable th) {
            Log2.getInstance().error(th);
        } finally {
            // After the fixed wait, the reader is stopped and the child is destroyed, whether or
            // not it has finished, so only output produced within about three seconds is returned.
            if (reader != null) {
                reader.closeInput();
            }
            try {
                errorStream.close();
            } catch (IOException e) {
                Log2.getInstance().error(e);
            }
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable th) {
                    Log2.getInstance().error(th);
                }
            }
        }

        byte[] output = errorStream.toByteArray();

        // Reached even after a start failure, in which case the buffer holds whatever was
        // captured, possibly nothing.
        return FileUtil.encodeBase64(output);
    }

    /**
     * Launches a child JVM with the same command layout as runJavaCommand, but returns true as
     * soon as it has started, without waiting or reading its output.
     */
    public boolean startJavaProcess(File tmpDir, List<String> p1, Class<?> javaClass, List<String> p2, String classPath) {
        List<String> commands = new ArrayList<String>();
        commands.add(getJavaExecutable());
        for (String p : p1) {
            commands.add(p);
        }
        commands.add("-cp");
        commands.add(classPath);
        commands.add(javaClass.getName());
        for (String p : p2) {
            commands.add(p);
        }
        Log2.getInstance().info("command line: " + commands);

        ProcessBuilder builder = new ProcessBuilder(commands);
        builder.directory(tmpDir);

        try {
            Process process = builder.start();
            if (process == null) {
                return false;
            }
            // All three pipes are closed so the parent holds no handles to the detached child.
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getInputStream());
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getErrorStream());
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(process.getOutputStream());
            return true;
        } catch (IOException e) {
            Log2.getInstance().error(e);
            return false;
        }
    }

    /**
     * Non-positive values are rejected here, so subclasses only ever see positive arguments.
     */
    public final boolean isAtLeast(int minor) {
        if (minor <= 0) {
            return false;
        }
        return checkAtLeast(minor);
    }

    protected abstract boolean checkAtLeast(int minor);

    public final boolean isSupported(int minor) {
        if (minor <= 0) {
            return false;
        }
        return checkSupported(minor);
    }

    protected abstract boolean checkSupported(int minor);

    @NotNull
    public String getClassPath() {
        return System.getProperty("java.class.path");
    }

    @NotNull
    public ClassPath getClassPathSpec() {
        return ClassPath.parse(getClassPath());
    }

    /**
     * Prefers ProcessHandle and falls back to the JMX runtime name; the long pid is narrowed to
     * int.
     */
    public int getPid() {
        long processHandlePid = findPidViaProcessHandle();
        if (processHandlePid > 0L) {
            return (int) processHandlePid;
        }
        return findPidViaJmx();
    }

    /**
     * Reaches ProcessHandle.current().pid() through reflection so the code also loads on runtimes
     * without it; returns -1 when any step fails.
     */
    private long findPidViaProcessHandle() {
        try {
            Class classProcessHandle = Class.forName("java.lang.ProcessHandle");
            if (classProcessHandle == null) {
                return -1L;
            }
            Method methodProcessHandleCurrent = classProcessHandle.getMethod("current");
            if (methodProcessHandleCurrent == null) {
                return -1L;
            }
            Object processHandle = methodProcessHandleCurrent.invoke(null);
            if (processHandle == null) {
                return -1L;
            }
            Method methodProcessHandlePid = classProcessHandle.getMethod("pid");
            if (methodProcessHandlePid == null) {
                return -1L;
            }
            Object pid = methodProcessHandlePid.invoke(processHandle);
            if (pid == null) {
                return -1L;
            }
            // A non-Long result is treated as unavailable, just like a failure.
            if (!(pid instanceof Long)) {
                return -1L;
            }
            return (Long) pid;
        } catch (Throwable e) {
            // ProcessHandle is not available before Java 9
            return -1L;
        }
    }

    /**
     * Parses the part before '@', e.g. "4242@host" gives 4242; returns -1 when there is no '@',
     * when it comes first, or when the prefix is not a number.
     */
    private int findPidViaJmx() {
        // the runtime name has the form "pid@host"
        RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
        String name = mxbean.getName();
        if (name == null || name.indexOf('@') <= 0) {
            return -1;
        }
        String pidText = name.substring(0, name.indexOf('@'));
        try {
            return Integer.parseInt(pidText);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public abstract void setWritable(boolean writable, File... files);

    public abstract void setExecutable(boolean executable, File... files);

    public abstract void removeFiles(File... files);

    /**
     * Builds java.home/bin/ plus the subclass's binary name, e.g. /usr/lib/jvm/jre/bin/java when
     * that name is "java".
     */
    protected String getJavaExecutable() {
        StringBuffer fileJava = new StringBuffer();
        fileJava.append(System.getProperty("java.home"));
        fileJava.append(File.separatorChar);
        fileJava.append("bin");
        fileJava.append(File.separatorChar);
        fileJava.append(getJavaExecutableName());
        return fileJava.toString();
    }

    protected abstract String getJavaExecutableName();

    /**
     * Parses java.version once per instance and caches the {major, minor} pair; later calls return
     * the cached value, including null.
     */
    @Nullable
    public int[] getJavaVersionParts() {
        if (!javaVersionParsed) {
            String version = System.getProperty("java.version", "<unknown>").trim();
            // Splitting on '.' and '_' gives "1.8.0_292" as {1, 8}, "11.0.2" as {11, 0} and "17"
            // as {17, 0}.
            String[] parts = version.split("[._]");
            // Breaking out of this labeled block on a parse error leaves javaVersion null, while
            // the parsed flag below is still set, so the failure is not retried.
            panic:
            if (parts.length > 0) {
                int major;
                int minor;

                try {
                    major = Integer.parseInt(parts[0]);
                    if (parts.length < 2) {
                        minor = 0;
                    } else {
                        minor = Integer.parseInt(parts[1]);
                    }

                    this.javaVersion = new int[]{major, minor};
                } catch (NumberFormatException e) {
                    break panic;
                }
            }
            this.javaVersionParsed = true;
        }
        return this.javaVersion;
    }

    public boolean isJavaSupported() {
        int[] javaVersion = getJavaVersionParts();
        return javaVersion != null && compareVersions(javaVersion, minJavaVersion) <= 0;
    }

    /**
     * Returns the difference of the first differing parts, otherwise the difference in length; {1,
     * 8} against {1, 8} gives 0 and {11, 0} against {1, 8} gives 10.
     */
    private static int compareVersions(int[] v1, int[] v2) {
        int minSize = Math.min(v1.length, v2.length);
        for (int i = 0; i < minSize; i++) {
            int compare = v1[i] - v2[i];
            if (compare != 0) {
                return compare;
            }
        }
        return v1.length - v2.length;
    }

    /**
     * Set together by register under the instance lock and read through the synchronized getters.
     */
    @Nullable
    private File registeredPidFile;
    @Nullable
    private DaemonOptions registeredDaemon;

    /**
     * Applies the -D properties of a parsed command line to this run, so that settings read from
     * system properties (system and user paths, git access) see them.
     */
    public void configure(@Nullable Map<String, String> properties) {
        // Null is a no-op; the same happens for entries whose key or value is null, and other
        // entries overwrite existing system properties.
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (property.getKey() != null && property.getValue() != null) {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Records the pid file and the options of the daemon this process runs, for the server that
     * writes the pid file once it listens.
     */
    public synchronized void register(@NotNull File pidFile, @NotNull DaemonOptions daemon) {
        // Both fields are replaced in one synchronized step, so a getter never sees the pid file
        // of one registration paired with the options of another.
        this.registeredPidFile = pidFile;
        this.registeredDaemon = daemon;
    }

    @Nullable
    public synchronized File getRegisteredPidFile() {
        return registeredPidFile;
    }

    @Nullable
    public synchronized DaemonOptions getRegisteredDaemon() {
        return registeredDaemon;
    }

    // The members below give the 006 callers of Config2 (which Platform2 extends) this platform's
    // own implementations under the names Config2 declares.

    protected File resolveHookFile(File hook) {
        return resolvePath(hook);
    }

    protected boolean doTerminateProcess(int pid) {
        return checkAtLeast(pid);
    }

    protected boolean checkProcessRunning(int pid) {
        return checkSupported(pid);
    }

    public void setPermissions(boolean recursive, File... files) {
        setWritable(recursive, files);
    }

    public void setOwnerPermissions(boolean recursive, File... files) {
        setExecutable(recursive, files);
    }

    public void deleteFiles(File... files) {
        removeFiles(files);
    }

    @NotNull
    protected String getJavaBinaryName() {
        return getJavaExecutableName();
    }

    public int getProcessId() {
        return getPid();
    }
}
