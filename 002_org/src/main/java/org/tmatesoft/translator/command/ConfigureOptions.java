/*
 * Parses and checks the configure command line. Positional arguments and --svn-url choose either a
 * remote Subversion URL with a derived or given Git path, or a local repository path; the minimal
 * revision and layout options are then checked. initialize runs these steps in order, so
 * svnRepository and gitReposPath are set before the layout check reads them. Getters return raw
 * option values, with "std" as the default layout and -1 when no minimal revision is set. Errors
 * are FormattedMessageExceptions, some of them thrown unchecked through sneakyThrow.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureOptions extends AbstractCommand implements RepositoryFileSource {

    public static final CommandOption MINIMAL_REVISION = CommandOption.createWithFlag("minimal-revision", null, true, true);
    public static final CommandOption SVN_URL = CommandOption.createWithFlags("svn-url", null, true, true, false);
    public static final CommandOption DEFAULT_DOMAIN = CommandOption.create("default-domain", null, true);
    public static final CommandOption AUTHORS_FILE = CommandOption.create("authors-file", null, true);
    public static final CommandOption TRUNK = CommandOption.create("trunk", "T", true);
    public static final CommandOption BRANCHES = CommandOption.create("branches", "b", true);
    public static final CommandOption TAGS = CommandOption.create("tags", "t", true);
    public static final CommandOption SHELVES = CommandOption.createWithFlag("shelves", null, true, false);
    public static final CommandOption SHARED_DAEMON = CommandOption.createWithFlag("shared-daemon", "d", true, true);
    public static final CommandOption LAYOUT = CommandOption.createWithFlag("layout", null, true, true);
    /**
     * These are the values accepted by --layout; "std" is also used when the option is absent.
     */
    public static final String LAYOUT_STD = "std";
    public static final String LAYOUT_DIRECTORY = "directory";
    public static final String LAYOUT_AUTO = "auto";

    /**
     * Only resolveArguments sets this, and it stays null in local mode.
     */
    private RepositoryLocation svnRepository;
    private File gitReposPath;

    public ConfigureOptions(CommandLineInput input) throws TranslatorException {
        super(input);
    }

    @Override
    protected CommandOption findOption(String option, boolean longOpt) {
        // Only options listed in ConfigureCommand.PIPELINE can be found here.
        return findOptionIn(option, longOpt, ConfigureCommand.PIPELINE.getOptions());
    }

    @Override
    protected void initialize() throws FormattedMessageException {
        // The order matters: the "auto" case of validateLayout needs svnRepository from
        // resolveArguments. parseMinimalRevision runs here only to reject a bad value early, and
        // its result is discarded.
        resolveArguments();
        parseMinimalRevision();
        validateLayout();
    }

    /**
     * "std" checks the form of each given path, "directory" forbids all four path options, and
     * "auto" needs a remote URL and allows only trunk, whose form it checks. Any other value, such
     * as "standard", is rejected.
     */
    private void validateLayout() throws FormattedMessageException {
        String layout = getLayout();
        if ("std".equals(layout)) {
            validateLayoutPath(getTrunk(), TRUNK);
            validateLayoutPath(getBranches(), BRANCHES);
            validateLayoutPath(getTags(), TAGS);
            validateLayoutPath(getShelves(), SHELVES);
        } else if ("directory".equals(layout)) {
            if (getTrunk() != null || getBranches() != null || getTags() != null || getShelves() != null) {
                throw FormattedMessageException.create("layout type '%s' is not compatible with %s, %s, %s or %s options", layout, TRUNK.getLongName(), BRANCHES.getLongName(), TAGS.getLongName(), SHELVES.getLongName());
            }
        } else if ("auto".equals(layout)) {
            if (getSvnRepository() == null) {
                throw FormattedMessageException.create("layout type '%s' is only valid for remote Subversion repositories", layout);
            } else if (getBranches() != null || getTags() != null || getShelves() != null) {
                throw FormattedMessageException.create("layout type '%s' is not compatible with %s, %s or %s options", layout, BRANCHES.getLongName(), TAGS.getLongName(), SHELVES.getLongName());
            } else {
                // just test that --trunk is a valid path
                validateLayoutPath(getTrunk(), TRUNK);
            }
        } else {
            throw FormattedMessageException.create("Invalid layout type '%s', specify one of [auto,directory,std]", layout);
        }
    }

    private void resolveArguments() throws FormattedMessageException {
        final String svnUrl = getValue(SVN_URL);
        if (svnUrl != null) {
            // With --svn-url at most one positional argument is allowed, and it must not be a URL.
            if (getPositionalArgs().size() > 1) {
                throwUsageError();
            } else if (getPositionalArgs().size() == 1 && !addPositional(getPositionalArgs().get(0))) {
                throwUsageError();
            }
            svnRepository = parseSvnUrl(svnUrl);
            gitReposPath = new File(getPositionalArgs().isEmpty() ?
                    deriveReposName(svnRepository) :
                        getPositionalArgs().get(0));
        } else if (getPositionalArgs().isEmpty() || getPositionalArgs().size() > 2) {
            throwUsageError();
        } else {
            if (lookupOption(getPositionalArgs().get(0))) {
                if (getPositionalArgs().size() > 2) {
                    throwUsageError();
                } else if (getPositionalArgs().size() == 2 && !addPositional(getPositionalArgs().get(1))) {
                    throwUsageError();
                }
                svnRepository = parseSvnUrl(getPositionalArgs().get(0));
                gitReposPath = new File(getPositionalArgs().size() == 1 ?
                        deriveReposName(svnRepository) :
                            getPositionalArgs().get(1));
            } else if (addPositional(getPositionalArgs().get(0))) {
                if (getPositionalArgs().size() > 1) {
                    throwUsageError();
                }
                gitReposPath = new File(getPositionalArgs().get(0));
            }
        }
    }

    private void throwUsageError() throws FormattedMessageException {
        throw FormattedMessageException.create("expected arguments are: [--svn-url] SVN_PROJECT_URL [GIT_REPOS_PATH] or SVN_REPOS_PATH");
    }

    private boolean lookupOption(String optValue) {
        // A value counts as a remote location exactly when SVNPathUtil.isURL accepts it.
        return SVNPathUtil.isURL(optValue);
    }

    private boolean addPositional(String optValue) {
        return !lookupOption(optValue);
    }

    /**
     * Takes the last segment of the URL path, trimmed, and appends ".git", so the path /r/proj
     * gives proj.git. A null URL or an empty tail gives project.git.
     */
    private String deriveReposName(RepositoryLocation url) {
        String name = url == null ? "" : SVNPathUtil.tail(url.getPath()).trim();
        if ("".equals(name)) {
            name = "project";
        }
        return name + ".git";
    }

    @Override
    public File getFile() {
        // When help is requested no target is reported, whatever the arguments.
        if (hasHelp()) {
            return null;
        }
        return gitReposPath;
    }

    public long getMinimalRevision() {
        // The value is parsed again on every call; an invalid value is logged and read as -1, the
        // same as an absent one.
        try {
            return parseMinimalRevision();
        } catch (FormattedMessageException e) {
            Log.getInstance().logException(e);
            return -1;
        }
    }

    public RepositoryLocation getSvnRepository() {
        return svnRepository;
    }

    public String getDefaultDomain() {
        return getValue(DEFAULT_DOMAIN);
    }

    public File getSharedDaemonDir() {
        String dir = getValue(SHARED_DAEMON);
        if (dir == null) {
            return null;
        }
        return new File(dir).getAbsoluteFile();
    }

    public File getAuthorsFile() {
        String file = getValue(AUTHORS_FILE);
        if (file == null) {
            return null;
        }
        return new File(file);
    }

    public String getLayout() {
        return getValue(LAYOUT) == null ? "std" : getValue(LAYOUT);
    }

    public String getTrunk() {
        return getValue(TRUNK);
    }

    public String getBranches() {
        return getValue(BRANCHES);
    }

    public String getTags() {
        return getValue(TAGS);
    }

    public String getShelves() {
        return getValue(SHELVES);
    }

    /**
     * An absent value gives -1 and "100" gives 100. "-5" fails the range check, and "abc" fails
     * parsing with the NumberFormatException message appended. Zero is accepted.
     */
    private long parseMinimalRevision() throws FormattedMessageException {
        String value = getValue(MINIMAL_REVISION);
        if (value != null) {
            try {
                long r = Long.parseLong(value);
                if (r < 0) {
                    throw FormattedMessageException.create("Minimal revision must be a positive number.");
                }
                return r;
            } catch (NumberFormatException e) {
                throw FormattedMessageException.create("Invalid minimal revision specified: " + e.getMessage());
            }
        }
        return -1;
    }

    private RepositoryLocation parseSvnUrl(String url) {
        try {
            // A parse failure becomes a FormattedMessageException that names the URL and is thrown
            // unchecked, so it leaves the callers above without being declared.
            return url != null ? RepositoryLocation.fromDecodedString(url) : null;
        } catch (GitKitException2 e) {
            throw sneakyThrow(FormattedMessageException.create("Unable to parse SVN URL '%s'", url));
        }
    }

    private void validateLayoutPath(String path, CommandOption option) {
        // null means the option was not given, so it passes. The checks run in order (empty,
        // leading or trailing '/', then each segment), so "a//b" fails on the empty segment and
        // "a/../b" on "..".
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            throw sneakyThrow(FormattedMessageException.create(option.getPrefixedName() + " argument can't be empty"));
        }
        if (path.startsWith("/") || path.endsWith("/")) {
            throw sneakyThrow(FormattedMessageException.create(option.getPrefixedName() + " argument should be a path of the form dir[/subdir[/subsubdir[...]]] with no leading or trailing slashes"));
        }
        for (String component : PathUtils.segments(path)) {
            if (component.length() == 0) {
                throw sneakyThrow(FormattedMessageException.create(option.getPrefixedName() + " argument should not have repeated '/' characters"));
            } else if (component.equals(".") || component.equals("..")) {
                throw sneakyThrow(FormattedMessageException.create(option.getPrefixedName() + " argument should not have '.' or '..' path segments"));
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
