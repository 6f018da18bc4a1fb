/*
 * Parses the "map" command's arguments. Without the author option, the first argument is the query
 * and an optional second one names the repository. The query is an SVN URL, a "refs/..." Git ref
 * optionally followed by ":" and a name, or a relative SVN path. With the author option there are
 * zero or one arguments, the repository. configure checks the counts, and the query is parsed
 * lazily on the first getter call, with errors raised as UsageException.
 */
package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.List;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.cli.RepositoryOptions;

public class MapOptions extends org.tmatesoft.translator.process.CommandParser implements RepositoryOptions {

    public static final org.tmatesoft.translator.process.CommandOption AUTHOR_OPTION = org.tmatesoft.translator.process.CommandOption.create("author", null, true);
    /**
     * Set only after a successful parse, so after a failure the next getter parses again and
     * throws again.
     */
    private boolean initialized;
    private RepositoryLocation svnUrl;
    private String svnPath;
    private Ref2 gitRef;
    private String gitRefName;

    public MapOptions(org.tmatesoft.translator.process.CommandLine definition) throws org.tmatesoft.translator.util.TranslatorException {
        super(definition);
    }

    @Override
    protected org.tmatesoft.translator.process.CommandOption lookupOption(String name, boolean required) {
        return findOption(name, required, MapCommand.COMMAND.getOptions());
    }

    @Override
    protected void configure() throws org.tmatesoft.translator.util.UsageException {
        // Without author, "url repo" passes while no arguments or three arguments are rejected;
        // with author, a single repository passes while two arguments are rejected.
        if (!hasAuthorOption()) {
            if (getTargets().isEmpty()) {
                throw org.tmatesoft.translator.util.UsageException.create("Neither repository neither query SVN URL nor path specified.");
            }
            if (getTargets().size() > 2) {
                throw org.tmatesoft.translator.util.UsageException.create("Wrong number of arguments (1 or 2 arguments expected).");
            }
        } else if (getTargets().size() > 1) {
            throw org.tmatesoft.translator.util.UsageException.create("Wrong number of targets (0 or 1 targets expected when '%s' option is specified).", new Object[]{AUTHOR_OPTION.getName()});
        }
    }

    private boolean hasAuthorOption() {
        return getValue(AUTHOR_OPTION) != null;
    }

    /**
     * In author mode it returns without parsing, so all four query fields stay null. Only the
     * first target is parsed here; the second belongs to getRepository.
     */
    private void parseTarget() {
        try {
            if (this.initialized || hasAuthorOption()) {
                return;
            }
            // An empty argument list is already rejected by configure when the author
            // option is absent.
            String targetString = getTargets().get(0);
            // URLs are tested first, so a URL is never read as a ref or a relative path.
            if (SVNPathUtil.isURL(targetString)) {
                try {
                    this.svnUrl = RepositoryLocation.fromDecodedString(targetString);
                } catch (GitKitException2 e) {
                    throw org.tmatesoft.translator.util.UsageException.wrap(e);
                }
            } else if (targetString.startsWith("refs/")) {
                // The split is at the first colon, so "refs/heads/x:dir/f" gives ref
                // "refs/heads/x" and name "dir/f", and any later colons stay in the name.
                if (targetString.contains(":")) {
                    int delimiter = targetString.indexOf(':');
                    assert (delimiter >= 0);
                    String qualifiedName = targetString.substring(0, delimiter);
                    try {
                        this.gitRef = Ref2.fromName(qualifiedName);
                    } catch (GitKitException2 e) {
                        throw org.tmatesoft.translator.util.UsageException.wrap(e);
                    }
                    this.gitRefName = targetString.substring(delimiter + 1);
                } else {
                    try {
                        this.gitRef = Ref2.fromName(targetString);
                    } catch (GitKitException2 e) {
                        throw org.tmatesoft.translator.util.UsageException.wrap(e);
                    }
                    // An empty name rather than null keeps MapCommand's ref query branch
                    // reachable.
                    this.gitRefName = "";
                }
            } else if (targetString.startsWith("/")) {
                throw org.tmatesoft.translator.util.UsageException.create("SVN path specified should be relative to SVN URL (so it can't start with '/')", new Object[0]);
            } else {
                this.svnPath = targetString;
            }
            this.initialized = true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public File getRepository() {
        List targets = getTargetFiles();
        if (!hasAuthorOption()) {
            if (targets.size() < 2) {
                return null;
            }
            return (File) targets.get(1);
        }
        if (targets.size() < 1) {
            return null;
        }
        return (File) targets.get(0);
    }

    public Ref2 getGitRef() {
        parseTarget();
        return this.gitRef;
    }

    public String getGitRefName() {
        parseTarget();
        return this.gitRefName;
    }

    public RepositoryLocation getSvnUrl() {
        parseTarget();
        return this.svnUrl;
    }

    public String getSvnPath() {
        parseTarget();
        return this.svnPath;
    }

    public String getAuthor() {
        return getValue(AUTHOR_OPTION);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
