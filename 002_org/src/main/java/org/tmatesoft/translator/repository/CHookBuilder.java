package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;

/**
 * Generator of C hooks for pre-commit, pre-receive, and post-receive.
 * Basically, there are several platform-specific executables which can be copied on hooks to be installed.
 *
 * @see HookInstaller
 */
public class CHookBuilder {

	public static final String EXE_SUFFIX = ".exe";
	public static final String JAVA_HOME_ENV = "JAVA_HOME";
	private static final String HOOKS_RESOURCE_ROOT = "/org/tmatesoft/translator/repository/hooks";
	private static final String TEST_HOOK_NAME = "test";

	private static final String[] HOOK_NAMES = new String[] {
			"pre-commit",
			"pre-receive",
			"post-receive",
			TEST_HOOK_NAME // Test-only hook
	};

	/**
	 * Creates CHookBuilder instance only if no repository option or path contains
	 * a non-ASCII character, all the hooks actually exist as resources for the platform
	 * (there can be a lack of some hooks in some platforms) and the test hook
	 * runs successfully.
	 *
	 * @return CHookBuilder instance if C hooks can be installed for the current environment, null otherwise
	 * @param platform OS platform
	 * @param dataDirectory data directory to pass to the test hook
	 * @param repositoryLocation repository location providing the directory for the test hook
	 * @param config repository configuration
	 */
	public static CHookBuilder create(OperatingSystem platform, File dataDirectory, RepositoryLocation repositoryLocation, RepositoryConfig config) {
        CHookBuilder hookBuilder = new CHookBuilder(platform);
        // The non-ASCII check comes first, so no resource lookup or test process runs when it
        // fails.
        if (containsNonAscii(dataDirectory, config)) {
            Log.getInstance().info("Some repository options or paths contain a non-ASCII character, C hooks are disabled");
            return null;
        }
        Log.getInstance().info("Checking C hooks generator operability...");
        if (!hookBuilder.hasAllHooks()) return null;
        Log.getInstance().info("The generator has all necessary hooks.");
        // Running the test hook is the costliest step and starts a process, so it goes last, after
        // the resource check.
        if (!hookBuilder.runTestHook(dataDirectory, config, repositoryLocation)) return null;
        Log.getInstance().info("Test hook works for the current platform.");
        return hookBuilder;
    }

	private final OperatingSystem platform;

	/**
	 * Creates a C hooks generator.
	 */
	public CHookBuilder(OperatingSystem platform) {
		this.platform = platform;
	}

	/**
	 * Checks all hook types are accessible as resources in the translator JAR file.
	 *
	 * @return true if the C hooks are available
	 */
	@SuppressWarnings ("SimplifiableIfStatement")
	private boolean hasAllHooks() {
		for (String hookName : HOOK_NAMES) {
			if (!hasHook(hookName)) return false;
		}
		return true;
	}

	/**
	 * Checks if the hook is available as a resource inside the translator JAR file.
	 * 
	 * @param hookName hook name
	 * @return true if the hook exists
	 */
	public boolean hasHook(final String hookName) {
		for (String name : HOOK_NAMES) {
			if (name.equals(hookName)) {
				// Unknown names return false without a resource lookup. resourcePath ignores the
				// name, so every known name succeeds or fails together.
				return hasResource(hookName, platform);
			}
		}
		return false;
	}

	/**
	 * Tests run of the hook generated specially for test purposes.
	 * The test hook just returns zero or non-zero exit code depending on
	 * the correctness of the test hook evaluation.
	 * 
	 * @param dataDirectory data directory
	 * @return true if the test hook works properly
	 */
	private boolean runTestHook(File dataDirectory, RepositoryConfig config, RepositoryLocation repositoryLocation) {
        File tempDir = null;
        try {
            // The temporary directory is created under the link directory, and the finally block
            // removes it even when writing or running the hook throws.
            tempDir = FileUtil.createTempDir(repositoryLocation.getLinkDir());
            File testHook = new File(tempDir, TEST_HOOK_NAME);
            writeHook(testHook, TEST_HOOK_NAME);
            int exitCode = runHook(testHook, dataDirectory, config);
            Log.getInstance().logFormatted("Test hook return code is %d", exitCode);
            return exitCode == 0;
        } finally {
            if (tempDir != null) {
                SVNFileUtil.deleteAll(tempDir, true);
            }
        }
    }

