/*
 * Decides whether the bundled native C hooks can be used on this platform, and writes, compares
 * and checksums them. The factory create rejects configurations whose options or paths contain
 * non-ASCII characters. It then checks that a bundled resource exists for each known hook name.
 * Finally it writes the test hook into a temporary directory and runs it, keeping the generator
 * only on exit status 0. Every resource path is derived from the stored OS type alone, and a
 * failed check yields null rather than an exception, though errors from creating the temporary
 * directory or writing the test hook still propagate.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.TranslatorException;

public class CHookGenerator {
    private static final String HOOKS_PATH = "/org/tmatesoft/translator/repository/hooks";
    private static final String TEST_HOOK_NAME = "test";
    /**
     * The test hook is listed so that hasAllHooks also requires it, and isSupported accepts only
     * these four names.
     */
    private static final String[] HOOK_NAMES = new String[]{"pre-commit", "pre-receive", "post-receive", TEST_HOOK_NAME};
    public static final String EXE_SUFFIX = ".exe";
    public static final String JAVA_HOME_VAR = "JAVA_HOME";

    @NotNull
    private final OsType os;

    /**
     * The order matters: the cheap ASCII check runs first, and the test hook is executed only once
     * every hook resource is known to exist. A null launchConfig skips the ASCII check entirely,
     * including the binary path.
     */
    @Nullable
    public static CHookGenerator create(@NotNull OsType os, @NotNull File binaryPath, @NotNull RepositoryInfo locator, @Nullable SvnGitSettings launchConfig) {
        final CHookGenerator generator = new CHookGenerator(os);
        
        if (hasNonAsciiOptions(binaryPath, launchConfig)) {
            Log2.getInstance().log("Some repository options or paths contain a non-ASCII character, C hooks are disabled");
            return null;
        }
        
        Log2.getInstance().log("Checking C hooks generator operability...");
        if (!generator.hasAllHooks()) {
            return null;
        }
        Log2.getInstance().log("The generator has all necessary hooks.");

        if (!generator.runTestHook(binaryPath, launchConfig, locator)) { 
            return null;
        }
        Log2.getInstance().log("Test hook works for the current platform.");
        return generator;
    }

    public CHookGenerator(@NotNull OsType os) {
        this.os = os;
    }

    /**
     * Because hookResourcePath ignores the hook name, every name resolves to the same resource for
     * this OS, so one missing resource fails them all.
     */
    private boolean hasAllHooks() {
        for (final String hookName : HOOK_NAMES) {
            if (!isSupported(hookName))
                return false;
        }
        return true;
    }

    /**
     * Unknown names are rejected before any resource lookup; for example "post-commit" returns
     * false even when the OS resource exists.
     */
    public boolean isSupported(String hookName) {
        for (final String name : HOOK_NAMES) {
            if (name.equals(hookName)) {
                return hookExists(hookName, os);
            }
        }
        return false;
    }
    
    /**
     * The hook file is named without the .exe suffix even on Windows-like systems. The finally
     * block removes the temporary directory whether the run succeeds, fails or throws.
     */
    private boolean runTestHook(File translatorBinary, SvnGitSettings launchConfig, RepositoryInfo locator) {
        File tempDir = null;
        try {
            tempDir = FileUtil.createTempDir(locator.getTempDirectory());
            final File hook = new File(tempDir, TEST_HOOK_NAME);
            writeHook(hook, TEST_HOOK_NAME);
            // The translator binary's absolute path is passed as the hook's only argument.
            final int statusCode = executeHook(hook, translatorBinary, launchConfig);
            Log2.getInstance().logFormatted("Test hook return code is %d", statusCode);
            return statusCode == 0;
        } finally {
            if (tempDir != null) {
                SVNFileUtil.deleteAll(tempDir, true);
            }
        }
    }

    @SneakyThrows
    public void writeHook(File hook, String hookName) {
        final byte[] bytes = loadHookBytes(hookName);
        try {
            com.miratra.svngitkit.core.internal.FileUtil.writeBytes(hook, bytes);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
        // The executable bit is set after the bytes are written so the file can be launched
        // directly, as runTestHook does.
        SVNFileUtil.setExecutable(hook, true);
    }

    /**
     * Returns true only when the file on disk is byte-for-byte identical to the bundled resource;
     * a null or unknown name, a directory or a missing file gives false without reading anything.
     */
    @SneakyThrows
    public boolean matchesHook(File hook, String hookName) {
        if (hookName == null) 
            return false;
        if (!hook.isFile())
            return false;
        if (!isSupported(hookName))
            return false;

        final byte[] fileBytes;
        try {
            fileBytes = com.miratra.svngitkit.core.internal.FileUtil.readBytes(hook);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
        return Arrays.equals(loadHookBytes(hookName), fileBytes);
    }

    @NotNull
    @SneakyThrows
    public byte[] loadHookBytes(@NotNull String hookName) {
        final String hookPath = hookResourcePath(hookName, os);

        // The leading '/' in hookPath makes the lookup relative to the classpath root rather than
        // to this class's package.
        final InputStream stream = getClass().getResourceAsStream(hookPath);
        if (stream == null) {
            throw TranslatorException.of("Unable to generate test C hook: '%s' is not found among resources", hookPath);
        }
        return FileUtil.readFully(stream);
    }

    private int executeHook(File file, File translatorBinary, SvnGitSettings launchConfig) {
        try {
            final String javaHome = HookInstaller.findJavaHome(launchConfig);
            // JAVA_HOME is added only when a Java home is found; otherwise an empty environment
            // map is passed.
            final Map<String, String> environment = javaHome == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.singletonMap(JAVA_HOME_VAR, javaHome);
            return CommandRunner.runWithEnv(Arrays.asList(
                    file.getAbsolutePath(),
                    translatorBinary.getAbsolutePath()
            ), environment, null, null, null, null);
        } catch (GitKitException2 e) {
            // Launch failures are logged and turned into status 1, so runTestHook reports the
            // platform as unusable instead of throwing.
            Log2.getInstance().logError(e);
            return 1;
        }
    }

    @NotNull
    private static String hookResourcePath(String hookName, OsType os) {
        // Example: LINUX with os.arch "amd64" gives HOOKS_PATH + "/hooks-" + the LINUX name +
        // "64/hook", while WINDOWS or CYGWIN gives the WINDOWS name directory and "/hook.exe". The
        // hook name takes no part in the path.
        return HOOKS_PATH + "/hooks-" + hookDirName(os) + "/hook" + executableSuffix(os);
    }

    @NotNull
    private static String hookDirName(@NotNull OsType os) {
        // Cygwin shares the Windows binaries and directory.
        if (os == OsType.CYGWIN || os == OsType.WINDOWS) {
            return OsType.WINDOWS.getOsName();
        }
        if (os == OsType.LINUX) {
            final String arch = System.getProperty("os.arch");
            // Any arch without "64", or a missing property, selects the 32-bit build; "x86" gives
            // 32, while "amd64" and "aarch64" give 64.
            final boolean i386 = arch == null || !arch.contains("64");
            return OsType.LINUX.getOsName() + (i386 ? "32" : "64");
        }
        return os.getOsName();
    }

    @NotNull
    public static String executableSuffix(@NotNull OsType os) {
        return isWindowsLike(os) ? EXE_SUFFIX : "";
    }

    private static boolean isWindowsLike(@NotNull OsType os) {
        return os == OsType.WINDOWS || os == OsType.CYGWIN;
    }

    private static boolean hookExists(String hookName, OsType os) {
        final String path = hookResourcePath(hookName, os);
        // Existence is tested with getResource, so no stream is opened.
        return CHookGenerator.class.getResource(path) != null;
    }
    
    private static boolean hasNonAsciiOptions(@NotNull File translatorBinary, @Nullable SvnGitSettings launchConfig) {
        if (launchConfig == null) 
            return false;
        
        final DaemonOptions daemon = launchConfig.getDaemon();
        final File dir = daemon.getFile();
        final String authors = daemon.getLocation();
        final List<String> args = daemon.getJvmOptions();
        final File homeDir = launchConfig.getLogsDirectory();
        final File logFile = launchConfig.getErrorReportFile();
        
        // JVM options are checked one by one before the binary path, daemon file, location and the
        // two log paths.
        for (final String arg : args) {
            if (containsNonAscii(arg)) {
                return true;
            }
        }
        return containsNonAscii(
                translatorBinary.getAbsolutePath(),
                dir.getPath(), 
                authors, 
                homeDir.getPath(), 
                logFile.getPath()
        );
    }

    private static boolean containsNonAscii(String... strings) {
        // Null entries are skipped, so a null location never counts as non-ASCII.
        if (strings == null || strings.length == 0) 
            return false;
        
        for (final String string : strings) {
            if (string == null) continue;
            for (int i = 0; i < string.length(); i++) {
                // Any char above 127 lies outside 7-bit ASCII; for example "café" returns true at
                // 'é' (233).
                if (string.charAt(i) > 127) 
                    return true;
            }
        }
        return false;
    }

    /**
     * The MD5 checksum of the bundled C hook, as lower-case hex text in ASCII bytes: the fast hook
     * checksum 006 hook2.HookInstaller writes into the hook script beside the C hook.
     */
    @NotNull
    @SneakyThrows
    public byte[] getChecksum(@NotNull String hookName) {
        // The digest covers the same bytes that writeHook writes, so it matches a freshly written
        // hook.
        final byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(loadHookBytes(hookName));
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask gives 0–255 and %02x pads to two digits, so the 16-byte MD5 becomes 32 hex
            // characters; for example 0x0a gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
