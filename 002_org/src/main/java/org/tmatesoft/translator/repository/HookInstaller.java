/*
 * Installs and removes the scripts that run a Java hook entry point from Subversion hooks
 * (pre-commit, post-commit, start-commit) and Git hooks (pre-receive, post-receive, update). Each
 * script is built from a classpath template: `<tag>` placeholders are expanded with the classpath,
 * Java settings, umask, message file and exit code, and an optional native "fast" executable is
 * written alongside it. Generated files carry `HOOK_TOKEN`, which is how `hasHookToken` tells them
 * apart from the user's own hooks. Before a script is written, any token-free hook in its place is
 * copied to a "user-" backup. Uninstalling deletes the token hooks and moves those backups back.
 * The message installers write a text file and then replace the hook with a print-message template
 * that exits with a chosen code.
 */
package org.tmatesoft.translator.repository;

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
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Checksums;
import com.miratra.svngitkit.core.internal.FileUtil;

/**
 * Installs and removes the SVN and Git hook scripts generated from the templates
 * under {@link #HOOKS_DIR}, backing up and restoring user hooks found in place.
 */
public class HookInstaller {

    /**
     * Templates live here; `resolveResourcePath` first looks in a per-platform subdirectory of
     * this folder and falls back to the folder itself.
     */
    public static final String HOOKS_DIR = "/org/tmatesoft/translator/repository/hooks"; // NON-NLS
    /**
     * Holds the measure-command scripts that `generateBenchmarkScripts` copies next to the hooks.
     */
    private static final String TEST_DIR = "/org/tmatesoft/translator/repository/test";

    public static final String SVN_PRE_COMMIT_NAME = "svn-pre-commit.hook";
    public static final String SVN_POST_COMMIT_NAME = "svn-post-commit.hook";

    /**
     * Passed as the message file name to every regular install, so it fills `<message.file.name>`
     * in the main hook templates as well as in the print templates.
     */
    public static final String POST_COMMIT_MESSAGE = "POST_COMMIT_MESSAGE";
    private static final String POST_COMMIT_TYPE = "post-commit";

    public static final String GIT_PRE_RECEIVE_NAME = "git-pre-receive.hook";
    public static final String GIT_POST_RECEIVE_NAME = "git-post-receive.hook";

    private static final String SVN_PRINT_MESSAGE_NAME = "svn-print-message.hook";
    private static final String GIT_PRINT_MESSAGE_NAME = "git-print-message.hook";

    /**
     * These four names are both the file names written under the export dir (Subversion) or hooks
     * dir (Git) and the `messageFileName` handed to the print-message template.
     */
    public static final String PRE_COMMIT_MESSAGE = "PRE_COMMIT_MESSAGE";
    public static final String PRE_RECEIVE_MESSAGE = "PRE_RECEIVE_MESSAGE";
    public static final String START_COMMIT_MESSAGE = "START_COMMIT_MESSAGE";
    public static final String UPDATE_MESSAGE = "UPDATE_MESSAGE";

    /**
     * Computed once at class load as the 40-character lowercase hex SHA-1 of a fixed string. It is
     * written into every generated script through `<token>`, and `hasHookToken` searches files for
     * it.
     */
    private static final String HOOK_TOKEN = sha1Hex("PROPERTY OF EXAMPLE VENDOR");

    /**
     * Emitted through `<c.hooks.md5sum.label>` only when a native hook exists for the hook name,
     * so a template can place it right before the checksum.
     */
    private static final String CHECKSUM_LABEL = "FAST HOOK CHECKSUM: ";

    /**
     * Each tag is found by the pattern in `writeHookFile` and replaced by `expandPlaceholder`. A
     * name not listed here stays in the output unchanged.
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
    private static final String C_HOOKS_MD5_LABEL_TAG = "<c.hooks.md5sum.label>";
    private static final String C_HOOKS_MD5SUM_TAG = "<c.hooks.md5sum>";
    private static final String DEBUG_COMMENT_TAG = "<debug.comment>";

    /**
     * For Subversion installers this is the same directory as `svnDir`. Both `getPaths` and
     * `getLayout` resolve hook locations from it.
     */
    private final File gitDir;
    private final OperatingSystem platform;
    private final File svnDir;
    /**
     * Selects the template suffix (".sample" for Git, ".tmpl" for Subversion). It also decides
     * whether `removeOldHook` deletes the prefixed template or renames it back.
     */
    private final HookType hookType;
    private final RepositoryConfig config;
    /**
     * Null for Subversion installers. When set, it may override the Git hooks directory in
     * `getLayout`.
     */
    private final LocationOptions userConfig;

    /**
     * Opened on first use by `getRepoContext` and reused until `release` clears it.
     */
    private RepositoryLocation repoContext;

    /**
     * Native hooks are named "fast-<name><exe suffix>" by `getCHookFile`, and the same prefix is
     * expanded into `<c.hooks.prefix>`.
     */
    private static final String C_HOOKS_PREFIX = "fast";

    public static HookInstaller forGit(File svnDir,
                                       File gitDir,
                                       OperatingSystem platform,
                                       RepositoryConfig config,
                                       LocationOptions userConfig) {
        // Git hooks therefore never get WINDOWS handling. They use '/' separators, ':' between
        // classpath entries, drive letters rewritten as "/C", "java.exe" and '# ' comments.
        if (platform == OperatingSystem.WINDOWS) {
            platform = OperatingSystem.CYGWIN;
        }
        return new HookInstaller(svnDir, gitDir, platform, HookType.GIT_HOOK, config, userConfig);
    }

    public static HookInstaller forSvn(File svnDir,
                                       OperatingSystem platform,
                                       RepositoryConfig config) {
        // `svnDir` is passed as the Git directory too, and `userConfig` is null, so `getLayout`
        // never overrides the hooks directory for this installer.
        return new HookInstaller(svnDir, svnDir, platform, HookType.SVN_HOOK, config, null);
    }

