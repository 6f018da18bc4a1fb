package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Parsed arguments of the configure command, also the base of the install and import arguments.
 * The positional arguments name either a Subversion URL (optionally followed by the Git repository
 * path) or a single local repository path; with a URL and no path the Git repository path is the
 * last URL segment plus ".git".
 */
public class ConfigSource extends CommandParser implements ArgumentSource {

    /**
     * Only trunk, branches and tags have short names (-T, -b and -t).
     */
    public static final CommandOption SVN_URL_OPTION = CommandOption.create("svn-url", null, true);
    public static final CommandOption LAYOUT_OPTION = CommandOption.create("layout", null, true);
    public static final CommandOption AUTHORS_FILE_OPTION = CommandOption.create("authors-file", null, true);
    public static final CommandOption EXCLUDE_PATH_OPTION = CommandOption.create("exclude-path", null, true);
    public static final CommandOption DEFAULT_DOMAIN_OPTION = CommandOption.create("default-domain", null, true);
    public static final CommandOption TRUNK_OPTION = CommandOption.create("trunk", "T", true);
    public static final CommandOption BRANCHES_OPTION = CommandOption.create("branches", "b", true);
    public static final CommandOption TAGS_OPTION = CommandOption.create("tags", "t", true);
    public static final CommandOption SHELVES_OPTION = CommandOption.create("shelves", null, true, false);
    public static final CommandOption MINIMAL_REVISION_OPTION = CommandOption.create("minimal-revision", null, true);

    /**
     * The options of the configure command.
     */
    public static final CommandOption URL_ARG = SVN_URL_OPTION;
    /**
     * These alias the options above under argument names. PATH_ARG is the trunk option and
     * OPTIONS_ARG is the minimal revision option.
     */
    public static final CommandOption LAYOUT_ARG = LAYOUT_OPTION;
    public static final CommandOption PATH_ARG = TRUNK_OPTION;
    public static final CommandOption AUTHORS_ARG = AUTHORS_FILE_OPTION;
    public static final CommandOption OPTIONS_ARG = MINIMAL_REVISION_OPTION;

    /**
     * validateLayout compares these values exactly, so case matters.
     */
    public static final String LAYOUT_STD = "std";
    public static final String LAYOUT_DIRECTORY = "directory";
    public static final String LAYOUT_AUTO = "auto";

    private String svnUrl;
    private File gitDir;

    public ConfigSource(@NotNull CommandLine arguments) throws TranslatorException {
        super(arguments);
    }

    @Override
    @NotNull
    protected final CommandOption lookupOption(@NotNull String name, boolean longName) {
        // Final, so every subclass changes the accepted options through getOption only.
        return getOption(name, longName);
    }

    /**
     * The options this command accepts; subclasses name their own.
     */
    @NotNull
    protected CommandOption getOption(@NotNull String name, boolean longName) {
        // SHARED_DAEMON_OPTION is declared further down. It is read here at call time, after class
        // initialization, so it is not null.
        return findOption(name, longName, Arrays.asList(URL_ARG, LAYOUT_ARG, PATH_ARG, AUTHORS_ARG, OPTIONS_ARG,
                BRANCHES_OPTION, TAGS_OPTION, SHELVES_OPTION, EXCLUDE_PATH_OPTION, DEFAULT_DOMAIN_OPTION, SHARED_DAEMON_OPTION));
    }

    @Override
    protected final void configure() throws UsageException {
        // Final, so subclasses add their checks by overriding validate.
        validate();
    }

    /**
     * Order matters: the "auto" layout check reads the URL that resolveArguments sets.
     */
    protected void validate() throws UsageException {
        resolveArguments();
        // Parsed here so that an invalid minimal revision fails as a usage error; getRevision only
        // logs it.
        parseRevision();
        validateLayout();
    }

    @Nullable
    public String getOption(@NotNull CommandOption option) {
        return getValue(option);
    }

    /**
     * The Subversion repository URL, or null when none is given or the given one is not a URL.
     */
    @Nullable
    public String getSvnUrl() {
        return svnUrl;
    }

    /**
     * The Git repository (or local Subversion repository) path; null when help is requested.
     */
    @Nullable
    public File getGitDir() {
        // Help needs no repository, so null is returned even when the arguments named a path.
        return hasHelp() ? null : gitDir;
    }

