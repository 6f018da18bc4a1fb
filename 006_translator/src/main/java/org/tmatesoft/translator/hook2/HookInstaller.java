/*
 * Generates and installs the script hooks of a Subversion repository (pre-commit, post-commit,
 * start-commit) and of a Git repository (pre-receive, post-receive, update), and removes them
 * again. Each install reads a template resource, replaces its <tag> placeholders with paths, Java
 * settings, umask, message file name and exit code, moves any hook it did not write aside to a
 * "user-" backup, writes the result through a temp file and makes it executable, and may add a
 * compiled "fast-" companion through CHookGenerator. Generated hooks carry a SHA-1 token inserted
 * through <token>, which isHookInstalled searches for to tell them from other hooks. Uninstalling
 * deletes or renames the ".sample"/".tmpl" copy, removes the fast hook and puts a user backup back
 * in place. Instances come from createSvnHook, whose WorkspaceLayout is null so the Git methods
 * cannot be used on it, or from createGitHook.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.repository.HookType;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.FileUtil;
import org.tmatesoft.translator.chook.CHookGenerator;
import org.tmatesoft.translator.chook.WorkspaceLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import com.miratra.svngitkit.core.error.GitKitException2;

public class HookInstaller {

    /**
     * Classpath root of the hook templates; resolveHookResource looks in a platform subdirectory
     * of it first, and writeResourceHook reads sample hooks straight from it.
     */
    public static final String HOOKS_RESOURCE_DIR = "/org/tmatesoft/translator/repository/hooks";
    /**
     * Holds the measure-command scripts that writeBenchmarkScripts copies next to the installed
     * hooks.
     */
    private static final String TEST_RESOURCE_DIR = "/org/tmatesoft/translator/repository/test";

    public static final String SVN_PRE_COMMIT_HOOK = "svn-pre-commit.hook";
    public static final String SVN_POST_COMMIT_HOOK = "svn-post-commit.hook";
    /**
     * Passed as <message.file.name> to every full hook installed here, the Subversion and Git ones
     * alike, not only post-commit.
     */
    public static final String POST_COMMIT_MESSAGE_FILE = "POST_COMMIT_MESSAGE";
    private static final String POST_COMMIT_HOOK_NAME = "post-commit";
    public static final String GIT_PRE_RECEIVE_HOOK = "git-pre-receive.hook";
    public static final String GIT_POST_RECEIVE_HOOK = "git-post-receive.hook";
    private static final String SVN_PRINT_MESSAGE_HOOK = "svn-print-message.hook";
    private static final String GIT_PRINT_MESSAGE_HOOK = "git-print-message.hook";
    public static final String PRE_COMMIT_MESSAGE_FILE = "PRE_COMMIT_MESSAGE";
    public static final String PRE_RECEIVE_MESSAGE_FILE = "PRE_RECEIVE_MESSAGE";
    public static final String START_COMMIT_MESSAGE_FILE = "START_COMMIT_MESSAGE";
    public static final String UPDATE_MESSAGE_FILE = "UPDATE_MESSAGE";

    /**
     * Computed once when the class loads, as the 40-character hex SHA-1 of a fixed phrase; writing
     * it through <token> and finding it again in isHookInstalled is the only way this class
     * recognises hooks it generated.
     */
    private static final String CHECKSUM_TOKEN = computeSha1("PROPERTY OF EXAMPLE VENDOR");
    /**
     * Emitted through <c.hooks.md5sum.label> only when the generator supports the hook being
     * written, so templates without a fast hook get no checksum line.
     */
    private static final String CHECKSUM_LABEL = "FAST HOOK CHECKSUM: ";

    /**
     * Tags are found by the pattern in writeHookFile, which only matches angle brackets around
     * letters, digits and dots; a tag using any other character would be left in the script
     * unexpanded.
     */
    private static final String CLASS_PATH_TAG = "<class.path>";
    private static final String MAIN_CLASS_TAG = "<main.class>";
    private static final String JAVA_HOME_TAG = "<java.home>";
    private static final String JAVA_OPTIONS_TAG = "<java.options>";
    private static final String JAVA_EXE_TAG = "<java.exe>";
    private static final String COMMAND_TAG = "<command>";
    private static final String ENV_PATH_TAG = "<env.path>";
    private static final String TOKEN_TAG = "<token>";
    private static final String VERSION_TAG = "<version>";
    private static final String PROGRAM_TAG = "<program>";
    private static final String UMASK_TAG = "<umask>";
    private static final String USER_HOOKS_PREFIX_TAG = "<user.hooks.prefix>";
    private static final String MESSAGE_FILE_NAME_TAG = "<message.file.name>";
    private static final String EXIT_CODE_TAG = "<exit.code>";
    private static final String C_HOOKS_PREFIX_TAG = "<c.hooks.prefix>";
    private static final String C_HOOKS_EXTENSION_TAG = "<c.hooks.extension>";
    private static final String C_HOOKS_MD5SUM_LABEL_TAG = "<c.hooks.md5sum.label>";
    private static final String C_HOOKS_MD5SUM_TAG = "<c.hooks.md5sum>";
    private static final String DEBUG_COMMENT_TAG = "<debug.comment>";

    /**
     * Prefix of the compiled companion hook, e.g. "fast-pre-commit" plus the platform executable
     * suffix, and the value of <c.hooks.prefix>, so the script and getCHookFile name the same
     * file.
     */
    private static final String FAST_PREFIX = "fast";

    /**
     * Null for installers made by createSvnHook; every Git method reaches it through getConfig
     * without a null check.
     */
    private final WorkspaceLayout config;
    private final OsType platform;
    private final File baseDir;
    /**
     * Decides whether companion files use ".sample" (Git) or ".tmpl" (Subversion), and whether
     * removeHook deletes the user copy or renames it back.
     */
    private final HookType hookType;
    @Nullable
    private final SvnGitSettings settings;

    /**
     * Filled lazily by getRepositoryInfo the first time a CHookGenerator is created.
     */
    private RepositoryInfo repositoryInfo;

    @NotNull
    public static HookInstaller createGitHook(@NotNull File baseDir, @NotNull WorkspaceLayout config, @NotNull OsType platform, @Nullable SvnGitSettings settings, @Nullable LocationOptions locationOptions) {
        // Git hooks on Windows are generated as CYGWIN ones, so they get '/' separators, ':' path
        // lists, "$SCRIPT_DIR", "# " comments and drive letters rewritten as "/C", while java.exe
        // is still used.
        if (platform == OsType.WINDOWS) {
            platform = OsType.CYGWIN;
        }
        return new HookInstaller(baseDir, config, platform, HookType.GIT_HOOK, settings, locationOptions);
    }

    @NotNull
    public static HookInstaller createSvnHook(@NotNull File baseDir, @NotNull OsType platform, @Nullable SvnGitSettings settings) {
        return new HookInstaller(baseDir, null, platform, HookType.SVN_HOOK, settings, null);
    }

    private HookInstaller(@NotNull File baseDir, @Nullable WorkspaceLayout config, @NotNull OsType platform, @NotNull HookType hookType, @Nullable SvnGitSettings settings, @Nullable LocationOptions locationOptions) {
        this.baseDir = baseDir;
        this.config = config;
        this.platform = platform;
        this.hookType = hookType;
        this.settings = settings;
    }

    /**
     * Opens the layout afresh on every call; nothing is cached, so each hook path is recomputed
     * from baseDir.
     */
    @NotNull
    private RepositoryLayout getHookLayout() {
        return RepositoryLayout.open(baseDir);
    }

    @NotNull
    private WorkspaceLayout getConfig() {
        return config;
    }

    /**
     * Locates the repository from baseDir on the first call and reuses the result for later
     * installs.
     */
    private RepositoryInfo getRepositoryInfo() {
        if (repositoryInfo == null) {
            repositoryInfo = RepositoryLocator.locateRepository(baseDir);
        }
        return repositoryInfo;
    }

    @NotNull
    private OsType getPlatform() {
        return platform;
    }

    // BEGIN: SVN hooks stuff

    public void installSvnHooks(@NotNull ClassPath hookEnvironment, List<String> classPathElements, boolean useSharedRepository, boolean debugMode) {
        // One generator serves both hooks, so each gets a fast companion if the generator supports
        // its name.
        CHookGenerator hookChecksums = CHookGenerator.create(platform, baseDir, getRepositoryInfo(), getSettings());
        RepositoryLayout hookLayout = getHookLayout();
        // The full pre-commit hook uses the post-commit message file name and exit code 0, the
        // same arguments as post-commit.
        installHook(hookChecksums,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK),
                hookLayout.getPreCommitHook(getPlatform()),
                "pre-commit",
                hookEnvironment,
                classPathElements,
                getUmask(useSharedRepository),
                POST_COMMIT_MESSAGE_FILE,
                0,
                debugMode);
        installHook(hookChecksums,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK),
                hookLayout.getPostCommitHook(getPlatform()),
                POST_COMMIT_HOOK_NAME,
                hookEnvironment,
                classPathElements,
                getUmask(useSharedRepository),
                POST_COMMIT_MESSAGE_FILE,
                0,
                debugMode);
    }

    @Nullable
    private SvnGitSettings getSettings() {
        return settings;
    }

    /**
     * Writes the text into hooks/PRE_COMMIT_MESSAGE and replaces pre-commit with the print-message
     * template; fail=true becomes exit code 0 and fail=false becomes 1.
     */
    public void installPreCommitMessage(String message, boolean fail, boolean debugMode) {
        writeMessageFile(getPreCommitMessageFile(), message, fail, debugMode, false);
        printPreCommitMessage(PRE_COMMIT_MESSAGE_FILE, fail ? 0 : 1);
    }

    private File getPreCommitMessageFile() {
        RepositoryLayout hookLayout = getHookLayout();
        return new File(hookLayout.getHooksDir(), PRE_COMMIT_MESSAGE_FILE);
    }

    public void printPreCommitMessage(String messageFile, int exitCode) {
        final RepositoryLayout hookLayout = getHookLayout();
        // Passing no generator means no fast hook is written, and writeHookFile still deletes any
        // existing fast-pre-commit, so only the print-message script stays active.
        installHook(null,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRINT_MESSAGE_HOOK),
                hookLayout.getPreCommitHook(getPlatform()),
                "pre-commit",
                ClassPath.create(""),
                Collections.<String>emptyList(),
                "",
                messageFile,
                exitCode,
                false);
    }

    public void installStartCommitMessage(String message, boolean fail, boolean debugMode) {
        writeMessageFile(getStartCommitMessageFile(), message, fail, debugMode, false);
        printStartCommitMessage(START_COMMIT_MESSAGE_FILE, fail ? 0 : 1);
    }

    private File getStartCommitMessageFile() {
        RepositoryLayout hookLayout = getHookLayout();
        return new File(hookLayout.getHooksDir(), START_COMMIT_MESSAGE_FILE);
    }

    public void printStartCommitMessage(String messageFile, int exitCode) {
        RepositoryLayout layout = getHookLayout();
        File target = layout.getStartCommitHook(getPlatform());
        // The empty command makes <command> expand to nothing; the start-commit hook file comes
        // from the layout for the current platform.
        installHook(null,
                resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRINT_MESSAGE_HOOK),
                target,
                "",
                ClassPath.create(""),
                Collections.<String>emptyList(),
                "",
                messageFile,
                exitCode,
                false);
    }

    /**
     * Each entry has the form "<hook type> <command>", e.g. "post-commit sync --all"; the command
     * text becomes the hook's <command>, and all installed files are then listed in the benchmark
     * scripts.
     */
    public void installSvnHookCommands(@NotNull ClassPath hookEnvironment, List<String> classPathElements, List<String> hookCommands, boolean useSharedRepository, boolean debugMode) throws TranslatorException {
        final RepositoryLayout hooksRoot = getHookLayout();
        final List<File> installedHooks = new ArrayList<File>();
        String hookType;
        String hookCommand;
        File hookFile;
        String token2;
        for (String token : hookCommands) {
            token2 = token.trim();

            // After trimming, an entry with no space has no command part (index -1) and is skipped
            // silently rather than reported.
            if (token2.indexOf(' ') <= 0) {
                continue;
            }

            // Splits at the first space: "post-commit sync --all" gives type "post-commit" and
            // command "sync --all".
            hookType = token2.substring(0, token2.indexOf(' '));
            hookCommand = token2.substring(token2.indexOf(' ') + 1);
            // The hook file uses the type as typed, while the template choice below compares it
            // ignoring case.
            hookFile = hooksRoot.getHookFile(hookType, getPlatform());
            installedHooks.add(hookFile);

            String hook;
            if ("pre-commit".equalsIgnoreCase(hookType)) {
                hook = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK);
            } else if (POST_COMMIT_HOOK_NAME.equalsIgnoreCase(hookType)) {
                hook = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK);
            } else {
                // Entries earlier in the list stay installed when this is thrown, and no benchmark
                // scripts are written.
                throw TranslatorException.create("Unknown hook type '%s'", hookType);
            }
            installHook(null, hook, hookFile, hookCommand, hookEnvironment, classPathElements, getUmask(useSharedRepository), POST_COMMIT_MESSAGE_FILE, 0, debugMode);
        }

        writeBenchmarkScripts(installedHooks);
    }

    /**
     * Writes two executable scripts into the hooks directory: "benchmark-command", copied from the
     * measure-command resource, and "benchmark", which runs it once for every installed hook,
     * passing on its first argument.
     */
    private void writeBenchmarkScripts(List<File> installedHooks) {
        if (installedHooks.isEmpty()) {
            return;
        }
        final StringBuffer benchmarkCommand = new StringBuffer();
        final StringBuffer benchmark = new StringBuffer();
        final String newLine = System.getProperty("line.separator");

        final File benchmarkCommandScript = getHookLayout().getHookFile("benchmark-command", getPlatform());
        // The batch form emits one line per hook, e.g. "call benchmark-command %1 pre-commit.bat".
        if (getPlatform() == OsType.WINDOWS) {
            readResourceInto(TEST_RESOURCE_DIR + "/measure-command.cmd", benchmarkCommand);

            benchmark.append("@echo off");
            benchmark.append(newLine);
            for (File hook : installedHooks) {
                benchmark.append("call benchmark-command %1 ");
                benchmark.append(hook.getName());
                benchmark.append(newLine);
            }
        } else {
            // The shell form emits, per hook, "time -v ./benchmark-command $1 ./post-commit"
            // followed by a blank "echo" line to separate the timings.
            readResourceInto(TEST_RESOURCE_DIR + "/measure-command.sh", benchmarkCommand);

            benchmark.append("#!/bin/sh");
            benchmark.append(newLine);
            for (File hook : installedHooks) {
                benchmark.append("time -v ");
                benchmark.append("./");
                benchmark.append(benchmarkCommandScript.getName());
                benchmark.append(" $1 ");
                benchmark.append("./");
                benchmark.append(hook.getName());
                benchmark.append(newLine);
                benchmark.append("echo");
                benchmark.append(newLine);
            }
        }

        File benchmarkFile = getHookLayout().getHookFile("benchmark", getPlatform());
        try {
            // Both files are fully written before either is marked executable; a write failure
            // aborts without touching permissions.
            SVNFileUtil.writeToFile(benchmarkFile, benchmark.toString(), null);
            SVNFileUtil.writeToFile(benchmarkCommandScript, benchmarkCommand.toString(), null);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
        SVNFileUtil.setExecutable(benchmarkFile, true);
        SVNFileUtil.setExecutable(benchmarkCommandScript, true);
    }

    /**
     * For each hook the order is: drop the user ".tmpl" copy, delete the fast companion, then
     * restore a user backup or delete the generated script.
     */
    public void uninstallSvnHooks() {
        // A plain generator is built here only so that deleteCHook, which does nothing when given
        // null, really deletes the fast files.
        final CHookGenerator hookChecksums = new CHookGenerator(getPlatform());
        RepositoryLayout hookLayout = getHookLayout();
        File preCommitHook = hookLayout.getPreCommitHook(getPlatform());
        File postCommitHook = hookLayout.getPostCommitHook(getPlatform());
        Logger2.getInstance().logFormatted("Uninstall SVN hooks: %s and %s", preCommitHook, postCommitHook);
        removeHook(preCommitHook);
        removeHook(postCommitHook);
        deleteCHook(hookChecksums, preCommitHook);
        deleteCHook(hookChecksums, postCommitHook);
        // restoreHook acts only while the file still carries the token, so a hook that was already
        // replaced by another tool is left untouched.
        restoreHook(preCommitHook);
        restoreHook(postCommitHook);
    }

    // END: SVN hooks stuff

    // BEGIN: Git hooks stuff

    public void uninstallGitHooks() {
        final CHookGenerator hookChecksums = new CHookGenerator(getPlatform());
        File preReceiveHook = getConfig().getPreReceiveHook();
        File postReceiveHook = getConfig().getPostReceiveHook();
        Logger2.getInstance().logFormatted("Uninstall Git hooks: %s and %s", preReceiveHook, postReceiveHook);
        if (preReceiveHook != null) {
            removeHook(preReceiveHook);
            deleteCHook(hookChecksums, preReceiveHook);
            restoreHook(preReceiveHook);
        }
        if (postReceiveHook != null) {
            removeHook(postReceiveHook);
            deleteCHook(hookChecksums, postReceiveHook);
            restoreHook(postReceiveHook);
        }
    }

    /**
     * Only pre-receive is handled; its fast companion is deleted by name, without a generator, and
     * the PRE_RECEIVE_MESSAGE file written by installPreReceiveMessage is removed as well.
     */
    public void uninstallInitialGitHook() {
        File preReceiveHook = getConfig().getPreReceiveHook();
        Logger2.getInstance().logFormatted("Uninstall initial translation Git hook: %s", preReceiveHook);
        if (preReceiveHook != null) {
            removeHook(preReceiveHook);
            deleteIfExists(getCHookFile(preReceiveHook), preReceiveHook);
            restoreHook(preReceiveHook);
        }

        try {
            File preReceiveMessageFile = getPreReceiveMessageFile();
            if (preReceiveMessageFile != null) {
                FileUtil.deleteFile(preReceiveMessageFile);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Undoes installUpdateMessage: the update hook is restored or deleted and the UPDATE_MESSAGE
     * file removed; no fast companion is involved.
     */
    public void uninstallBlockingGitHook() {
        File blockingHook = getConfig().getUpdateHook();
        Logger2.getInstance().logFormatted("Uninstall blocking Git hook: %s", blockingHook);
        if (blockingHook != null) {
            removeHook(blockingHook);
            restoreHook(blockingHook);
        }

        try {
            File updateMessageFile = getUpdateMessageFile();
            if (updateMessageFile != null) {
                FileUtil.deleteFile(updateMessageFile);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * A null generator means no fast hook was generated, so nothing is deleted; a failed delete is
     * only logged and uninstall goes on.
     */
    private void deleteCHook(CHookGenerator hookChecksums, File preCommitHook) {
        if (hookChecksums == null) {
            return;
        }
        File cHook = getCHookFile(preCommitHook);
        try {
            SVNFileUtil.deleteFile(cHook);
        } catch (SVNException e) {
            Logger2.getInstance().logFormatted("Unable to delete C hook '%s'", cHook.getAbsolutePath());
        }
    }

    /**
     * Uses the "user-" copy kept beside the hook, e.g. hooks/user-pre-receive.sample for Git or
     * hooks/user-pre-commit.tmpl for Subversion; when it is absent there is nothing to do.
     */
    private void removeHook(@NotNull File hookFile) {
        final File existingFile = getActiveHookFile(hookFile);
        if (!existingFile.isFile()) {
            return;
        }

        // Git hooks lose the user copy outright, while for Subversion it is renamed to the plain
        // sample name, e.g. user-pre-commit.tmpl becomes pre-commit.tmpl.
        if (hookType == HookType.GIT_HOOK) {
            try {
                SVNFileUtil.deleteFile(existingFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            File suffixedFile = getSuffixedHookFile(hookFile);
            try {
                SVNFileUtil.rename(existingFile, suffixedFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    /**
     * Puts the fixed "user" prefix before the name in the same directory, e.g.
     * hooks/pre-commit.bat gives hooks/user-pre-commit.bat.
     */
    @NotNull
    public static File getBackupFile(@NotNull File source) {
        String baseName = String.format("%s-%s", getUserPrefix(), source.getName());
        return new File(source.getParentFile(), baseName);
    }

    /**
     * On Windows each of the .exe, .cmd and .bat names is checked for a backup; the first backup
     * that exists and lacks the token replaces the generated hook, otherwise the generated hook is
     * just deleted.
     */
    private void restoreHook(@NotNull File hookFile) {
        if (!isHookInstalled(hookFile)) {
            return;
        }

        for (File windowsVariant : getWindowsVariants(hookFile)) {
            File backupFile = getBackupFile(windowsVariant);
            if (backupFile.isFile() && !isHookInstalled(backupFile)) {
                try {
                    // The generated file itself is deleted, then the backup is renamed to the
                    // variant it was taken from; a failed rename is only logged, which can leave
                    // no hook at all.
                    SVNFileUtil.deleteFile(hookFile);
                } catch (SVNException e) {
                    Logger2.getInstance().logException(e);
                    throw TranslatorException.wrap(e);
                }
                try {
                    SVNFileUtil.rename(backupFile, windowsVariant);
                } catch (SVNException e) {
                    Logger2.getInstance().logException(e);
                }
                return;
            }
        }

        try {
            SVNFileUtil.deleteFile(hookFile);
        } catch (SVNException e) {
            Logger2.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Subversion hooks take the repository's hooks directory as the root for relative classpath
     * entries.
     */
    private void installHook(@Nullable CHookGenerator hookChecksums, @NotNull String hookResource, @NotNull File hookFile, @Nullable String command, @NotNull ClassPath environment, @NotNull List<String> classPathElements, @NotNull String umask, String messageFile, int exitCode, boolean debugMode) {
        writeHookFile(hookChecksums, hookFile, hookResource, command, getHookLayout().getHooksDir(), environment, classPathElements, umask, messageFile, exitCode, debugMode);
    }

    /**
     * Like installSvnHooks but for pre- and post-receive, each installed only when the layout
     * defines its path.
     */
    public void installGitHooks(@NotNull ClassPath hookEnvironment, List<String> classPathElements, boolean useSharedRepository, boolean debugMode) {
        CHookGenerator hookChecksums = CHookGenerator.create(platform, baseDir, getRepositoryInfo(), getSettings());
        File preReceiveHook = getConfig().getPreReceiveHook();
        if (preReceiveHook != null) {
            String hook = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRE_RECEIVE_HOOK);
            installGitHook(hookChecksums,
                    hook,
                    preReceiveHook,
                    "pre-receive",
                    hookEnvironment,
                    classPathElements,
                    getUmask(useSharedRepository),
                    POST_COMMIT_MESSAGE_FILE,
                    0,
                    debugMode);
        }
        File postReceiveHook = getConfig().getPostReceiveHook();
        if (postReceiveHook != null) {
            String hook = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_POST_RECEIVE_HOOK);
            installGitHook(hookChecksums,
                    hook,
                    postReceiveHook,
                    "post-receive",
                    hookEnvironment,
                    classPathElements,
                    getUmask(useSharedRepository),
                    POST_COMMIT_MESSAGE_FILE,
                    0,
                    debugMode);
        }
    }

    /**
     * Same as installPreCommitMessage for Git; debug mode is not passed on, so the printed hook
     * always gets debugMode=false.
     */
    public void installPreReceiveMessage(String message, boolean fail, boolean debugMode) {
        writeMessageFile(getPreReceiveMessageFile(), message, fail, debugMode, true);
        printPreReceiveMessage(PRE_RECEIVE_MESSAGE_FILE, fail ? 0 : 1, false);
    }

    @Nullable
    private File getPreReceiveMessageFile() {
        File hooksDir = getConfig().getHooksDir();
        if (hooksDir == null) {
            return null;
        }
        return new File(hooksDir, PRE_RECEIVE_MESSAGE_FILE);
    }

    /**
     * Creates missing parent directories first; the message is stored with the platform default
     * encoding of String.getBytes().
     */
    private void writeMessageFile(File messageFile, String message, boolean fail, boolean debugMode, boolean printCommandsExecution) {
        try {
            if (!messageFile.getParentFile().exists()) {
                FileUtil.mkdirs(messageFile.getParentFile());
            }
            FileUtil.writeBytes(messageFile, message.getBytes());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Installs the print-message template as pre-receive without a generator, so any fast
     * pre-receive companion is deleted and none is written.
     */
    public void printPreReceiveMessage(String messageFile, int exitCode, boolean debugMode) {
        File preReceiveHook = getConfig().getPreReceiveHook();
        if (preReceiveHook == null) {
            return;
        }
        String hook = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRINT_MESSAGE_HOOK);
        installGitHook(null,
                hook,
                preReceiveHook,
                "pre-receive",
                ClassPath.create(""),
                Collections.<String>emptyList(),
                "",
                messageFile,
                exitCode,
                debugMode);
    }

    public void installUpdateMessage(String message, boolean fail, boolean debugMode) {
        writeMessageFile(getUpdateMessageFile(), message, fail, debugMode, true);
        printUpdateMessage(UPDATE_MESSAGE_FILE, fail ? 0 : 1, false);
    }

    @Nullable
    private File getUpdateMessageFile() {
        File hooksDir = getConfig().getHooksDir();
        if (hooksDir == null) {
            return null;
        }
        return new File(hooksDir, UPDATE_MESSAGE_FILE);
    }

    /**
     * The update hook gets an empty <command>; like pre-receive, nothing happens when the layout
     * defines no update hook.
     */
    public void printUpdateMessage(String messageFile, int exitCode, boolean debugMode) {
        File updateHook = getConfig().getUpdateHook();
        if (updateHook == null) {
            return;
        }
        String hook = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRINT_MESSAGE_HOOK);
        installGitHook(null,
                hook,
                updateHook,
                "",
                ClassPath.create(""),
                Collections.<String>emptyList(),
                "",
                messageFile,
                exitCode,
                debugMode);
    }

    /**
     * Both files must exist and carry the token; a single generated hook counts as not installed.
     */
    public boolean areGitHooksInstalled() {
        return isHookInstalled(getConfig().getPreReceiveHook())
                && isHookInstalled(getConfig().getPostReceiveHook());
    }

    public boolean areSvnHooksInstalled() {
        return isHookInstalled(getHookLayout().getPreCommitHook(getPlatform()))
                && isHookInstalled(getHookLayout().getPostCommitHook(getPlatform()));
    }

    /**
     * Git hooks take the layout's hooks directory as the root for relative classpath entries.
     */
    private void installGitHook(@Nullable CHookGenerator hookChecksums, @NotNull String hookResource, @NotNull File hookFile, @NotNull String baseName, @NotNull ClassPath environment, @NotNull List<String> classPathElements, @NotNull String umask, String messageFile, int exitCode, boolean debugMode) {
        writeHookFile(hookChecksums, hookFile, hookResource, baseName, Log.notNull(getConfig().getHooksDir()), environment, classPathElements, umask, messageFile, exitCode, debugMode);
    }

    @NotNull
    private String resolveHookResource(@NotNull String path, @NotNull String name) {
        final String platformDir = getPlatform().getDirectoryName();
        final String platformResource = String.format("%s/%s/%s", path, platformDir, name);
        if (getClass().getResource(platformResource) != null) {
            return platformResource;
        }
        return String.format("%s/%s", path, name);
    }

    /**
     * Builds the whole script in memory before touching the disk, so a missing template or bad tag
     * fails before any existing hook is moved or deleted.
     */
    private void writeHookFile(@Nullable CHookGenerator hookChecksums, @NotNull File hookFile, @NotNull String templateFile, @Nullable String baseName, @NotNull File hooksRoot, @NotNull ClassPath environment, @NotNull List<String> classPathElements, @NotNull String umask, String messageFileName, int exitCode, boolean debugMode) {
        Matcher matcher;
        String tag;
        StringBuffer tagMask;
        StringBuffer result = new StringBuffer();
        StringBuffer resource = new StringBuffer();
        readResourceInto(templateFile, resource);

        // Every angle-bracket token is handed to expandTag, which writes unknown ones back
        // unchanged, so other text such as shell redirections survives.
        matcher = Pattern.compile("<[\\.a-zA-Z0-9]+>").matcher(resource);
        // Computed once per hook, since only <class.path> uses it while it may appear several
        // times.
        final String hookPath = expandHookPaths(environment, hooksRoot);
        final String hookName = getHookBaseName(hookFile);
        while (matcher.find()) {
            tag = matcher.group();
            tagMask = new StringBuffer();
            expandTag(tag, tagMask, baseName, hookPath, classPathElements, umask, messageFileName, exitCode, hookChecksums, hookName, debugMode);
            // appendReplacement reads '$' and '\' as group references and escapes, so expanded
            // values such as "$SCRIPT_DIR" must be escaped first or the call would fail.
            matcher.appendReplacement(result, escapeReplacement(tagMask.toString()));
        }
        matcher.appendTail(result);

        final File cHookFile = getCHookFile(hookFile);
        // Decided before the files are touched, though the fast hook is written only after the
        // script is in place.
        final boolean replaceCHook = hookChecksums != null && hookChecksums.isSupported(hookName);

        // The old fast hook is removed even when none will be written, so print-message installs
        // never leave a stale compiled hook running.
        deleteIfExists(cHookFile, hookFile);

        // Makes sure a user ".sample"/".tmpl" copy exists before installUserHooks backs up and
        // deletes the current hook.
        restoreOrInstallHook(hookFile);

        installUserHooks(hookFile);

        // Written only after every variant was backed up and deleted, so on Windows exactly this
        // one generated file remains.
        writeHookContent(hookFile, result);

        makeExecutable(hookFile);

        if (replaceCHook) {
            hookChecksums.writeHook(cHookFile, hookName);
        }
    }

    /**
     * Cuts at the first dot, e.g. "pre-commit.bat" gives "pre-commit", the name expected by
     * CHookGenerator and getCHookFile.
     */
    private String getHookBaseName(File hookFile) {
        final String fileName = hookFile.getName();
        final int dotIndex = fileName.indexOf('.');
        if (dotIndex < 0) {
            return fileName;
        }
        return fileName.substring(0, dotIndex);
    }

    /**
     * Cuts only the last extension, e.g. hooks/post-commit.cmd gives hooks/fast-post-commit
     * followed by the platform executable suffix.
     */
    public File getCHookFile(File hookFile) {
        final File parentDir = hookFile.getParentFile();
        final String baseName = getFileBaseName(hookFile);
        final String extension = CHookGenerator.executableSuffix(getPlatform());
        final String cHookName = String.format("%s-%s%s", FAST_PREFIX, baseName, extension);
        return new File(parentDir, cHookName);
    }

    private String getFileBaseName(File hookFile) {
        final String hookName = hookFile.getName();
        final int dotIndex = hookName.lastIndexOf('.');
        // A name that starts with its only dot, such as ".hook", is kept whole rather than
        // becoming empty.
        if (dotIndex <= 0) {
            return hookName;
        }
        return hookName.substring(0, dotIndex);
    }

    /**
     * Relative entries are anchored to the script's own directory; e.g. on Linux "lib/a.jar"
     * becomes "$SCRIPT_DIR/lib/a.jar", while "/opt/b.jar" stays, each is quoted, and they are
     * joined with ':' (';' on Windows).
     */
    @NotNull
    private String expandHookPaths(@NotNull ClassPath environment, @NotNull File hookRoot) {
        final Collection<String> environmentPaths = environment.getClassPath(baseDir, hookRoot);
        final StringBuilder result = new StringBuilder();
        for (String token : environmentPaths) {
            String executablePath = token.replace('/', getFileSeparatorChar());
            if (!isAbsolutePath(normalizePath(executablePath))) {
                executablePath = getScriptDirVariable() + getFileSeparatorChar() + executablePath;
            }
            executablePath = CommandLineParser.quoteArgument(normalizePath(executablePath), true);
            if (result.length() > 0) {
                result.append(getPathSeparator());
            }
            result.append(executablePath);
        }

        return result.toString();
    }

    /**
     * On Windows the test is java.io.File.isAbsolute of the running JVM, so drive paths like
     * "C:\x" count; on other platforms only a leading '/' does.
     */
    private boolean isAbsolutePath(@NotNull String path) {
        if (getPlatform() == OsType.WINDOWS) {
            return new File(path).isAbsolute();
        }
        return path.startsWith("/");
    }

    @NotNull
    private static String getTemplateSuffix(boolean unix) {
        if (unix) {
            return "sample";
        }
        return "tmpl";
    }

    @NotNull
    public static File getSampleFile(@NotNull File hookFile, boolean unix, OsType platform) {
        final File stripped = stripScriptExtension(hookFile, unix, platform);
        final String sampleName = stripped.getAbsolutePath() + "." + getTemplateSuffix(unix);
        return new File(sampleName);
    }

    private static File stripScriptExtension(File hookFile, boolean unix, OsType platform) {
        if (unix || platform != OsType.WINDOWS) {
            return hookFile;
        }

        final String filePath = hookFile.getAbsolutePath();
        // All three extensions are four characters long, so cutting the length of ".bat" removes
        // any of them.
        if (filePath.endsWith(".bat") || filePath.endsWith(".cmd") || filePath.endsWith(".exe")) {
            return new File(filePath.substring(0, filePath.length() - ".bat".length()));
        }
        return hookFile;
    }

    @NotNull
    private static File getInstalledHookFile(@NotNull File baseName, boolean unix, OsType platform) {
        return getSampleFile(getBackupFile(baseName), unix, platform);
    }

    @NotNull
    private File getActiveHookFile(@NotNull File baseName) {
        return getInstalledHookFile(baseName, hookType == HookType.GIT_HOOK, platform);
    }

    @NotNull
    private File getSuffixedHookFile(@NotNull File baseName) {
        return getSampleFile(baseName, hookType == HookType.GIT_HOOK, platform);
    }

    /**
     * Ensures hooks/user-<name>.<suffix> exists, by moving the plain sample there or writing the
     * bundled sample resource of the same name, unless a hook exists with no sample or the user
     * copy is already present.
     */
    private void restoreOrInstallHook(@NotNull File hookFile) {
        final File sampleFile = getSuffixedHookFile(hookFile);
        boolean sampleExists = sampleFile.isFile();

        // An existing hook without a sample is left alone.
        if (hookFile.isFile() && !sampleExists) {
            return;
        }

        final File activeFile = getActiveHookFile(hookFile);
        File resultFile = activeFile;

        // An existing user copy is kept, so reinstalling never overwrites it with the sample.
        if (resultFile.exists()) {
            return;
        }

        if (sampleExists) {
            final File sampleTarget = activeFile;
            try {
                SVNFileUtil.rename(sampleFile, sampleTarget);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            final String sampleName = sampleFile.getName();
            // The resource name is the sample's file name, e.g. "pre-commit.tmpl", looked up
            // directly under HOOKS_RESOURCE_DIR; it must exist or the install fails.
            writeResourceHook(resultFile, sampleName);
        }
    }

    private void writeResourceHook(@NotNull File hookFile, @NotNull String sampleName) {
        final String hooksResource = HOOKS_RESOURCE_DIR + '/' + sampleName;
        final StringBuffer hookContent = new StringBuffer();
        readResourceInto(hooksResource, hookContent);
        writeHookContent(hookFile, hookContent);
    }

    /**
     * Deletion failures are logged and ignored, so a locked old fast hook does not stop the
     * install.
     */
    private void deleteIfExists(@NotNull File hookFile, File baseName) {
        if (!hookFile.exists()) {
            return;
        }
        try {
            SVNFileUtil.deleteFile(hookFile);
        } catch (SVNException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /**
     * Before a generated hook is written, a hook from elsewhere is preserved as user-<name>;
     * generated hooks, which carry the token, are replaced without a backup.
     */
    private void installUserHooks(@NotNull File hookFile) {
        for (File windowsVariant : getWindowsVariants(hookFile)) {
            if (windowsVariant.isFile() && !isHookInstalled(windowsVariant)) {
                try {
                    final File backupFile = getBackupFile(windowsVariant);
                    // Refuses instead of overwriting an earlier backup, because restoreHook would
                    // later put only one back.
                    if (backupFile.exists()) {
                        throw FormattedException.create("Unable to install user hook: file '%s' already exists.\nDelete or backup this file and retry.", backupFile.getPath().replace('/', File.separatorChar));
                    }
                    SVNFileUtil.copy(windowsVariant, backupFile, false, false);
                } catch (SVNException e) {
                    Logger2.getInstance().logException(e);
                    throw TranslatorException.wrap(e);
                }
            }
            // Every variant is deleted once any foreign hook in it has been backed up, so that
            // only the generated hook remains active.
            try {
                SVNFileUtil.deleteFile(windowsVariant);
            } catch (SVNException e) {
                Logger2.getInstance().logException(e);
            }
        }
    }

    /**
     * Checks if the installed hook contains proprietary signature. This signature is used to distinguish
     * SubGit hooks from hooks installed by third-party software.
     */
    public boolean isHookInstalled(@Nullable File hookFile) {
        if (hookFile == null) {
            return false;
        }
        // Reads the whole file into memory; a null file, a read failure or an undecodable charset
        // all report false rather than throwing.
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            is = SVNFileUtil.openFileForReading(hookFile);
            byte[] buffer = new byte[2048];
            int length;
            while ((length = is.read(buffer)) >= 0) {
                os.write(buffer, 0, length);
            }
        } catch (SVNException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            SVNFileUtil.closeFile(is);
        }
        byte[] content = os.toByteArray();
        try {
            return new String(content, "UTF-8").contains(CHECKSUM_TOKEN);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Turns the generator's checksum bytes into text as UTF-8 for the <c.hooks.md5sum> value.
     */
    private String readString(byte[] buffer) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(buffer);
            return new String(buffer, java.nio.charset.StandardCharsets.UTF_8);
        } catch (GitKitException2 e) {
            // Not expected to happen.
            throw new IllegalStateException();
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    @NotNull
    private File[] getWindowsVariants(@NotNull File unixFile) {
        if (getPlatform() != OsType.WINDOWS) {
            return new File[]{unixFile};
        }
        final File baseDir = unixFile.getParentFile();
        String baseName = unixFile.getName();
        if (baseName.lastIndexOf('.') > 0) {
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        }
        return new File[]{new File(baseDir, baseName + ".exe"),
                new File(baseDir, baseName + ".cmd"),
                new File(baseDir, baseName + ".bat")};
    }

    @NotNull
    private String escapeReplacement(@NotNull String pathWithVariables) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pathWithVariables.length(); i++) {
            char ch = pathWithVariables.charAt(i);
            if (ch == '$' || ch == '\\') {
                result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Loads a classpath resource as UTF-8 and appends it in 1024-character chunks; a missing
     * resource throws instead of yielding an empty script.
     */
    private void readResourceInto(@NotNull String hookResource, @NotNull Appendable appendList) {
        // Initialize stream reader.
        Reader reader = null;
        final CharBuffer buffer = CharBuffer.allocate(1024);
        try {
            final InputStream hookResourceStream = getClass().getResourceAsStream(hookResource);
            if (hookResourceStream == null) {
                throw TranslatorException.create("Unable to generate hook: cannot load resource '%s'.", hookResource);
            }
            reader = new InputStreamReader(hookResourceStream, "UTF-8");
            while (reader.read(buffer) >= 0) {
                // flip limits the buffer to the characters just read so append copies only those,
                // and clear resets it for the next read; without them stale or no text would be
                // appended.
                buffer.flip();
                appendList.append(buffer);
                buffer.clear();
            }
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Returns through tagMask the text for one template tag; tags that expand conditionally may
     * leave it empty, so the tag disappears from the script.
     */
    private void expandTag(@NotNull String tag, @NotNull StringBuffer tagMask, @Nullable String baseName, @NotNull String classPath, @NotNull List<String> debugOptions, @NotNull String umask, String messageFileName, int exitCode, @Nullable CHookGenerator hookChecksums, @NotNull String hookName, boolean debugMode) {
        if (COMMAND_TAG.equals(tag)) {
            if (baseName != null) {
                tagMask.append(baseName);
            }
        } else if (MAIN_CLASS_TAG.equals(tag)) {
            tagMask.append(getMainClassName());
        } else if (ENV_PATH_TAG.equals(tag)) {
            // Only Linux and OSX scripts inherit the installer's PATH, as an export line; other
            // platforms and an unset PATH give an empty line.
            if ((getPlatform() == OsType.LINUX || getPlatform() == OsType.OSX) && System.getenv("PATH") != null) {
                tagMask.append("export PATH=").append('"').append(System.getenv("PATH")).append('"');
            } else {
                tagMask.append("");
            }
        } else if (JAVA_EXE_TAG.equals(tag)) {
            tagMask.append(getJavaExecutable());
        } else if (JAVA_HOME_TAG.equals(tag)) {
            // Uses the configured Java home or the JVM's own, e.g. on CYGWIN "C:\Java" becomes
            // "/C/Java".
            tagMask.append(normalizePath(getJavaHome(getSettings()).replace(File.separatorChar, '/')));
        } else if (JAVA_OPTIONS_TAG.equals(tag)) {
            // Entries from the list given as classPathElements become JVM options, e.g. ["foo=1",
            // "-Xmx256m"] gives "-Dfoo=1 -Xmx256m"; an empty list gives nothing.
            StringBuffer javaOptions = new StringBuffer();
            for (String debugOption : debugOptions) {
                if (!debugOption.startsWith("-")) {
                    javaOptions.append("-D");
                }
                javaOptions.append(debugOption);
                javaOptions.append(" ");
            }
            if (javaOptions.length() > 0) {
                tagMask.append(javaOptions.toString().trim());
            }
        } else if (CLASS_PATH_TAG.equals(tag)) {
            tagMask.append(classPath);
        } else if (TOKEN_TAG.equals(tag)) {
            tagMask.append(CHECKSUM_TOKEN);
        } else if (VERSION_TAG.equals(tag)) {
            // E.g. build version 2.0 and build number 100 give "2.0 build 100".
            tagMask.append(Version.getInstance().getBuildVersion());
            tagMask.append(" build ");
            tagMask.append(Version.getInstance().getBuildNumber());
        } else if (PROGRAM_TAG.equals(tag)) {
            tagMask.append(Version.getInstance().getReadableName());
        } else if (UMASK_TAG.equals(tag)) {
            tagMask.append(umask);
        } else if (USER_HOOKS_PREFIX_TAG.equals(tag)) {
            tagMask.append(getUserPrefix());
        } else if (MESSAGE_FILE_NAME_TAG.equals(tag)) {
            tagMask.append(messageFileName);
        } else if (EXIT_CODE_TAG.equals(tag)) {
            tagMask.append(exitCode);
        } else if (C_HOOKS_PREFIX_TAG.equals(tag)) {
            tagMask.append(FAST_PREFIX);
        } else if (C_HOOKS_EXTENSION_TAG.equals(tag)) {
            tagMask.append(CHookGenerator.executableSuffix(getPlatform()));
        } else if (C_HOOKS_MD5SUM_LABEL_TAG.equals(tag)) {
            if (hookChecksums != null && hookChecksums.isSupported(hookName)) {
                tagMask.append(CHECKSUM_LABEL);
            }
        } else if (C_HOOKS_MD5SUM_TAG.equals(tag)) {
            if (hookChecksums != null && hookChecksums.isSupported(hookName)) {
                // Only hooks the generator supports get a checksum, matching the label above and
                // the fast hook written by writeHookFile.
                tagMask.append(readString(hookChecksums.getChecksum(hookName)));
            }
        } else if (DEBUG_COMMENT_TAG.equals(tag)) {
            // Outside debug mode the tag becomes the platform comment prefix, turning whatever
            // follows it on that template line into a comment.
            if (!debugMode) {
                tagMask.append(getCommentPrefix());
            }
        } else {
            tagMask.append(tag);
        }
    }

    /**
     * The settings' Java home wins; when settings are null or give none, the java.home system
     * property is used.
     */
    @NotNull
    protected static String getJavaHome(@Nullable SvnGitSettings settings) {
        String javaHome = null;
        if (settings != null) {
            javaHome = settings.getJavaHome();
        }
        if (javaHome == null) {
            javaHome = System.getProperty("java.home");
        }
        assert javaHome != null;
        return javaHome;
    }

    @NotNull
    private static String getUserPrefix() {
        return "user";
    }

    private void makeExecutable(@NotNull File hookFile) {
        SVNFileUtil.setExecutable(hookFile, true);
    }

    /**
     * Writes into a temp file in the system temp directory using FileWriter's default charset,
     * then renames it onto the hook path, creating the hooks directory if needed; a failed write
     * throws before the hook is touched.
     */
    private void writeHookContent(@NotNull File hookFile, @NotNull StringBuffer hookScript) {
        File tempFile = null;
        Writer writer = null;
        try {
            tempFile = File.createTempFile(String.format("%s.", Version.getInstance().getName()), ".hook");
            writer = new FileWriter(tempFile);
            writer.write(hookScript.toString());
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        if (tempFile != null) {
            FileUtil.ensureDirectory(hookFile.getParentFile());
            try {
                SVNFileUtil.rename(tempFile, hookFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    @NotNull
    private String normalizePath(@NotNull String path) {
        // Slashes are unified first, then on CYGWIN every letter followed by ':' becomes
        // "/letter", e.g. "C:/Java" gives "/C/Java"; outside Windows a trailing '/' gets "." added
        // ("/opt/" gives "/opt/."), and last '/' becomes the platform separator.
        String normalizedPath = path.replace('\\', '/');
        if (getPlatform() == OsType.CYGWIN) {
            normalizedPath = normalizedPath.replaceAll("([A-Za-z]):", "/$1");
        }
        if (getPlatform() != OsType.WINDOWS) {
            if (normalizedPath.endsWith("/")) {
                normalizedPath += ".";
            }
        }
        return normalizedPath.replace('/', getFileSeparatorChar());
    }

    /**
     * Returns the 40 lowercase hex digits of the SHA-1 of the default-charset bytes, or null for
     * null input or when the digest is unavailable.
     */
    @Nullable
    private static String computeSha1(@Nullable String source) {
        if (source == null) {
            return null;
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        if (messageDigest == null) {
            return null;
        }
        messageDigest.update(source.getBytes());
        byte[] hash = messageDigest.digest();
        return ObjectId.toString(ObjectId.fromRaw(hash));
    }

    @NotNull
    private String getMainClassName() {
        return SubGitHook.class.getName();
    }

    @NotNull
    private String getScriptDirVariable() {
        if (getPlatform() == OsType.WINDOWS) {
            return "%SCRIPT_DIR%";
        }
        return "$SCRIPT_DIR";
    }

    @NotNull
    private String getCommentPrefix() {
        if (getPlatform() == OsType.WINDOWS) {
            return "@REM ";
        }
        return "# ";
    }

    @NotNull
    private String getJavaExecutable() {
        if (getPlatform() == OsType.WINDOWS || getPlatform() == OsType.CYGWIN) {
            return "java.exe";
        }
        return "java";
    }

    @NotNull
    private CharSequence getPathSeparator() {
        if (getPlatform() == OsType.WINDOWS) {
            return ";";
        }
        return ":";
    }

    private char getFileSeparatorChar() {
        if (getPlatform() == OsType.WINDOWS) {
            return '\\';
        }
        return '/';
    }

    @NotNull
    private String getUmask(boolean useSharedRepository) {
        if (useSharedRepository) {
            return "0002";
        }
        return "0022";
    }

    /**
     * The Java home a hook is started with (getJavaHome), under the name 004 chook.CHookGenerator
     * asks for it.
     */
    @NotNull
    public static String findJavaHome(@Nullable SvnGitSettings settings) {
        return getJavaHome(settings);
    }

    /**
     * The installer keeps no open resource (the files it reads are closed as they are read); the
     * callers that release it when done (TranslationLocation) need nothing more.
     */
    public void close() {
    }
}