    private HookInstaller(File svnDir,
                          File gitDir,
                          OperatingSystem platform,
                          HookType hookType,
                          RepositoryConfig config,
                          LocationOptions userConfig) {
        this.svnDir = svnDir;
        this.gitDir = gitDir;
        this.platform = platform;
        this.hookType = hookType;
        this.config = config;
        this.userConfig = userConfig;
    }

    private RepositoryLocator getPaths() {
        return RepositoryLocator.open(gitDir);
    }

    private GitRepoLayout getLayout() {
        // A new layout is built on each call, so a hooks-dir override from the user config applies
        // to every Git path lookup.
        GitRepoLayout layout = GitRepoLayout.of(gitDir);
        if (userConfig != null) {
            File file = userConfig.getHooksDir();
            if (file != null) {
                layout.setHooksDir(file);
            }
        }
        return layout;
    }

    private RepositoryLocation getRepoContext() {
        if (repoContext == null) {
            repoContext = RepositoryOpener.open(svnDir);
        }
        return repoContext;
    }

    private OperatingSystem getPlatform() {
        return platform;
    }

    public void installSvnCommitHooks(ClassPath classPath,
                                      List javaOptions,
                                      boolean useSharedRepository,
                                      boolean debugMode) throws TranslatorException {
        // The native hook builder needs the opened repository context and config. The same builder
        // is shared by both hooks, and each one gets a native executable only if the builder has
        // one for its base name.
        CHookBuilder cHookBuilder = CHookBuilder.create(getPlatform(), svnDir, getRepoContext(), getConfig());

        RepositoryLocator paths = getPaths();

        // The pre-commit script goes to the locator's `getFileFor` path and the post-commit script
        // to `getOtherFileFor`. The hook name is what `<command>` expands to, and the exit code is
        // 0.
        writeSvnHookFromResource(cHookBuilder,
                                 resolveResourcePath(HOOKS_DIR, SVN_PRE_COMMIT_NAME),
                                 paths.getFileFor(getPlatform()),
                                 "pre-commit",
                                 classPath,
                                 javaOptions,
                                 getUmask(useSharedRepository),
                                 POST_COMMIT_MESSAGE,
                                 0,
                                 debugMode);

        writeSvnHookFromResource(cHookBuilder,
                                 resolveResourcePath(HOOKS_DIR, SVN_POST_COMMIT_NAME),
                                 paths.getOtherFileFor(getPlatform()),
                                 "post-commit",
                                 classPath,
                                 javaOptions,
                                 getUmask(useSharedRepository),
                                 POST_COMMIT_MESSAGE,
                                 0,
                                 debugMode);
    }

    private RepositoryConfig getConfig() {
        return config;
    }

    /**
     * Installs pre-commit message file in SVN
     *
     * @param message message text
     * @param success success status, true for success
     */
    public void installPreCommitMessage(String message, boolean success, boolean debugMode) throws TranslatorException {
        // The message text is written first. The pre-commit hook is then replaced by the print
        // template, with exit code 0 on success and 1 otherwise.
        File preCommitMessageFile = getPreCommitMessageFile();
        writeMessageFile(preCommitMessageFile, message, success, debugMode, false);

        printPreCommitMessage(PRE_COMMIT_MESSAGE, success ? 0 : 1);
    }

    private File getPreCommitMessageFile() {
        // Subversion message files sit in the locator's export dir, the same base used to rebase
        // the classpath in `writeSvnHookFromResource`.
        return new File(getPaths().getExportDir(), PRE_COMMIT_MESSAGE);
    }

    public void printPreCommitMessage(String message, int exitCode) throws TranslatorException {
        RepositoryLocator paths = getPaths();

        // A null builder means no native hook is written, and any stale "fast-" file is removed by
        // `writeHookFile`. The classpath, Java options and umask are empty because the print
        // template runs no Java.
        writeSvnHookFromResource(null,
                                 resolveResourcePath(HOOKS_DIR, SVN_PRINT_MESSAGE_NAME),
                                 paths.getFileFor(getPlatform()),
                                 "pre-commit",
                                 ClassPath.parsePath(""),
                                 Collections.<String>emptyList(),
                                 "", message, exitCode, false);
    }

    public void installStartCommitMessage(String message, boolean success, boolean debugMode) throws TranslatorException {
        File startCommitMessageFile = getStartCommitMessageFile();
        writeMessageFile(startCommitMessageFile, message, success, debugMode, false);

        printStartCommitMessage(START_COMMIT_MESSAGE, success ? 0 : 1);
    }

    private File getStartCommitMessageFile() {
        return new File(getPaths().getExportDir(), START_COMMIT_MESSAGE);
    }

    public void printStartCommitMessage(String message, int exitCode) throws TranslatorException {
        RepositoryLocator paths = getPaths();

        // The start-commit print hook gets an empty command, so `<command>` expands to nothing.
        writeSvnHookFromResource(null,
                                 resolveResourcePath(HOOKS_DIR, SVN_PRINT_MESSAGE_NAME),
                                 paths.getStartCommitHook(getPlatform()),
                                 "",
                                 ClassPath.parsePath(""),
                                 Collections.<String>emptyList(),
                                 "", message, exitCode, false);
    }

