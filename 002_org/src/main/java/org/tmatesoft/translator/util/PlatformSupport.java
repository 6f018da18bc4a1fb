/*
 * Resolves per-machine locations and runs external processes for the host system. createPlatform
 * picks a subclass for the running OS. Subclasses supply default directories, hook lookup, process
 * probing, permission changes and the Java binary name. The static getters pick the system and
 * user directories from an explicit field, then a system property, then the platform default. Data
 * lives in a v1 subdirectory of those and config files sit beside it. Processes are started by
 * runProcess and runAndForget, which build their command lines with buildCommand, and by
 * runJavaCapture and startJava.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.license.RegistryAccess;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.unix.JnaPlatform;
import org.tmatesoft.translator.process.unix.PosixPlatform;
import org.tmatesoft.translator.process.win32.WindowsPlatform;

public abstract class PlatformSupport {

    /**
     * These flags are copied once from SVNFileUtil when the class is initialized; createPlatform
     * consults only isWindows and isOsx.
     */
    public static final boolean isWindows = SVNFileUtil.isWindows;
    public static final boolean isOs2 = SVNFileUtil.isOS2;
    public static final boolean isOsx = SVNFileUtil.isOSX;
    public static final boolean isBsd = SVNFileUtil.isBSD;
    public static boolean isLinux = SVNFileUtil.isLinux;
    public static final boolean isSolaris = SVNFileUtil.isSolaris;
    public static final boolean isOpenVms = SVNFileUtil.isOpenVMS;
    
    /**
     * Read with Boolean.getBoolean, so only the value "true", in any case, selects the JNA
     * platform.
     */
    public static final String JNA_PLATFORM_PROPERTY = "subgit.useJnaPlatform";
    
    /**
     * These properties replace the platform's default directories only while no directory was set
     * through setSystemDir or setUserDir.
     */
    public static final String SYSTEM_PATH_PROPERTY = "subgit.systemPath";
    public static final String USER_PATH_PROPERTY = "subgit.userPath";
    
    public static final String VERSION_DIR = "v1";
    
    /**
     * Explicit overrides; while they are null, the getters compute the directory on every call
     * without storing the result.
     */
    public static File systemDir;
    public static File userDir;
    
    /**
     * Resolution order is the explicit field, then the subgit.systemPath property, then the
     * platform default. A null platform is replaced by a new one from createPlatform, which logs
     * its choice each time. getDefaultSystemDir must not return null, because its absolute path is
     * taken before the property is read.
     */
    public static synchronized File getSystemDir(PlatformSupport platform) {
        if (systemDir != null) {
            return systemDir;
        }

        if (platform == null) {
            platform = PlatformSupport.createPlatform();
        }
        
        final File defaultDir = platform.getDefaultSystemDir();
        final String path = System.getProperty(SYSTEM_PATH_PROPERTY, defaultDir.getAbsolutePath());
        if (path == null) {
            return defaultDir;
        } else {
            return new File(path);
        }
    }

    public static synchronized void setSystemDir(File systemDir) {
        PlatformSupport.systemDir = systemDir;
    }

    /**
     * Same order as getSystemDir, but a null default is allowed. With neither the property nor a
     * default the result is null, which getUserDataDir, getUserConfigFile and getUserLocation pass
     * on.
     */
    public static synchronized File getUserDir(PlatformSupport platform) {
        if (userDir != null) {
            return userDir;
        }

        if (platform == null) {
            platform = PlatformSupport.createPlatform();
        }
        
        final File defaultDir = platform.getDefaultUserDir();
        final String path = System.getProperty(USER_PATH_PROPERTY, defaultDir == null ? null : defaultDir.getAbsolutePath());
        if (path == null) {
            return defaultDir;
        } else {
            return new File(path);
        }
    }

    public static synchronized void setUserDir(File userDir) {
        PlatformSupport.userDir = userDir;
    }
    
    /**
     * Only stored here; subclasses read it through isNativeEnabled.
     */
    private boolean nativeEnabled;

    /**
     * Returns the file to execute for a hook, or null when there is none; runHook treats null as a
     * missing hook.
     */
    protected abstract File resolveHook(File hookFile);

    /**
     * Returns the hook's standard output decoded with encoding. It returns null when the hook is
     * missing or when runProcess yields null: a nonzero exit, no output, a launch failure or a
     * decoding failure.
     */
    public String runHook(File hookFile, List arguments, String standardInput, String encoding, Map environment, File workingDirectory) {
        final File executable = resolveHook(hookFile);
        if (executable == null) {
            Log.getInstance().debug("Unable to trigger the hook: %s; file is missing", hookFile);
            return null;
        } else {
            return runProcess(executable, arguments, standardInput, encoding, environment, workingDirectory);
        }
    }

    public void setNativeEnabled(boolean nativeEnabled) {
        this.nativeEnabled = nativeEnabled;
    }

    protected boolean isNativeEnabled() {
        return nativeEnabled;
    }
    
    /**
     * Keeps java.io.tmpdir when it is writable and its jna subdirectory, if present, is writable
     * too; otherwise it points java.io.tmpdir at targetTempFile. It then creates the chosen
     * directory and its jna subdirectory when they are missing, changing permissions only on
     * directories it just created. Finally it registers the JNA library directory and calls
     * FileUtil.checkTempDirWritable.
     */
    public void setUpTempDir(File targetTempFile, File jnaLibsDirectory) {
        final String targetTempDir = targetTempFile.getAbsolutePath();
        final String realTempDir = System.getProperty("java.io.tmpdir");
        final boolean useRealTempDir = isWritableDir(realTempDir);

        final File tempDir;
        if (useRealTempDir) {
            tempDir = new File(realTempDir).getAbsoluteFile();
        } else {
            // Code running after this in the same JVM that reads java.io.tmpdir gets the target
            // directory.
            System.setProperty("java.io.tmpdir", targetTempDir);
            tempDir = targetTempFile.getAbsoluteFile();
            Log.getInstance().debug("Set temporary directory: %s", targetTempDir);
        }
        
        // mkdirs runs only when the directory is absent, so an existing directory keeps its
        // permissions.
        if (!tempDir.isDirectory() && tempDir.mkdirs()) {
            Log.getInstance().debug("Created temporary directory: %s", targetTempDir);
            if (useRealTempDir) {
                setWritable(false, tempDir);
            } else {
                setExecutable(false, tempDir);
            }
        }

        setJnaLibraryPath(jnaLibsDirectory);
        
        final File jnaTempDir = new File(tempDir, "jna");
        // mkdirs returns false when the directory already exists, so an existing jna directory is
        // left unchanged.
        if (jnaTempDir.mkdirs()) {
            Log.getInstance().debug("Created JNA directory: %s", jnaTempDir);
            if (useRealTempDir) {
                // The permission change targets the jna directory just created, not the temp
                // directory.
                setWritable(false, jnaTempDir);
            } else {
                setExecutable(false, jnaTempDir);
            }
        }

        FileUtil.checkTempDirWritable();
    }

    /**
     * A null path or a directory this process cannot write rejects the location. A missing jna
     * subdirectory is accepted because it can still be created.
     */
    private boolean isWritableDir(String realTempDir) {
        if (realTempDir == null) {
            return false;
        }
        
        final File dir = new File(realTempDir).getAbsoluteFile();
        if (!dir.canWrite()) {
            return false;
        }

        final File jnaTempDir = new File(dir, "jna");
        if (jnaTempDir.exists() && !jnaTempDir.canWrite()) {
            return false;
        }
        
        return true;
    }

    /**
     * Appends the directory to any existing jna.boot.library.path, so "/a" plus "/b" gives "/a:/b"
     * on Unix, and names the native library jnidispatch. JNA reads these properties when it first
     * loads its native library. A null directory leaves both properties untouched.
     */
    private void setJnaLibraryPath(File jnaLibsDirectory) {
        if (jnaLibsDirectory == null) {
            return;
        }
        
        final String libraryPath = System.getProperty("jna.boot.library.path");
        if (libraryPath == null) {
            System.setProperty("jna.boot.library.path", jnaLibsDirectory.getAbsolutePath());
        } else {
            System.setProperty("jna.boot.library.path", libraryPath + File.pathSeparator + jnaLibsDirectory.getAbsolutePath());
        }
        System.setProperty("jna.boot.library.name", "jnidispatch");
    }
    
    /**
     * Windows gets WindowsPlatform. Every other system is treated as OSX when isOsx is set and as
     * LINUX otherwise, BSD and Solaris included. It gets JnaPlatform only when
     * subgit.useJnaPlatform is true, else PosixPlatform.
     */
    public static PlatformSupport createPlatform() {
        if (isWindows) {
            return new WindowsPlatform();
        }

        final OperatingSystem targetOsx = isOsx ? OperatingSystem.OSX : OperatingSystem.LINUX;

        final boolean useJna = Boolean.getBoolean(JNA_PLATFORM_PROPERTY);
        if (useJna) {
            Log.getInstance().info("Posix: JNA-based platform is chosen as directed by the system property.");
            return new JnaPlatform(targetOsx);
        } else {
            Log.getInstance().info("Posix: Non-JNA platform is chosen.");
            return new PosixPlatform(targetOsx);
        }
    }

    public abstract OperatingSystem getOperatingSystem();

    protected abstract File getDefaultSystemDir();
    protected abstract File getDefaultUserDir();
    
    /**
     * Example: a system directory /etc/x gives the data directory /etc/x/v1.
     */
    public File getSystemDataDir() {
        return new File(getSystemDir(this), VERSION_DIR);
    }

    public File getUserDataDir() {
        final File userDir = getUserDir(this);
        if (userDir == null) {
            return null;
        }
        return new File(userDir, VERSION_DIR);
    }

    /**
     * Prefers the user.home property and falls back to the HOME environment variable; returns null
     * when neither is set.
     */
    public File getHomeDir() {
        final String userHome = System.getProperty("user.home");
        if (userHome != null) {
            return new File(userHome).getAbsoluteFile();
        }

        final String envHome = System.getenv("HOME");
        if (envHome != null) {
            return new File(envHome).getAbsoluteFile();
        }

        return null;
    }
    
    public String getUserName() {
        return System.getProperty("user.name", null);
    }
    
    /**
     * The home directory plus a dot-prefixed readable product name from Version; null without a
     * home directory.
     */
    protected File getHiddenHomeDir() {
        final File home = getHomeDir();
        if (home != null) {
            return new File(home, "." + Version.getInstance().getReadableName());
        } else {
            return null;
        }
    }

    /**
     * The config file sits directly in the system directory, beside the v1 data directory rather
     * than inside it.
     */
    public File getSystemConfigFile() {
        return new File(getSystemDir(this), Version.getInstance().getName() + ".conf");
    }

    public File getUserConfigFile() {
        final File userDir = getUserDir(this);
        if (userDir == null) {
            return null;
        }
        return new File(userDir, Version.getInstance().getName() + ".conf");
    }

    public RegistryUrl getSystemLocation() {
        return toLocation(getSystemDataDir());
    }
    
    public RegistryUrl getUserLocation() {
        return toLocation(getUserDataDir());
    }
    
    /**
     * The canonical path resolves links and relative parts; if that throws IOException the
     * absolute path is used. A null data directory, which only the user side can produce, yields
     * null.
     */
    private RegistryUrl toLocation(File dataDir) {
        if (dataDir == null) {
            return null;
        }

        String path;
        try {
            path = dataDir.getCanonicalPath();
        } catch (IOException e) {
            path = dataDir.getAbsolutePath();
        }
        
        return new RegistryUrl(RegistryUrl.fileScheme, path);
    }

    public RegistryAccess getRegistration(RegistryUrl url) throws TranslatorException {
        return RegistryAccess.create(this, url);
    }

    /**
     * Same as runProcess without standard input, environment or working directory.
     */
    public static String runCommand(File executable, List arguments, String encoding) {
        return runProcess(executable, arguments, null, encoding, null, null);
    }

    /**
     * Feeds standardInput encoded with encoding, falling back to the platform default charset if
     * the name is unsupported, and captures standard output in memory. It returns the output
     * decoded with encoding. It returns null on a nonzero exit code, empty output, a
     * GitKitException2 or an unsupported encoding while decoding. These failures are logged, not
     * thrown.
     */
    public static String runProcess(File executable, List arguments, String standardInput, String encoding, Map environment, File workingDirectory) {
        final List command = buildCommand(executable, arguments);
        
        ByteArrayInputStream standardInputStream = null;
        if (standardInput != null) {
            byte[] inputData;
            try {
                inputData = standardInput.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                inputData = standardInput.getBytes();
            }
            
            standardInputStream = new ByteArrayInputStream(inputData);
        }
        
        final ByteArrayOutputStream standardOutputStream = new ByteArrayOutputStream();
        
        try {
            final int exitCode = CommandRunner.runWithInput(command, environment, "", workingDirectory, standardInputStream, standardOutputStream, null);
            if (exitCode != 0) {
                Log.getInstance().debug("'%s' exit code is not 0 (%s)", executable.getAbsolutePath(), exitCode);
                return null;
            }
            
            final byte[] outputData = standardOutputStream.toByteArray();
            if (outputData == null || outputData.length == 0) {
                Log.getInstance().debug("'%s' exited with 0 exit code, but no output", executable.getAbsolutePath());
                return null;
            }
            
            return new String(outputData, encoding);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            Log.getInstance().error(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.getInstance().error(e);
            return null;
        } finally {
            SVNFileUtil.closeFile(standardInputStream);
            SVNFileUtil.closeFile(standardOutputStream);
        }
    }

    /**
     * Starts the process and returns without waiting for it. Standard input is written in UTF-8
     * and closed, and the stdout and stderr pipes are closed at once. IOException is logged, not
     * thrown.
     */
    public static void runAndForget(File executable, List arguments, String standardInput) {
        final List command = buildCommand(executable, arguments);

        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        
        final Process process;
        try {
            process = processBuilder.start();
            if (process == null) {
                return;
            }
            
            if (standardInput != null) {
                writeInput(standardInput, "UTF-8", process);
            }
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            Log.getInstance().error(e);
        }
    }

    /**
     * Writes in chunks of at most 1024 bytes, flushing after each, so 2500 bytes go out as 1024,
     * 1024 and 452. The stream is closed in every case, which gives the child the end of its
     * input.
     */
    private static void writeInput(String eventData, String encoding, Process process) {
        byte[] data;
        try {
            data = eventData.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            data = eventData.getBytes();
        }
        
        final OutputStream outputStream = process.getOutputStream();

        try {
            int offset = 0;
            while (offset < data.length) {
                final int length = Math.min(1024, data.length - offset);
                outputStream.write(data, offset, length);
                outputStream.flush();
                
                offset += 1024;
            }
        } catch (IOException e) {
            Log.getInstance().error(e);
        } finally {
            SVNFileUtil.closeFile(outputStream);
        }
    }
    
    /**
     * On Windows, .bat and .cmd files in any case run through cmd /C with a single command string.
     * Backslashes become forward slashes in the path and in every argument, each argument is
     * quoted, and the whole string is wrapped in one more pair of quotes. For example,
     * C:\h\post.bat with the argument x becomes "C:/h/post.bat "x"". Other files run directly as
     * their absolute path followed by the unchanged arguments.
     */
    private static List buildCommand(File executable, List arguments) {
        final String name = executable.getName().toLowerCase();
        final boolean isBatch = (name.endsWith(".bat") || name.endsWith(".cmd")) && SVNFileUtil.isWindows;
        
        final List command = new ArrayList();
        if (isBatch) {
            command.add("cmd");
            command.add("/C");

            final StringBuilder commandText = new StringBuilder();
            commandText.append("\"");
            commandText.append(executable.getAbsolutePath().replace(File.separatorChar, '/'));
            
            final Iterator argumentIterator = arguments.iterator();
            while (argumentIterator.hasNext()) {
                final String argument = (String) argumentIterator.next();
                commandText.append(" \"");
                commandText.append(argument.replace(File.separatorChar, '/'));
                commandText.append("\"");
            }
            commandText.append("\"");
            
            command.add(commandText.toString());
        } else {
            command.add(executable.getAbsolutePath());
            command.addAll(arguments);
        }
        
        return command;
    }

    /**
     * Runs the class with stderr merged into stdout and copies the output into memory on a
     * separate thread for about three seconds. It then stops the copier and destroys the process
     * whether or not it finished. It returns the bytes collected so far as Base64, so a failed
     * start or an early error still gives an encoded, possibly empty, result. Errors, including
     * interruption of the sleep, are logged.
     */
    public String runJavaCapture(File workingDirectory, List vmArguments, Class runnableClass, List arguments, String classPath) {
        final List command = new ArrayList();
        command.add(getJavaExecutable());
        for (Iterator iterator = vmArguments.iterator(); iterator.hasNext();) {
            final String argument = (String) iterator.next();
            command.add(argument);
        }
        command.add("-cp");
        command.add(classPath);
        command.add(runnableClass.getName());
        for (Iterator iterator = arguments.iterator(); iterator.hasNext();) {
            final String argument = (String) iterator.next();
            command.add(argument);
        }

        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(workingDirectory);
        processBuilder.redirectErrorStream(true);
        
        final ByteArrayOutputStream collector = new ByteArrayOutputStream();
        Process process = null;
        StreamPumper pumper = null;
        
        try {
            process = processBuilder.start();
            if (process == null) {
                return null;
            }
            
            pumper = new StreamPumper(process.getInputStream(), collector);
            new Thread(pumper).start();

            Thread.sleep(3000);
        } catch (Throwable e) {
            Log.getInstance().error(e);
        } finally {
            if (pumper != null) {
                pumper.stop();
            }
            try {
                collector.close();
            } catch (IOException e) {
                Log.getInstance().error(e);
            }

            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable e) {
                    Log.getInstance().error(e);
                }
            }
        }
        
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
        return FileUtil.encodeBase64(collector.toByteArray());
    }

    /**
     * Builds the same java -cp command as runJavaCapture but does not wait for the child. It
     * closes the child's stdout and stderr pipes and returns true once the process has started, or
     * false if starting throws IOException.
     */
    public boolean startJava(File workingDirectory, List vmArguments, Class runnableClass, List arguments, String classPath) {
        final List command = new ArrayList();
        command.add(getJavaExecutable());
        for (Iterator iterator = vmArguments.iterator(); iterator.hasNext();) {
            final String argument = (String) iterator.next();
            command.add(argument);
        }
        command.add("-cp");
        command.add(classPath);
        command.add(runnableClass.getName());
        for (Iterator iterator = arguments.iterator(); iterator.hasNext();) {
            final String argument = (String) iterator.next();
            command.add(argument);
        }

        Log.getInstance().info("command line: " + command);

        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(workingDirectory);
        
        try {
            final Process process = processBuilder.start();
            if (process == null) {
                return false;
            }
            
            process.getInputStream().close();
            process.getErrorStream().close();

            return true;
        } catch (IOException e) {
            Log.getInstance().error(e);
            return false;
        }
    }

    /**
     * A pid of zero or below is rejected before the subclass probe, so probeProcessAlive only sees
     * positive pids; isProcessRunning does the same for probeProcessRunning.
     */
    public final boolean isProcessAlive(int pid) {
        if (pid <= 0) {
            return false;
        }
        
        return probeProcessAlive(pid);
    }
    
    protected abstract boolean probeProcessAlive(int pid);

    public final boolean isProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }
        
        return probeProcessRunning(pid);
    }
    
    protected abstract boolean probeProcessRunning(int pid);
    
    public String getClassPath() {
        return System.getProperty("java.class.path");
    }
    
    public ClassPath getClassPathInfo() {
        return ClassPath.parsePath(getClassPath());
    }
    
    /**
     * A name such as 1234@host gives 1234. A missing '@', an '@' at the start or a non-numeric
     * prefix gives -1.
     */
    public int getPid() {
        // the runtime name has the form "pid@host"
        final String runtimeToken = ManagementFactory.getRuntimeMXBean().getName();
        if (runtimeToken != null && runtimeToken.indexOf('@') > 0) {
            final String pidToken = runtimeToken.substring(0, runtimeToken.indexOf('@'));
            try {
                return Integer.parseInt(pidToken);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    public abstract void setExecutable(boolean isExecutable, File...files);
    public abstract void setWritable(boolean isWritable, File...files);
    
    public abstract void deleteFiles(File...paths);

    /**
     * Joins java.home, bin and the platform's binary name: a java.home of /opt/jdk on Unix gives
     * /opt/jdk/bin/ followed by getJavaBinaryName().
     */
    protected String getJavaExecutable() {
        final StringBuffer javaBinBuffer = new StringBuffer();
        
        javaBinBuffer.append(System.getProperty("java.home"));
        javaBinBuffer.append(File.separatorChar);
        javaBinBuffer.append("bin");
        javaBinBuffer.append(File.separatorChar);
        javaBinBuffer.append(getJavaBinaryName());
        
        return javaBinBuffer.toString();
    }
    
    protected abstract String getJavaBinaryName();
    
}