    @Nullable
    @Override
    public File getRepositoryPath() {
        return getGitDir();
    }

    @Nullable
    public File getGitDirectory() {
        return getGitDir();
    }

    /**
     * The minimal revision to translate, -1 when not given; an invalid value is logged and counts
     * as not given.
     */
    public long getRevision() {
        try {
            // Parsed again on every call; the value is not cached.
            return parseRevision();
        } catch (UsageException e) {
            Logger2.getInstance().logException(e);
            return -1;
        }
    }

    public long getStartRevision() {
        return getRevision();
    }

    /**
     * "std" when not given.
     */
    @NotNull
    public String getLayout() {
        String layout = getValue(LAYOUT_OPTION);
        return layout == null ? LAYOUT_STD : layout;
    }

    @NotNull
    public String getMode() {
        return getLayout();
    }

    @Nullable
    public String getTrunk() {
        return getValue(TRUNK_OPTION);
    }

    @Nullable
    public String getTrunkPath() {
        return getTrunk();
    }

    @Nullable
    public String getBranches() {
        return getValue(BRANCHES_OPTION);
    }

    @Nullable
    public String getBranchesPath() {
        return getBranches();
    }

    @Nullable
    public String getTags() {
        return getValue(TAGS_OPTION);
    }

    @Nullable
    public String getTagsPath() {
        return getTags();
    }

    @Nullable
    public String getShelves() {
        return getValue(SHELVES_OPTION);
    }

    @Nullable
    public String getShelvesPath() {
        return getShelves();
    }

    @Nullable
    public String getExcludePath() {
        return getValue(EXCLUDE_PATH_OPTION);
    }

    @Nullable
    public String getDefaultDomain() {
        return getValue(DEFAULT_DOMAIN_OPTION);
    }

    @Nullable
    public File getAuthorsFile() {
        String file = getValue(AUTHORS_FILE_OPTION);
        // A relative path stays relative to the working directory.
        return file == null ? null : new File(file);
    }

    /**
     * Accepted forms: [--svn-url] URL [GIT_REPOSITORY_PATH], or a single local repository path.
     */
    private void resolveArguments() throws UsageException {
        String url = getValue(SVN_URL_OPTION);
        java.util.List<String> arguments = getArgumentList();
        if (url != null) {
            // With --svn-url, at most one positional argument is allowed, and it must be the path,
            // not a second URL.
            if (arguments.size() > 1 || (arguments.size() == 1 && isUrl(arguments.get(0)))) {
                throw usageError();
            }
            setUrl(url, arguments.isEmpty() ? null : arguments.get(0));
        } else if (arguments.isEmpty() || arguments.size() > 2) {
            throw usageError();
        } else if (isUrl(arguments.get(0))) {
            if (arguments.size() == 2 && isUrl(arguments.get(1))) {
                throw usageError();
            }
            setUrl(arguments.get(0), arguments.size() == 2 ? arguments.get(1) : null);
        } else {
            // A local repository path takes no second argument.
            if (arguments.size() > 1) {
                throw usageError();
            }
            gitDir = new File(arguments.get(0));
        }
    }

    private void setUrl(@NotNull String url, @Nullable String path) {
        String trimmed = url;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // A value that is not a URL after trimming leaves svnUrl null, yet gitDir is still set.
        svnUrl = isUrl(trimmed) ? trimmed : null;
        if (path != null) {
            gitDir = new File(path);
        } else {
            String name = svnUrl == null ? "" : SVNPathUtil.tail(svnUrl).trim();
            gitDir = new File((name.length() == 0 ? "project" : name) + ".git");
        }
    }

    private static boolean isUrl(@NotNull String value) {
        return SVNPathUtil.isURL(value);
    }

    @NotNull
    private static UsageException usageError() {
        return UsageException.create("expected arguments are: [--svn-url] SVN_PROJECT_URL [GIT_REPOS_PATH] or SVN_REPOS_PATH");
    }

    private long parseRevision() throws UsageException {
        String value = getValue(MINIMAL_REVISION_OPTION);
        if (value == null) {
            return -1;
        }
        try {
            // 0 and above pass. -1 means "not given" in getRevision, so negative values are
            // rejected.
            long revision = Long.parseLong(value);
            if (revision < 0) {
                throw UsageException.create("Minimal revision must be a positive number.");
            }
            return revision;
        } catch (NumberFormatException e) {
            // Non-numeric values and values outside the long range end up here.
            throw UsageException.create("Invalid minimal revision specified: " + e.getMessage());
        }
    }