    /**
     *  Installs SVN hook shell scripts generated from resource
     *
     * @param hookCommands hook commands, each starting with the hook type.
     */
    public void installSvnHookScripts(ClassPath classPath,
                                      List javaOptions,
                                      List hookCommands,
                                      boolean useSharedRepository,
                                      boolean debugMode) throws TranslatorException {
        RepositoryLocator paths = getPaths();
        List measuredHooks = new ArrayList();
        // Each entry is "type command line". For example, "  post-commit sync --quiet " is trimmed
        // and split at its first space into the hook type "post-commit" and the command "sync
        // --quiet". An entry with no space is skipped.
        for (String command : (List<String>) hookCommands) {
            String trimmedCommand = command.trim();
            if (trimmedCommand.indexOf(" ") <= 0) {
                continue;
            }
            String hookType = trimmedCommand.substring(0, trimmedCommand.indexOf(" "));
            String commandLine = trimmedCommand.substring(trimmedCommand.indexOf(" ") + 1);
            // Every hook file accepted here is collected so the benchmark script can call it
            // later.
            File preCommitFile = paths.getHookFile(hookType, getPlatform());
            measuredHooks.add(preCommitFile);
            String resourcePath;
            if (POST_COMMIT_TYPE.equalsIgnoreCase(hookType)) {
                resourcePath = resolveResourcePath(HOOKS_DIR, SVN_POST_COMMIT_NAME);
            } else if ("pre-commit".equalsIgnoreCase(hookType)) {
                resourcePath = resolveResourcePath(HOOKS_DIR, SVN_PRE_COMMIT_NAME);
            } else {
                // Hooks for earlier entries have already been written when an unknown type aborts
                // the loop, and no benchmark scripts are generated.
                throw TranslatorException.of("Unknown hook type '%s'", hookType);
            }
            writeSvnHookFromResource(null,
                                       resourcePath,
                                       preCommitFile,
                                       commandLine,
                                       classPath,
                                       javaOptions,
                                       getUmask(useSharedRepository),
                                       POST_COMMIT_MESSAGE,
                                       0,
                                       debugMode);
        }
        generateBenchmarkScripts(measuredHooks);
    }