	/**
	 * Copies the C hook from the translator JAR resources to some file.
	 * 
	 * @param hookFile hook file to copy the resource to
	 * @param hookName name of the hook
	 * @throws TranslatorException in case of any I/O error
	 */
    @SneakyThrows
    public void writeHook(final File hookFile, final String hookName) {
        byte[] contents = readResource(hookName);
        try {
            com.miratra.svngitkit.core.internal.FileUtil.writeBytes(hookFile, contents);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
        // Marked executable after writing so the process launch in runHook can start it.
        SVNFileUtil.setExecutable(hookFile, true);
    }

	/**
	 * Returns true if the file is the same as any of the C hooks provided
	 * by this class. Used to discover if the C hook is installed in the repository.
	 * 
	 * @param file file to check
	 * @param hookName C hook name
	 * @return true if the file contents is the same as the C hook
	 */
    @SneakyThrows
    public boolean matchesHook(final File file, final String hookName) {
        if (hookName == null) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        if (!hasHook(hookName)) {
            return false;
        }
        byte[] contents;
        try {
            contents = com.miratra.svngitkit.core.internal.FileUtil.readBytes(file);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
        // Byte-for-byte comparison against the bundled binary. Every hook name maps to the same
        // resource, so a file matching one known hook matches them all.
        return Arrays.equals(readResource(hookName), contents);
    }

	/**
	 * Reads a C hook as a resource in this JAR file.
	 *
	 * @param hookName hook name
	 * @return C hook contents
	 * @throws TranslatorException if the resource cannot be read or if there is no such resource available
	 */
	public byte[] readResource(final String hookName) throws TranslatorException {
		String resourcePath = resourcePath(hookName, platform);
		InputStream is = getClass().getResourceAsStream(resourcePath);
		if (is == null) {
			throw TranslatorException.of("Unable to generate test C hook: '%s' is not found among resources", resourcePath);
		}
		return FileUtil.readFully(is);
	}

	/**
	 * Runs a C hook stored into a specified file, passing JAVA_HOME as resolved by {@link HookInstaller}.
	 *
	 * @param hookPath hook file
	 * @param dataDirectory data directory to pass to C hook
	 * @return exit code of the hook
	 */
	private int runHook(final File hookPath, File dataDirectory, RepositoryConfig config) {
		try {
			String javaHome = HookInstaller.getJavaHome(config);
			// JAVA_HOME is put into the environment only when it resolves; otherwise an empty map
			// is passed.
			return CommandRunner.runWithEnv(Arrays.asList(hookPath.getAbsolutePath(), dataDirectory.getAbsolutePath()),
					javaHome == null ? Collections.<String, String>emptyMap() : Collections.singletonMap(JAVA_HOME_ENV, javaHome), null, null, null, null);
		} catch (GitKitException2 e) {
			Log.getInstance().logException(e);
			// A launch failure counts as exit code 1, so runTestHook reports failure instead of
			// throwing.
			return 1;
		}
	}
	/**
	 * Returns resource path for a specific hook.
	 * The path is like this: <tt>/org/tmatesoft/translator/repository/hooks/hooks-{platform}/hook.exe</tt>.
	 * The same resource is used for every hook name.
	 *
	 * @param hookName hook name
	 * @param platform OS platform
	 * @return path to a hook resource
	 */
	private static String resourcePath(final String hookName, OperatingSystem platform) {
		return HOOKS_RESOURCE_ROOT + "/hooks-" + platformDir(platform) + "/hook" + exeSuffix(platform);
	}

	/**
	 * Returns name of the directory storing resources for a specific operating system.
	 * 
	 * @param platform a platform of interest
	 * @return platform resource directory (part of the path)
	 */
	private static String platformDir(OperatingSystem platform) {
		switch (platform) {
			case LINUX:
				// A missing os.arch, or one without "64" (e.g. "i386"), selects the 32-bit Linux
				// binary; "amd64" selects the 64-bit one.
				String arch = System.getProperty("os.arch");
				boolean is32b = arch == null || !arch.contains("64");
				return OperatingSystem.LINUX.getValue() + (is32b ? "32" : "64");
			case WINDOWS:
				return OperatingSystem.WINDOWS.getValue();
			case CYGWIN:
				// Cygwin uses the Windows binaries, and isWindows gives it the ".exe" suffix too.
				return OperatingSystem.WINDOWS.getValue();
			default:
				return platform.getValue();
		}
	}


	/**
	 * Returns the platform-specific file name suffix for the hook resource.
	 * Currently, it is ".exe" suffix for Windows and no suffix for other platforms.
	 * 
	 * @param platform OS platform
	 * @return platform-specific suffix
	 */
	public static String exeSuffix(OperatingSystem platform) {
		return isWindows(platform) ? EXE_SUFFIX : "";
	}

    private static boolean isWindows(OperatingSystem platform) {
        return platform == OperatingSystem.WINDOWS || platform == OperatingSystem.CYGWIN;
    }

    /**
	 * Checks if the hook resource exists for the passed hook name and OS.
	 *
	 * @param hookName hook name
	 * @param platform OS platform
	 * @return true if the hook exists
	 */
	private static boolean hasResource(String hookName, OperatingSystem platform) {
		String resourcePath = resourcePath(hookName, platform);
		return CHookBuilder.class.getResource(resourcePath) != null;
	}


    private static boolean containsNonAscii(File dataDirectory, RepositoryConfig config) {
        // Without a config nothing is checked, not even the data directory.
        if (config == null) {
            return false;
        }

        RepoDir repoDir = config.getRepoDir();
        File baseDirectory = repoDir.getBaseDirectory();

        String commandPath = repoDir.getCommandPath();
        List<String> arguments = repoDir.getArguments();

        File errorReportFile = config.getErrorReportFile();
        File logDir = config.getLogDir();

        // The arguments list is iterated directly, so it must not be null. Null entries are
        // skipped.
        for (String argument : arguments) {
            if (containsNonAsciiText(argument)) {
                return true;
            }
        }
        return containsNonAsciiText(dataDirectory.getAbsolutePath(),
                baseDirectory.getPath(), commandPath, errorReportFile.getPath(), logDir.getPath());
    }

    private static boolean containsNonAsciiText(String... strings) {
        if (strings == null || strings.length == 0) {
            return false;
        }
        for (String nullableString : strings) {
            if (nullableString == null) {
                continue;
            }
            String string = nullableString;
            for (int i = 0; i < string.length(); i++) {
                // Any char above 127 counts, including each half of a surrogate pair.
                if (string.charAt(i) > 127) {
                    return true;
                }
            }
        }
        return false;
    }
}
