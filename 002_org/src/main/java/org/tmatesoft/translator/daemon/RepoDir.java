/*
 * Holds the settings used to launch a daemon process, built either from repository configuration
 * through fromSession and fromRepository or directly from a CommandConfigBuilder. The constructor
 * reads each builder value once through a resolve method; afterwards only the argument list still
 * refers to builder state, as a read-only view. It also turns the command path into a file and
 * names the lock file under the base directory.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.SubgitConfig;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.repository.RepositoryLocation;

public class RepoDir {

    public static RepoDir fromSession(RepositoryLocation location) {
        AbstractConfig config = location.getDefaultLayout();
        // Settings are reloaded first, so values are read fresh rather than from earlier state.
        config.reloadSettings();
        return fromRepository(config.getConfig());
    }

    public static RepoDir fromRepository(TranslatorConfig config) {
        SubgitConfig subgitConfig = SubgitConfig.open(config);

        CommandConfigBuilder result = new CommandConfigBuilder();

        // Configuration values map onto builder fields as follows: the pid file becomes the base
        // directory, the idle timeout the priority, the launch timeout the retry count, the
        // daemon-launch flag verbose, the shared directory the work directory, and the Java home
        // the command name.
        result.setBaseDirectory(subgitConfig.getPidFileOrDefault());
        result.setCommandPath(subgitConfig.getClasspathString());
        result.setPriority(subgitConfig.getIdleTimeout());
        result.setRetryCount(subgitConfig.getLaunchTimeout());
        result.setVerbose(subgitConfig.isDaemonLaunch());
        result.setWorkDirectory(subgitConfig.getSharedDirectory());
        result.setCommandName(subgitConfig.getJavaHome());

        List<String> javaOptions;
        // Configured Java options replace the defaults entirely; the two are not merged.
        if (subgitConfig.hasJavaOptions()) {
            javaOptions = subgitConfig.getJavaOptions();
        } else {
            javaOptions = DEFAULT_JVM_ARGS;
        }

        for (Iterator<String> i = javaOptions.iterator(); i.hasNext(); ) {
            String javaOption = i.next();
            result.addArgument(javaOption);
        }

        return result.build();
    }

    private static final String NO_VERIFY_FLAG       = "-noverify";
    private static final String CLIENT_FLAG          = "-client";
    private static final String HEADLESS_FLAG        = "-Djava.awt.headless=true";
    private static final String JNA_NOSYS_FLAG       = "-Djna.nosys=true";
    private static final String HTTP_METHODS_FLAG    = "-Dsvnkit.http.methods=Digest,Basic,NTLM,Negotiate";

    /**
     * Default JVM arguments in this fixed order, used only when no Java options are configured.
     */
    private static final List   DEFAULT_JVM_ARGS     = Arrays.asList(new String[]{NO_VERIFY_FLAG, CLIENT_FLAG, HEADLESS_FLAG, JNA_NOSYS_FLAG, HTTP_METHODS_FLAG});

    public static final int      MODE_DEFAULT         = 0;
    public static final int      MODE_UNSET           = -1;

    private final File            baseDirectory;
    private final File            workDirectory;
    private final String          commandName;
    private final String          commandPath;
    private final int             priority;
    private final int             retryCount;
    private final boolean         verbose;
    private final List            arguments;

    /**
     * The base directory and command path are resolved first; the remaining values are taken as
     * set on the builder.
     */
    RepoDir(CommandConfigBuilder builder) {
        this.baseDirectory = resolveBaseDirectory(builder);
        this.commandPath = resolveCommandPath(builder);
        this.priority = resolvePriority(builder);
        this.retryCount = resolveRetryCount(builder);
        this.verbose = resolveVerbose(builder);
        this.arguments = resolveArguments(builder);
        this.workDirectory = resolveWorkDirectory(builder);
        this.commandName = resolveCommandName(builder);
    }

    private File resolveBaseDirectory(CommandConfigBuilder builder) {
        return (File) Log.notNull(builder.getBaseDirectory());
    }

    private File resolveWorkDirectory(CommandConfigBuilder builder) {
        return builder.getWorkDirectory();
    }

    private String resolveCommandName(CommandConfigBuilder builder) {
        return builder.getCommandName();
    }

    private String resolveCommandPath(CommandConfigBuilder builder) {
        return (String) Log.notNull((Object) builder.getCommandPath());
    }

    private int resolvePriority(CommandConfigBuilder builder) {
        return builder.getPriority();
    }

    private int resolveRetryCount(CommandConfigBuilder builder) {
        return builder.getRetryCount();
    }

    private boolean resolveVerbose(CommandConfigBuilder builder) {
        return builder.isVerbose();
    }

    private List resolveArguments(CommandConfigBuilder builder) {
        List arguments = builder.getArguments();
        // An empty builder list is swapped for the shared empty list; otherwise the builder's own
        // list is wrapped, not copied.
        if (arguments.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(arguments);
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public String getCommandPath() {
        return commandPath;
    }

    /**
     * A command path without the platform path separator is a single entry. An absolute entry is
     * returned as is, and a relative one is joined to the given directory, so lib/app.jar with
     * /opt/tool gives /opt/tool/lib/app.jar. A path holding several entries, such as a.jar:b.jar
     * on Unix-like systems, gives null.
     */
    public File resolvePath(File baseDirectory) {
        if (commandPath.indexOf(File.pathSeparatorChar) < 0) {
            File resolvedDirectory = new File(commandPath);
            if (!resolvedDirectory.isAbsolute()) {
                resolvedDirectory = new File(baseDirectory, commandPath);
            }
            return resolvedDirectory;
        }
        return null;
    }

    public int getPriority() {
        return priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public List getArguments() {
        return arguments;
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * The lock file a daemon or a client holds while it works on the repository.
     */
    public File getLockFile() {
        return DaemonFile.lockFileFor(getBaseDirectory());
    }
}