    @SneakyThrows
    private void generateBenchmarkScripts(List measuredHooks) {
        // With no measured hooks, neither script is created.
        if (measuredHooks.isEmpty()) {
            return;
        }

        StringBuffer benchmarkScript = new StringBuffer();
        StringBuffer measureCommand = new StringBuffer();
        String eol = System.getProperty("line.separator");

        File measureFile = getPaths().getHookFile("benchmark-command", getPlatform());

        if (getPlatform() == OperatingSystem.WINDOWS) {
            copyResource(TEST_DIR + "/measure-command.cmd", measureCommand);
            benchmarkScript.append("@echo off");
            benchmarkScript.append(eol);
            for (Iterator iterator = measuredHooks.iterator(); iterator.hasNext();) {
                File hookFile = (File)iterator.next();
                benchmarkScript.append("call benchmark-command %1 ");
                benchmarkScript.append(hookFile.getName());
                benchmarkScript.append(eol);
            }
        } else {
            copyResource(TEST_DIR + "/measure-command.sh", measureCommand);
            benchmarkScript.append("#!/bin/sh");
            benchmarkScript.append(eol);
            for (Iterator iterator = measuredHooks.iterator(); iterator.hasNext();) {
                File hookFile = (File)iterator.next();
                benchmarkScript.append("time -v ./");
                benchmarkScript.append(measureFile.getName());
                benchmarkScript.append(" $1 ./");
                benchmarkScript.append(hookFile.getName());
                benchmarkScript.append(eol);
                benchmarkScript.append("echo");
                benchmarkScript.append(eol);
            }
        }

        File benchmarkScriptFile = getPaths().getHookFile("benchmark", getPlatform());

        try {
            SVNFileUtil.writeToFile(benchmarkScriptFile, benchmarkScript.toString(), null);
            SVNFileUtil.writeToFile(measureFile, measureCommand.toString(), null);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
        // Executable bits are set only after both writes succeed.
        SVNFileUtil.setExecutable(benchmarkScriptFile, true);
        SVNFileUtil.setExecutable(measureFile, true);
    }

    public void uninstallSvnHooks() {
        // The builder is always non-null here, so `deleteCHook` runs for both hooks. The order is:
        // clear prefixed templates, delete native hooks, then restore or delete the scripts.
        CHookBuilder cHookBuilder = new CHookBuilder(getPlatform());
        RepositoryLocator paths = getPaths();
        File preCommitFile = paths.getFileFor(getPlatform());
        File postCommitFile = paths.getOtherFileFor(getPlatform());
        removeOldHook(preCommitFile);
        removeOldHook(postCommitFile);
        deleteCHook(cHookBuilder, preCommitFile);
        deleteCHook(cHookBuilder, postCommitFile);
        restoreHookBackup(preCommitFile);
        restoreHookBackup(postCommitFile);
    }

    public void uninstallGitHooks() {
        // Same order as `uninstallSvnHooks`, applied to the Git pre-receive and post-receive
        // paths.
        CHookBuilder cHookBuilder = new CHookBuilder(getPlatform());
        File preReceiveFile = getLayout().getPreReceiveHook();
        File postReceiveFile = getLayout().getPostReceiveHook();

        removeOldHook(preReceiveFile);
        removeOldHook(postReceiveFile);

        deleteCHook(cHookBuilder, preReceiveFile);
        deleteCHook(cHookBuilder, postReceiveFile);

        restoreHookBackup(preReceiveFile);
        restoreHookBackup(postReceiveFile);
    }

    @SneakyThrows
    public void installPreReceiveHook() {
        File preReceiveFile = getLayout().getPreReceiveHook();
        removeOldHook(preReceiveFile);

        File cHookFile = getCHookFile(preReceiveFile);
        deleteIfExists(cHookFile, preReceiveFile);

        restoreHookBackup(preReceiveFile);

        try {
            FileUtil.delete(getPreReceiveMessageFile());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public void installUpdateHook() {
        File updateFile = getLayout().getUpdateHook();
        removeOldHook(updateFile);
        restoreHookBackup(updateFile);

        try {
            FileUtil.delete(getUpdateMessageFile());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Native hook deletion failures are logged, not thrown, so uninstall goes on to restore the
     * scripts.
     */
    private void deleteCHook(CHookBuilder cHookBuilder, File hookFile) {
        if (cHookBuilder == null) {
            return;
        }

        File cHookFile = getCHookFile(hookFile);
        try {
            SVNFileUtil.deleteFile(cHookFile);
        } catch (SVNException e) {
            Log.getInstance().logFormatted("Unable to delete C hook '%s'", cHookFile.getAbsolutePath());
        }
    }

    @SneakyThrows
    private void removeOldHook(File hookFile) {
        File sourceFile = getGitTargetFile(hookFile);
        if (!sourceFile.isFile()) {
            return;
        }
        if (hookType == HookType.GIT_HOOK) {
            try {
                SVNFileUtil.deleteFile(sourceFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            File targetFile = getAltTargetFile(hookFile);
            try {
                SVNFileUtil.rename(sourceFile, targetFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    public static File withPrefix(File file) {
        // Keeps the directory and prepends the user prefix. For example, "/repo/hooks/pre-commit"
        // becomes "/repo/hooks/user-pre-commit".
        String name = String.format("%s-%s", getUserPrefix(), file.getName());
        return new File(file.getParentFile(), name);
    }

    @SneakyThrows
    private void restoreHookBackup(File hookFile) {
        // Acts only on a hook carrying the token. A missing, unreadable or user-written file is
        // left alone.
        if (!hasHookToken(hookFile)) {
            return;
        }
        File[] hookFiles = getHookVariants(hookFile);
        // Variants are tried in `getHookVariants` order and the first token-free backup wins. On
        // Windows a "pre-commit.bat" hook may therefore be replaced by "pre-commit.exe", restored
        // from "user-pre-commit.exe".
        for (File targetFile : hookFiles) {
            File backupFile = withPrefix(targetFile);
            if (backupFile.isFile() && !hasHookToken(backupFile)) {
                // Put back user's hook.
                try {
                    SVNFileUtil.deleteFile(hookFile);
                } catch (SVNException e) {
                    Log.getInstance().logException(e);
                    throw TranslatorException.wrap(e);
                }
                try {
                    // A failed rename is only logged. The generated hook is already deleted at
                    // this point, so the hook is simply absent.
                    SVNFileUtil.rename(backupFile, targetFile);
                } catch (SVNException e) {
                    Log.getInstance().logException(e);
                }
                return;
            }
        }
        // No backup found, just delete the hook.
        try {
            SVNFileUtil.deleteFile(hookFile);
        } catch (SVNException e) {
            Log.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        }
    }

    private void writeSvnHookFromResource(CHookBuilder cHookBuilder,
                                          String resourceFile,
                                          File hookFile,
                                          String command,
                                          ClassPath classPath,
                                          List javaOptions,
                                          String umask,
                                          String messageFileName,
                                          int exitCode,
                                          boolean debugMode) throws TranslatorException {
        // Subversion classpath entries are rebased onto the locator's export dir.
        writeHookFile(cHookBuilder, hookFile, resourceFile, command, getPaths().getExportDir(), classPath,
                      javaOptions, umask, messageFileName, exitCode, debugMode);
    }

    private void writeGitHookFromResource(CHookBuilder cHookBuilder,
                                          String resourceFile,
                                          File gitHookFile,
                                          String command,
                                          ClassPath classPath,
                                          List javaOptions,
                                          String umask,
                                          String messageFileName,
                                          int exitCode,
                                          boolean debugMode) throws TranslatorException {
        // Git classpath entries are rebased onto the hooks directory, which honours the
        // user-config override.
        writeHookFile(cHookBuilder, gitHookFile, resourceFile, command, getLayout().getHooksDir(), classPath, javaOptions,
                      umask, messageFileName, exitCode, debugMode);
    }

    public void installGitHooks(ClassPath classPath,
                                List javaOptions,
                                boolean useSharedRepository,
                                boolean debugMode) throws TranslatorException {
        // Same flow as `installSvnCommitHooks`, but the scripts are written under the Git layout's
        // pre-receive and post-receive paths.
        CHookBuilder cHookBuilder = CHookBuilder.create(getPlatform(), svnDir, getRepoContext(), getConfig());

        String preReceiveResourceFile = resolveResourcePath(HOOKS_DIR, GIT_PRE_RECEIVE_NAME);
        String postReceiveResourceFile = resolveResourcePath(HOOKS_DIR, GIT_POST_RECEIVE_NAME);

        writeGitHookFromResource(cHookBuilder,
                                 preReceiveResourceFile, getLayout().getPreReceiveHook(),
                                 "pre-receive",
                                 classPath,
                                 javaOptions,
                                 getUmask(useSharedRepository),
                                 POST_COMMIT_MESSAGE,
                                 0,
                                 debugMode);
        writeGitHookFromResource(cHookBuilder,
                                 postReceiveResourceFile, getLayout().getPostReceiveHook(),
                                 "post-receive",
                                 classPath,
                                 javaOptions,
                                 getUmask(useSharedRepository),
                                 POST_COMMIT_MESSAGE,
                                 0,
                                 debugMode);
    }

    /**
     * Writes the message text, then replaces pre-receive with the print template. The `debugMode`
     * argument is not forwarded; false is passed instead.
     */
    public void installPreReceiveMessage(String message, boolean success, boolean debugMode) throws TranslatorException {
        File preReceiveMessageFile = getPreReceiveMessageFile();
        writeMessageFile(preReceiveMessageFile, message, success, debugMode, true);

        printPreReceiveMessage(PRE_RECEIVE_MESSAGE, success ? 0 : 1, false);
    }

    private File getPreReceiveMessageFile() {
        return new File(getLayout().getHooksDir(), PRE_RECEIVE_MESSAGE);
    }

    @SneakyThrows
    private void writeMessageFile(File preCommitMessageFile, String message, boolean success, boolean debugMode, boolean isGit) {
        try {
            if (!preCommitMessageFile.getParentFile().exists()) {
                FileUtil.mkdirs(preCommitMessageFile.getParentFile());
            }
            FileUtil.writeBytes(preCommitMessageFile, message.getBytes());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void printPreReceiveMessage(String message, int exitCode, boolean debugMode) throws TranslatorException {
        // A null builder and empty classpath, options and umask, as in `printPreCommitMessage`.
        // Here `debugMode` does reach `<debug.comment>`.
        writeGitHookFromResource(null, resolveResourcePath(HOOKS_DIR, GIT_PRINT_MESSAGE_NAME),
                                 getLayout().getPreReceiveHook(),
                                 "pre-receive", ClassPath.parsePath(""), Collections.<String>emptyList(), "", message, exitCode,
                                 debugMode);
    }

    public void installUpdateMessage(String message, boolean success, boolean debugMode) throws TranslatorException {
        File updateMessageFile = getUpdateMessageFile();
        writeMessageFile(updateMessageFile, message, success, debugMode, true);

        printUpdateMessage(UPDATE_MESSAGE, success ? 0 : 1, false);
    }

    private File getUpdateMessageFile() {
        return new File(getLayout().getHooksDir(), UPDATE_MESSAGE);
    }

    public void printUpdateMessage(String message, int exitCode, boolean debugMode) throws TranslatorException {
        writeGitHookFromResource(null, resolveResourcePath(HOOKS_DIR, GIT_PRINT_MESSAGE_NAME),
                                 getLayout().getUpdateHook(),
                                 "", ClassPath.parsePath(""), Collections.<String>emptyList(), "", message, exitCode,
                                 debugMode);
    }

    /**
     * True only when both the pre-receive and post-receive files exist, are readable and contain
     * the token.
     */
    public boolean hasGitHooks() {
        if (!hasHookToken(getLayout().getPreReceiveHook())) {
            return false;
        }
        if (!hasHookToken(getLayout().getPostReceiveHook())) {
            return false;
        }
        return true;
    }

    /**
     * True only when both Subversion hook files returned by the locator contain the token.
     */
    public boolean hasSvnHooks() {
        if (!hasHookToken(getPaths().getFileFor(getPlatform()))) {
            return false;
        }
        if (!hasHookToken(getPaths().getOtherFileFor(getPlatform()))) {
            return false;
        }
        return true;
    }

    // Prefers a platform specific template when one exists.
    private String resolveResourcePath(String dir, String name) {
        // For example, with `dir` "/a/hooks" and name "x.hook", "/a/hooks/<platform value>/x.hook"
        // is used if it is on the classpath, otherwise "/a/hooks/x.hook".
        String platformDir = getPlatform().getValue();
        String path = String.format("%s/%s/%s", dir, platformDir, name);
        return getClass().getResource(path) == null ? String.format("%s/%s", dir, name) : path;
    }

    private void writeHookFile(CHookBuilder cHookBuilder, File hookFile, String resourceFile, String command,
                               File hooksDir, ClassPath classPath, List javaOptions, String umask, String messageFileName,
                               int exitCode, boolean debugMode) throws TranslatorException {
        // The whole script is built in memory before any file is touched, so a missing template
        // throws while the existing hooks are still intact.
        StringBuffer result = new StringBuffer();
        StringBuffer template = new StringBuffer();
        copyResource(resourceFile, template);
        // Matches tags made of letters, digits and dots, such as "<java.home>". Text like "<a-b>"
        // or "< x >" is not a tag and is copied as is.
        Pattern pattern = Pattern.compile("<[\\.a-zA-Z0-9]+>"); // NON-NLS
        Matcher matcher = pattern.matcher(template);
        String path = buildPathList(classPath, hooksDir);
        String hookName = getBaseName(hookFile);
        while (matcher.find()) {
            String key = matcher.group();
            StringBuffer value = new StringBuffer();
            expandPlaceholder(key, value, command, path, javaOptions, umask, messageFileName, exitCode, cHookBuilder, hookName, debugMode);
            // `appendReplacement` treats '$' and '\' specially, so a value such as
            // "$SCRIPT_DIR/lib" must be escaped or it would be read as a group reference.
            matcher.appendReplacement(result, escapeReplacement(value.toString()));
        }
        matcher.appendTail(result);
        File cHookFile = getCHookFile(hookFile);
        // Decided up front, so the native hook is written only after the script itself has been
        // replaced.
        boolean cFile = cHookBuilder != null && cHookBuilder.hasHook(hookName);
        // The order matters. The stale native hook goes first; then the prefixed template is
        // restored; then the user's hook is backed up and removed; only then is the new script
        // moved in and made executable.
        deleteIfExists(cHookFile, hookFile);
        restoreHookFile(hookFile);
        installUserHooks(hookFile);
        replaceFileContents(hookFile, result);
        makeExecutable(hookFile);
        if (cFile) {
            cHookBuilder.writeHook(cHookFile, hookName);
        }
    }

    private String getBaseName(File file) {
        // Cuts at the first dot, so "pre-commit.bat" gives "pre-commit" and "a.b.c" gives "a". The
        // result is the key used to ask the builder for a native hook.
        String name = file.getName();
        int dot = name.indexOf('.');
        if (dot < 0) {
            return name;
        }
        return name.substring(0, dot);
    }

    public File getCHookFile(File hookFile) {
        // Cuts only the last extension and adds the platform executable suffix. For example,
        // "hooks/pre-commit.bat" becomes "hooks/fast-pre-commit" plus that suffix.
        File dir = hookFile.getParentFile();
        String name = stripExtension(hookFile);
        String extension = CHookBuilder.exeSuffix(getPlatform());
        return new File(dir, C_HOOKS_PREFIX + "-" + name + extension); // NON-NLS
    }

    private String stripExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The dot must be past index 0, so a name like ".hook" keeps its dot.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    private String buildPathList(ClassPath classPath, File hooksDir) {
        // Entries are rebased from `svnDir` to the hooks base directory. On Linux, a relative
        // "lib/a.jar" becomes "$SCRIPT_DIR/lib/a.jar", is quoted, and is joined to the next entry
        // with ':'. Windows uses '\' and ';'.
        Collection paths = classPath.rebase(svnDir, hooksDir);
        StringBuilder result = new StringBuilder();
        for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
            String path = (String)iterator.next();
            // Normalize path.
            path = path.replace('/', getFileSeparator());
            // The path is normalised before the absolute check so that a Cygwin drive path like
            // "C:\jdk" has already become "/C/jdk" and counts as absolute.
            if (!isAbsolutePath(normalizePath(path))) {
                path = getScriptDirVar() + getFileSeparator() + path;
            }
            path = CommandLine.quoteArgument(normalizePath(path), true);
            // Append.
            if (result.length() > 0) {
                result.append(getPathSeparator());
            }
            result.append(path);
        }
        return result.toString();
    }

    private boolean isAbsolutePath(String path) {
        // The Windows check uses `File.isAbsolute` on the running JVM. Every other platform only
        // tests for a leading slash.
        if (getPlatform() == OperatingSystem.WINDOWS) {
            return new File(path).isAbsolute();
        }
        return path.startsWith("/");
    }

    private static String hookSuffix(boolean alwaysCreateHook) {
        // ".sample" is used for Git, where `alwaysCreateHook` is true; ".tmpl" is used for
        // Subversion.
        return alwaysCreateHook ? "sample" : "tmpl";
    }

    public static File getTemplateFile(File file, boolean alwaysCreateHook, OperatingSystem platform) {
        // Git "/h/pre-receive" becomes "/h/pre-receive.sample". Subversion on Windows turns
        // "/h/pre-commit.bat" into "/h/pre-commit.tmpl". Subversion elsewhere turns
        // "/h/post-commit" into "/h/post-commit.tmpl".
        String name = stripWindowsExtension(file, alwaysCreateHook, platform).getAbsolutePath() + "." + hookSuffix(alwaysCreateHook);
        return new File(name);
    }

    private static File stripWindowsExtension(File file, boolean alwaysCreateHook, OperatingSystem platform) {
        if (alwaysCreateHook || platform != OperatingSystem.WINDOWS) {
            return file;
        }
        String name = file.getAbsolutePath();
        if (name.endsWith(".bat") || name.endsWith(".cmd") || name.endsWith(".exe")) {
            // ".bat", ".cmd" and ".exe" are all four characters, so one length strips each of
            // them.
            name = name.substring(0, name.length() - ".bat".length());
        } else {
            return file;
        }
        return new File(name);
    }

    private static File getPrefixedTemplateFile(File file, boolean alwaysCreateHook, OperatingSystem platform) {
        return getTemplateFile(withPrefix(file), alwaysCreateHook, platform);
    }

    private File getGitTargetFile(File file) {
        // Gives the "user-" prefixed template name for both hook types. The unprefixed name comes
        // from `getAltTargetFile`.
        return getPrefixedTemplateFile(file, hookType == HookType.GIT_HOOK, platform);
    }

    private File getAltTargetFile(File file) {
        return getTemplateFile(file, hookType == HookType.GIT_HOOK, platform);
    }

    @SneakyThrows
    private void restoreHookFile(File hookFile) {
        // With "post-commit", "post-commit.tmpl" is the template and "user-post-commit.tmpl" the
        // target. An existing hook without a template, or an existing target, means nothing
        // happens. An existing template is renamed to the target. If neither the hook nor the
        // template exists, the bundled "post-commit.tmpl" resource is written to the target.
        File fromFile = getAltTargetFile(hookFile);
        boolean fromExists = fromFile.isFile();
        boolean toExists = hookFile.isFile() && !fromExists;
        if (toExists) {
            return;
        }
        File targetFile = getGitTargetFile(hookFile);
        if (targetFile.exists()) {
            return;
        }
        if (fromExists) {
            try {
                SVNFileUtil.rename(fromFile, targetFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            writeResourceHook(targetFile, fromFile.getName());
        }
    }

    private void writeResourceHook(File hookFile, String templateName) throws TranslatorException {
        // The resource is read directly from `HOOKS_DIR`, with no platform subdirectory lookup and
        // no tag expansion.
        String resourceFile = HOOKS_DIR + "/" + templateName;
        StringBuffer template = new StringBuffer();
        copyResource(resourceFile, template);
        replaceFileContents(hookFile, template);
    }

    private void deleteIfExists(File cHookFile, File hookFile) {
        if (!cHookFile.exists()) {
            return;
        }
        try {
            SVNFileUtil.deleteFile(cHookFile);
        } catch (SVNException e) {
            // A native hook that cannot be deleted is only logged, and installation goes on.
            Log.getInstance().logException(e);
        }
    }

    /**
     * Runs before the new hook is written. Each variant that exists is copied to its "user-" name,
     * then every variant is deleted. An existing backup stops the install with a ContextException
     * rather than being overwritten. A copy failure stops the install; delete failures are only logged.
     */
    @SneakyThrows
    private void installUserHooks(File hookFile) {
        File[] hookFiles = getHookVariants(hookFile);
        for (File userHookFile : hookFiles) {
            // Only token-free files are treated as the user's hooks and backed up. Token files
            // from an earlier install are just deleted below.
            if (userHookFile.isFile() && !hasHookToken(userHookFile)) {
                // Rename user's hook, this must be a user's hook.
                try {
                    File userHooksBackup = withPrefix(userHookFile);
                    if (userHooksBackup.exists()) {
                        throw ContextException.create("Unable to install user hook: file '%s' already exists.\nDelete or backup this file and retry.",
                                                      userHooksBackup.getPath().replace('/', File.separatorChar));
                    }
                    SVNFileUtil.copy(userHookFile, userHooksBackup, false, false);
                } catch (SVNException e) {
                    Log.getInstance().logException(e);
                    throw TranslatorException.wrap(e);
                }
            }
            // Delete user's hook.
            try {
                SVNFileUtil.deleteFile(userHookFile);
            } catch (SVNException e) {
                Log.getInstance().logException(e);
            }
        }
    }

    public boolean hasHookToken(File hookFile) {
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            is = SVNFileUtil.openFileForReading(hookFile);
            byte[] buffer = new byte[2048];
            while (true) {
                int read = is.read(buffer);
                if (read < 0) {
                    break;
                }
                os.write(buffer, 0, read);
            }
        } catch (SVNException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            SVNFileUtil.closeFile(is);
        }
        try {
            // The bytes are decoded as UTF-8 and searched for the token as plain text anywhere in
            // the file.
            return new String(os.toByteArray(), "UTF-8").contains(HOOK_TOKEN);
        } catch (UnsupportedEncodingException e) {
            // Should not happen
            return false;
        }
    }

    private String md5Of(byte[] bytes) {
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(bytes);
            // The MD5 of the native hook resource bytes is what `<c.hooks.md5sum>` writes into the
            // script.
            return Checksums.md5Of(is, false);
        } catch (GitKitException2 e) {
            throw new IllegalStateException();
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    private File[] getHookVariants(File file) {
        // Git installers never hold WINDOWS (`forGit` maps it to CYGWIN), so only Subversion on
        // Windows gets three variants. For example, "pre-commit.bat" yields "pre-commit.exe",
        // ".cmd" and ".bat", in that order.
        if (getPlatform() != OperatingSystem.WINDOWS) {
            return new File[] { file };
        }
        File dir = file.getParentFile();
        String name = file.getName();
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return new File[] { new File(dir, name + ".exe"),
                            new File(dir, name + ".cmd"),
                            new File(dir, name + ".bat") };
    }

    private String escapeReplacement(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, "C:\jdk" becomes "C:\\jdk", which `appendReplacement` turns back into
            // the literal text.
            if (c == '$' || c == '\\') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    private void copyResource(String resourceFile, Appendable appendable) throws TranslatorException {
        Reader reader = null;
        // The buffer must be flipped before appending and cleared after, or the same 1024
        // characters would be re-read or the buffer would fill up.
        CharBuffer buffer = CharBuffer.allocate(1024);
        try {
            InputStream is = getClass().getResourceAsStream(resourceFile);
            // A template missing from the classpath fails with a message naming the resource path.
            if (is == null) {
                throw TranslatorException.of("Unable to generate hook: cannot load resource '%s'.", resourceFile);
            }
            reader = new InputStreamReader(is, "UTF-8");
            while (true) {
                int read = reader.read(buffer);
                if (read < 0) {
                    break;
                }
                buffer.flip();
                appendable.append(buffer);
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
                    Log.getInstance().logException(e);
                }
            }
        }
    }

    private void expandPlaceholder(String key, StringBuffer value, String command, String path, List javaOptions, String umask,
                                   String messageFileName, int exitCode, CHookBuilder cHookBuilder, String hookName, boolean debugMode)
            throws TranslatorException {
        // A null command expands to nothing.
        if (COMMAND_TAG.equals(key)) {
            if (command != null) {
                value.append(command);
            }
        } else if (MAIN_CLASS_TAG.equals(key)) {
            value.append(getMainClassName());
        } else if (ENV_PATH_TAG.equals(key)) {
            // PATH is exported only for LINUX and OSX, and only when it is set in the installing
            // process. Every other platform gets an empty expansion.
            if ((getPlatform() == OperatingSystem.LINUX || getPlatform() == OperatingSystem.OSX) && System.getenv("PATH") != null) {
                value.append("export PATH=").append('"').append(System.getenv("PATH")).append('"');
            } else {
                value.append("");
            }
        } else if (JAVA_EXE_TAG.equals(key)) {
            value.append(getJavaExe());
        } else if (JAVA_HOME_TAG.equals(key)) {
            // Separators become '/' before `normalizePath`, so on Cygwin "C:\jdk" is written as
            // "/C/jdk".
            value.append(normalizePath(getJavaHome(getConfig()).replace(File.separatorChar, '/')));
        } else if (JAVA_OPTIONS_TAG.equals(key)) {
            StringBuffer options = new StringBuffer();
            // Options without a leading '-' are treated as system properties. For example,
            // ["-Xmx512m", "a=b"] expands to "-Xmx512m -Da=b", and an empty list expands to
            // nothing.
            for (String option : (List<String>)javaOptions) {
                if (!option.startsWith("-")) {
                    options.append("-D");
                }
                options.append(option);
                options.append(" ");
            }
            if (options.length() > 0) {
                value.append(options.toString().trim());
            }
        } else if (CLASS_PATH_TAG.equals(key)) {
            value.append(path);
        } else if (TOKEN_TAG.equals(key)) {
            value.append(HOOK_TOKEN);
        } else if (VERSION_TAG.equals(key)) {
            // Expands to "<build version> build <build number>".
            value.append(Version.getInstance().getBuildVersion());
            value.append(" build ");
            value.append(Version.getInstance().getBuildNumber());
        } else if (PROGRAM_TAG.equals(key)) {
            value.append(Version.getInstance().getScriptName());
        } else if (UMASK_TAG.equals(key)) {
            value.append(umask);
        } else if (USER_HOOKS_PREFIX_TAG.equals(key)) {
            value.append(getUserPrefix());
        } else if (MESSAGE_FILE_NAME_TAG.equals(key)) {
            value.append(messageFileName);
        } else if (EXIT_CODE_TAG.equals(key)) {
            value.append(exitCode);
        } else if (C_HOOKS_PREFIX_TAG.equals(key)) {
            value.append(C_HOOKS_PREFIX);
        } else if (C_HOOKS_EXTENSION_TAG.equals(key)) {
            value.append(CHookBuilder.exeSuffix(getPlatform()));
        } else if (C_HOOKS_MD5_LABEL_TAG.equals(key)) {
            // The label and the checksum both appear only for hooks that get a native executable.
            // Otherwise both tags expand to nothing.
            if (cHookBuilder != null && cHookBuilder.hasHook(hookName)) {
                value.append(CHECKSUM_LABEL);
            }
        } else if (C_HOOKS_MD5SUM_TAG.equals(key)) {
            if (cHookBuilder != null && cHookBuilder.hasHook(hookName)) {
                value.append(md5Of(cHookBuilder.readResource(hookName)));
            }
        } else if (DEBUG_COMMENT_TAG.equals(key)) {
            // Expands to the shell or batch comment prefix outside debug mode, so template text
            // after this tag on the same line is commented out unless the hooks run in debug mode.
            if (!debugMode) {
                value.append(getCommentPrefix());
            }
        } else {
            // An unrecognised tag is written back unchanged, so literal angle-bracket text in a
            // template survives.
            value.append(key);
        }
    }

    protected static String getJavaHome(RepositoryConfig config) {
        // A Java home from the repository config wins. Without a config or a configured value, the
        // running JVM's `java.home` is used.
        String javaHome = null;
        if (config != null) {
            javaHome = config.getJavaHome();
        }
        if (javaHome == null) {
            javaHome = System.getProperty("java.home");
        }
        assert javaHome != null;
        return javaHome;
    }

    private static String getUserPrefix() {
        // The "user" prefix names every backup and prefixed template, and is expanded into
        // `<user.hooks.prefix>`.
        return "user";
    }

    private void makeExecutable(File hookFile) {
        SVNFileUtil.setExecutable(hookFile, true);
    }

    @SneakyThrows
    private void replaceFileContents(File hookFile, StringBuffer contents) {
        File tmpFile = null;
        Writer writer = null;
        try {
            // The script is first written to a temp file in the default temp directory, using the
            // platform default charset. It is then renamed over the hook, after its parent
            // directory has been created.
            tmpFile = File.createTempFile(String.format("%s.", Version.getInstance().getName()), ".hook");
            writer = new FileWriter(tmpFile);
            writer.write(contents.toString());
        } catch (IOException e) {
            Log.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.getInstance().logException(e);
                }
            }
        }
        if (tmpFile != null) {
            FileUtil.ensureDirectoryExists(hookFile.getParentFile());
            try {
                SVNFileUtil.rename(tmpFile, hookFile);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    private String normalizePath(String path) {
        // Cygwin turns "C:\a\b" into "/C/a/b". On non-Windows platforms a trailing slash gets a
        // "." appended, so "lib/" becomes "lib/.". The separators are then converted to the target
        // platform's, so Windows gets "a\b".
        path = path.replace('\\', '/');
        if (getPlatform() == OperatingSystem.CYGWIN) {
            path = path.replaceAll("([A-Za-z]):", "/$1");
        }
        if (getPlatform() != OperatingSystem.WINDOWS && path.endsWith("/")) {
            path = path + ".";
        }
        return path.replace('/', getFileSeparator());
    }

    private static String sha1Hex(String s) {
        if (s == null) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        if (digest == null) {
            return null;
        }
        // The string is hashed in the platform default charset, and JGit's `ObjectId` renders the
        // 20-byte digest as lowercase hex.
        digest.update(s.getBytes());
        byte[] result = digest.digest();
        return ObjectId.toString(ObjectId.fromRaw(result));
    }

    private String getMainClassName() {
        // The fully qualified name of the hook entry class, expanded into `<main.class>`.
        return SubGitHook.class.getName();
    }

    private String getScriptDirVar() {
        // Relative classpath entries are prefixed with this variable in the target shell's syntax.
        return getPlatform() == OperatingSystem.WINDOWS ? "%SCRIPT_DIR%" : "$SCRIPT_DIR";
    }

    private String getCommentPrefix() {
        // Returned only when not in debug mode, so the rest of the template line after
        // `<debug.comment>` becomes a batch or shell comment.
        return getPlatform() == OperatingSystem.WINDOWS ? "@REM " : "# ";
    }
    private String getJavaExe() {
        // Cygwin also runs "java.exe", since the JVM there is a Windows binary.
        return getPlatform() == OperatingSystem.WINDOWS || getPlatform() == OperatingSystem.CYGWIN ? "java.exe" : "java";
    }

    private CharSequence getPathSeparator() {
        return getPlatform() == OperatingSystem.WINDOWS ? ";" : ":";
    }

    private char getFileSeparator() {
        return getPlatform() == OperatingSystem.WINDOWS ? '\\' : '/';
    }

    private String getUmask(boolean useSharedRepository) {
        // A shared repository gets "0002", which keeps files group-writable. Otherwise "0022"
        // removes group and other write access.
        return useSharedRepository ? "0002" : "0022"; // NON-NLS
    }

    /**
     * Drops the Subversion repository location opened for the native hooks; the next install opens
     * it again.
     */
    public void release() {
        repoContext = null;
    }
}