    /**
     * "std" allows trunk, branches, tags and shelves; "directory" allows none of them; "auto" needs
     * a URL and allows only trunk.
     */
    private void validateLayout() throws UsageException {
        // With no layout option this is "std", so the std checks apply.
        String layout = getLayout();
        if (LAYOUT_STD.equals(layout)) {
            validateLayoutPath(getTrunk(), TRUNK_OPTION);
            validateLayoutPath(getBranches(), BRANCHES_OPTION);
            validateLayoutPath(getTags(), TAGS_OPTION);
            validateLayoutPath(getShelves(), SHELVES_OPTION);
        } else if (LAYOUT_DIRECTORY.equals(layout)) {
            if (getTrunk() != null || getBranches() != null || getTags() != null || getShelves() != null) {
                throw UsageException.create("layout type '%s' is not compatible with %s, %s, %s or %s options", layout,
                        TRUNK_OPTION.getLongName(), BRANCHES_OPTION.getLongName(), TAGS_OPTION.getLongName(), SHELVES_OPTION.getLongName());
            }
        } else if (LAYOUT_AUTO.equals(layout)) {
            // This relies on resolveArguments having run first, since that is where svnUrl is set.
            if (getSvnUrl() == null) {
                throw UsageException.create("layout type '%s' is only valid for remote Subversion repositories", layout);
            }
            if (getBranches() != null || getTags() != null || getShelves() != null) {
                throw UsageException.create("layout type '%s' is not compatible with %s, %s or %s options", layout,
                        BRANCHES_OPTION.getLongName(), TAGS_OPTION.getLongName(), SHELVES_OPTION.getLongName());
            }
            validateLayoutPath(getTrunk(), TRUNK_OPTION);
        } else {
            // Any other name is rejected here, including a known name in different case.
            throw UsageException.create("Invalid layout type '%s', specify one of [%s,%s,%s]", layout, LAYOUT_AUTO, LAYOUT_DIRECTORY, LAYOUT_STD);
        }
    }

    /**
     * A path like "trunk" or "project/trunk"; no leading, trailing or repeated slashes and no "."
     * or ".." segments.
     */
    private static void validateLayoutPath(@Nullable String path, @NotNull CommandOption option) throws UsageException {
        // Null means the option was not given, which passes.
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            throw UsageException.create("%s argument can't be empty", option.getPrefixedName());
        }
        if (path.startsWith("/") || path.endsWith("/")) {
            throw UsageException.create("%s argument should be a path of the form dir[/subdir[/subsubdir[...]]] with no leading or trailing slashes", option.getPrefixedName());
        }
        // Limit -1 keeps empty strings, so "a//b" yields an empty segment that is caught here.
        for (String segment : path.split("/", -1)) {
            if (segment.length() == 0) {
                throw UsageException.create("%s argument should not have repeated '/' characters", option.getPrefixedName());
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw UsageException.create("%s argument should not have '.' or '..' path segments", option.getPrefixedName());
            }
        }
    }

    // The options under the names 006 sync.LinkConfig reads them (002 twin command.ConfigureOptions
    // getSvnRepository/getSharedDaemonDir).

    public static final CommandOption SHARED_DAEMON_OPTION = CommandOption.create("shared-daemon", null, true);

    /**
     * The Subversion repository URL as a location; null when none is given.
     */
    @Nullable
    public com.miratra.svngitkit.core.fetch.RepositoryLocation getSyncOptions() {
        final String url = getSvnUrl();
        try {
            return url == null ? null : com.miratra.svngitkit.core.fetch.RepositoryLocation.fromDecodedString(url);
        } catch (com.miratra.svngitkit.core.error.PatternException e) {
            // The parse error becomes a usage error naming the URL; the original exception is not
            // kept as its cause.
            throw UsageException.create("Unable to parse SVN URL '%s'", url);
        }
    }

    /**
     * The shared daemon directory the repository is served by, made absolute; null when not given.
     */
    @Nullable
    public File getHooksDirectory() {
        final String dir = getValue(SHARED_DAEMON_OPTION);
        // Made absolute against the working directory at the time of the call.
        return dir == null ? null : new File(dir).getAbsoluteFile();
    }
}
