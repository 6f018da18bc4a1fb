/*
 * Links a Git repository to an SVN location by writing its translation configuration, supporting
 * files and daemon settings, and undoes the partial work if the run fails. Options come from
 * setters or loadConfig, and execute() then checks that no earlier link or configuration exists.
 * It backs up existing files, registers undo steps, picks one of three layout builders by mode and
 * saves the resulting ConfigSection. The layout builders, the authors file writer and the sync and
 * hook steps all read the same option fields. Automatic layout discovery opens SVN sessions
 * through a provider that turns cancellation into SVN cancel errors and back.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.cli.ConfigSource;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.PasswordCodec;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SyncSession;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.layout.generator.LayoutGenerator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.hook2.SvnRepositoryInitializer;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.hook2.NoteMappingStore;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.LinkException;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A one-shot command: the constructor applies defaults, callers then set options or call
 * loadConfig, and execute() writes everything. Every setter returns this so calls can be chained.
 */
public class LinkConfig extends BaseCommand<SubgitRepository> {

    /**
     * Used both as the single entry of the translator's authors list and as the key of the group
     * that receives the password file and SVN configuration directory.
     */
    private static final String DEFAULT_GROUP = "default";
    private static final String ENCODING = "UTF-8";
    private static final String APP_NAME = "subgit";

    /**
     * The SVN location that each layout builder writes into the translator settings;
     * configureAutoLayout also reads its URL directly.
     */
    private RepositoryLocation syncOptions;

    /**
     * Any negative value means no start revision; the layout builders write one only when
     * getStartRevision() is 0 or more.
     */
    private long startRevision;
    /**
     * Kept as -1 or a non-negative count by setLimit; configureSync turns it into an idle timeout
     * or lifts the launch timeout.
     */
    private int limit;
    /**
     * Written as the default domain and handed to writeAuthorsFile as the domain for generated
     * identities.
     */
    private String subPath;
    /**
     * When non-null, applyBasicSettings writes this file as the authors file instead of the
     * context's authors file; loadConfig fills it from the source's authors file.
     */
    private File gitDirectory;
    private String trunkPath;
    private String branchesPath;
    private String tagsPath;
    private String shelvesPath;
    /**
     * Added to the exclude paths after the layout is built, whichever mode was chosen.
     */
    private String excludePath;
    /**
     * Only loadConfig can set this. When non-null, execute() runs a HooksInstaller on it and
     * configureSync registers it as the shared directory.
     */
    private File hooksDirectory;

    /**
     * "directory" and "auto" pick their own layout builders; any other value, null included,
     * builds the full trunk, branches, tags and shelves layout.
     */
    private String mode;
    /**
     * Read only by configureAutoLayout, after the generator has already run.
     */
    private boolean dryRun;

    /**
     * Defaults are applied here so that a command that is never loaded still has -1 for start
     * revision and limit and the base class's default domain as its domain.
     */
    public LinkConfig(SubgitRepository ctx) {
        super(ctx);
        applyDefaults();
    }

    public LinkConfig setSyncOptions(RepositoryLocation syncOptions) {
        this.syncOptions = syncOptions;
        return this;
    }

    public RepositoryLocation getSyncOptions() {
        return syncOptions;
    }

    /**
     * Collapses every negative value to -1, so -5 reads back as -1 while 0 stays 0.
     */
    public long getStartRevision() {
        return startRevision < 0 ? -1 : startRevision;
    }

    public LinkConfig setStartRevision(long startRevision) {
        this.startRevision = startRevision;
        return this;
    }

    public LinkConfig setLimit(int limit) {
        // Normalised when stored: -7 becomes -1, and 0 stays 0, which configureSync writes as an
        // idle timeout of 0.
        this.limit = limit < 0 ? -1 : limit;
        return this;
    }

    public LinkConfig setSubPath(String subPath) {
        this.subPath = subPath;
        return this;
    }

    public LinkConfig setGitDirectory(File gitDirectory) {
        this.gitDirectory = gitDirectory;
        return this;
    }

    /**
     * Private, so the hooks directory can only come from a ConfigSource through loadConfig.
     */
    private LinkConfig setHooksDirectory(File hooksDirectory) {
        this.hooksDirectory = hooksDirectory;
        return this;
    }

    public LinkConfig setTrunkPath(String trunkPath) {
        this.trunkPath = trunkPath;
        return this;
    }

    public LinkConfig setBranchesPath(String branchesPath) {
        this.branchesPath = branchesPath;
        return this;
    }

    public LinkConfig setTagsPath(String tagsPath) {
        this.tagsPath = tagsPath;
        return this;
    }

    public LinkConfig setShelvesPath(String shelvesPath) {
        this.shelvesPath = shelvesPath;
        return this;
    }

    public LinkConfig setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public String getSubPath() {
        return subPath;
    }

    public File getGitDirectory() {
        return gitDirectory;
    }

    public File getHooksDirectory() {
        return hooksDirectory;
    }

    public String getTrunkPath() {
        return trunkPath;
    }

    public String getBranchesPath() {
        return branchesPath;
    }

    public String getTagsPath() {
        return tagsPath;
    }

    public String getShelvesPath() {
        return shelvesPath;
    }

    /**
     * Resets only the base options, start revision, limit, domain and the authors-file override.
     * Trunk, branch, tag and shelf paths, mode, dry run, exclude path and hooks directory keep
     * their current values.
     */
    public LinkConfig applyDefaults() {
        // Calls the base implementation directly; calling this class's resetOptions would recurse,
        // since it delegates back here.
        super.resetOptions();
        return this
                .setStartRevision(-1L)
                .setLimit(-1)
                .setSubPath(getDefaultDomain())
                .setGitDirectory(null);
    }

    /**
     * Only values that are present in the source override the current ones, except mode, sync
     * options, start revision and exclude path, which are always copied even when null. The sync options must be
     * set before execute() runs, because every layout reads the SVN location from them.
     */
    public LinkConfig loadConfig(ConfigSource config) {
        // The base options load first, using the base method directly for the same reason as in
        // applyDefaults, so the fields below override nothing the base sets.
        super.createFromConfig(config);

        String subPath = config.getDefaultDomain();
        if (subPath != null) {
            setSubPath(subPath);
        }

        // The source's authors file is stored in the gitDirectory field, which applyBasicSettings
        // later uses as the authors file path.
        File gitDirectory = config.getAuthorsFile();
        if (gitDirectory != null) {
            setGitDirectory(gitDirectory);
        }

        File hooksDirectory = config.getHooksDirectory();
        if (hooksDirectory != null) {
            setHooksDirectory(hooksDirectory);
        }

        String trunkPath = config.getTrunkPath();
        if (trunkPath != null) {
            setTrunkPath(trunkPath);
        }

        String branchesPath = config.getBranchesPath();
        if (branchesPath != null) {
            setBranchesPath(branchesPath);
        }

        String tagsPath = config.getTagsPath();
        if (tagsPath != null) {
            setTagsPath(tagsPath);
        }

        String shelvesPath = config.getShelvesPath();
        if (shelvesPath != null) {
            setShelvesPath(shelvesPath);
        }

        excludePath = config.getExcludePath();

        setMode(config.getMode());
        return setSyncOptions(config.getSyncOptions())
                .setStartRevision(config.getStartRevision());
    }

    public LinkConfig setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public String getMode() {
        return mode;
    }

    @Override
    public void execute() {
        // A directory at the config path is rejected before anything is touched, so no rollback
        // entries exist yet.
        final File configFile = getContext().getConfigFile();

        if (configFile.isDirectory()) {
            throw FormattedException.create("Cannot create configuration file at '%s'; it is a directory.", configFile);
        }

        RepositoryInfo info = null;

        final Repository repository = getSettings().getGitAccess().openRepository(getSettings().getGitLocation(), false);
        // A LinkException only means the Git repository carries no link, so info stays null and
        // the checks below pass; the repository is closed in every case.
        try {
            info = RepositoryLocator.locateFromGit(repository, getSettings().getGitAccess(), getSettings().getGitLocation());
        } catch (LinkException ignore) {
        } finally {
            repository.close();
        }

        // Any located info stops the run: a RepositoryLayout is reported as an existing SVN link,
        // anything else as an existing configuration.
        if (info != null) {
            if (info instanceof RepositoryLayout) {
                throw FormattedException.create("Git repository at '%s' is already linked to SVN repository at '%s'.", getContext().getRepositoryDirectory(), info.getRepositoryDirectory());
            } else {
                throw FormattedException.create("Git repository at '%s' is already configured.", getContext().getRepositoryDirectory());
            }
        }

        // A second check runs only when the repository directory has content, looking for a
        // local-mode layout; lookup errors leave info unchanged.
        if (getContext().getRepositoryDirectory().exists() &&
                !FileUtil.isEffectivelyEmpty(getContext().getRepositoryDirectory())) {
            try {
                info = RepositoryLocator.locateRepository(getContext().getRepositoryDirectory());
            } catch (TranslatorException ignore) {
            }

            if (info != null && info instanceof RepositoryLayout) {
                throw FormattedException.create("Git repository at '%s' is already configured for local mode.", getContext().getRepositoryDirectory());
            }
        }

        // An existing config file is renamed aside. Rollback then either renames the backup back
        // or, when there was no file, deletes whatever this run creates.
        FileBackup fileBackup = null;
        if (configFile.exists()) {
            fileBackup = FileUtil.moveToBackup(configFile);
        }

        if (fileBackup == null) {
            getRollback().add(new org.tmatesoft.translator.undo.DeleteFileUndo(configFile));
        } else {
            getReporter().onConfigFileBackedUp(fileBackup);
            getRollback().add(org.tmatesoft.translator.undo.RenameUndo.of(fileBackup));
        }

        // The workspace layout is also passed to configureHooks later, which needs its hooks
        // directory for GitLab.
        final WorkspaceLayout hookConfig = getSettings().getGitAccess().layoutFor(getSettings().getGitLocation());
        final ServiceType serviceType = hookConfig.getServiceType();

        if (serviceType != null) {
            Logger2.getInstance().info("Git repository is served by '%s' service.", serviceType);
        }
        getReporter().onServiceDetected(serviceType);

        // These directories are registered before anything is written into them, so a failure or
        // cancellation at any later step can remove them.
        getRollback().addPath(getContext().getSubgitDirectory());
        getRollback().addPath(getContext().getTempDirectory());
        getRollback().addPath(getContext().getLogsDirectory());
        getRollback().addPath(getContext().getLibDirectory());

        // Last cancellation point before the library directory may be updated.
        getCanceller().checkCancelled();

        final File libDir = getContext().getLibDirectory();
        // Stays true when there is no installation, so configureSync points the daemon at libDir.
        // It is false when the installation is missing or does not update, and the installation's
        // class path is used instead.
        boolean updatedLibs = true;


        if (hasInstallation()) {
            LibraryInstallation installation = LibraryInstallation.fromSession(getInstallation());
            updatedLibs = (installation != null) && installation.updateIfStale(libDir);
        }
        // The authors file is moved aside so that writeAuthorsFile, which writes only when the
        // file is absent, always creates a fresh one.
        File authorsFile = getContext().getAuthorsFile();
        FileBackup authorsFileBackup = null;
        if (authorsFile.exists()) {
            authorsFileBackup = FileUtil.moveToBackup(authorsFile);
        }

        // a backed up authors file without entries is deleted once linking is done
        boolean authorsFileIsNew = false;
        if (authorsFileBackup != null) {
            getRollback().add(org.tmatesoft.translator.undo.RenameUndo.of(authorsFileBackup));
            // If reading fails, the error is logged and authorsFileIsNew stays false, so the
            // backup is kept and reported like a file with entries.
            try {
                authorsFileIsNew = !com.miratra.svngitkit.core.internal.authors.AuthorMapFiles.read(authorsFileBackup.getFile()).iterator().hasNext();
            } catch (GitKitException2 e) {
                Logger2.getInstance().error(e);
            }
            if (!authorsFileIsNew) {
                getReporter().onAuthorsFileBackedUp(authorsFileBackup);
            }
        }

        // In auto mode the authors file is written by configureAutoLayout instead, with the
        // authors the generator found.
        if (!"auto".equals(getMode())) {
            writeAuthorsFile(Collections.<String>emptyList(), getSubPath());
        }

        File passwdFile = getContext().getPasswdFile();
        // An existing password file is left untouched; a new one is registered for rollback before
        // it is written.
        if (!passwdFile.exists()) {
            getRollback().addNewFile(passwdFile);
            writePasswordFile(passwdFile);
        }

        ConfigSection resolver = ConfigSection.forRepository(getLayout());
        // Captured before load(): it records whether a configuration file existed before this run,
        // and it gates the mapping-ref step at the end.
        final boolean reconfigure = resolver.getProjectContext().getConfigFile().exists();
        resolver.load();

        // Always called with false, so the configuration is saved as not shared.
        applyBasicSettings(resolver, false);

        if ("directory".equals(getMode())) {
            configureDirectoryLayout(resolver, serviceType);
        } else if ("auto".equals(getMode())) {
            configureAutoLayout(resolver, serviceType);
        } else {
            configureFullLayout(resolver, serviceType);
        }
        // Applied after the layout builder, so it joins any exclude paths the auto layout added.
        resolver.getTranslatorSettings().addExcludePath(excludePath);

        configureDefaultGroup(resolver);
        configureSync(resolver.getProjectContext(), libDir, updatedLibs);
        configureHooks(resolver, serviceType, hookConfig);

        // Last cancellation point; once the configuration is saved, the run goes on to the end.
        getCanceller().checkCancelled();

        // The resolver is reloaded after saving, and SettingsLoader.load below reads this same
        // resolver.
        resolver.save();
        resolver.load();

        final File sampleDir = getContext().getSampleDirectory();
        // Whether the sample directory existed is read before mkdirs, so rollback deletes it only
        // when this run created it.
        boolean sampleIsInplace = sampleDir.exists();
        sampleDir.mkdirs();

        getSettings().writeConfiguration(org.tmatesoft.translator.hook2.CancelCheck.DEFAULT);
        if (!sampleIsInplace) {
            getRollback().add(new org.tmatesoft.translator.undo.DeleteFileUndo(sampleDir));
        }
        getSettings().refresh();

        // A failed hook installation is logged but does not fail the link.
        try {
            if (getHooksDirectory() != null) {
                HooksInstaller hooksInstaller = new HooksInstaller(getHooksDirectory());
                hooksInstaller.initialize();
            }
        } catch (TranslatorException e) {
            Logger2.getInstance().error(e);
        }

        // The backup held no author entries, so it is removed rather than left next to the newly
        // written file.
        if (authorsFileIsNew) {
            try {
                SVNFileUtil.deleteFile(authorsFileBackup.getFile());
            } catch (SVNException e) {
                Logger2.getInstance().error(e);
            }
        }

        // Only on a first configuration: the Git repository is wrapped with the freshly loaded
        // settings, and RefUpdate2.setRef is applied to the mapping ref when that ref resolves to
        // a commit.
        if (!reconfigure) {
            GitSvnRepository gitContext = null;

            try {
                final SvnGitSettings svnGitSettings = SettingsLoader.load(resolver);
                gitContext = GitSvnRepository.wrap(getSettings().getGitAccess().openRepository(getSettings().getGitLocation(), true),
                        getSettings().getGitAccess().getDirectory(getSettings().getGitLocation()),
                        SvnSessionCallbacks.NULL, Config2.NOOP, true, true,
                        getSettings().getGitAccess().createContext(getSettings().getGitLocation(), svnGitSettings));

                if (gitContext.findCommitIdOrNull(NoteMappingStore.MAPPING_REF) != null) {
                    RefUpdate2.setRef(gitContext, NoteMappingStore.MAPPING_REF);
                }
            } catch (GitKitException2 e) {
                // Library errors become TranslatorExceptions; the finally block still closes the
                // wrapped repository.
                throw TranslatorException.wrap(e);
            } finally {
                if (gitContext != null) {
                    gitContext.close();
                }
            }
        }
    }

    /**
     * Acts only for GitLab with a known hooks directory, setting the Git dir to a sibling
     * "custom_hooks" folder; /srv/r.git/hooks gives /srv/r.git/custom_hooks.
     */
    private void configureHooks(
            @NotNull final ConfigSection resolver,
            @Nullable final ServiceType serviceType,
            @NotNull final WorkspaceLayout config) {
        final File hookDir = config.getHooksDir();
        if (serviceType == ServiceType.GITLAB && hookDir != null) {
            resolver.getTranslatorSettings().setGitDir(new File(hookDir.getAbsoluteFile().getParentFile(), "custom_hooks"));
        }
    }

    /**
     * Writes the catalog text after decoding, then a second line made from APP_NAME. A write
     * failure is only logged, so execute() goes on without the file.
     */
    private void writePasswordFile(@NotNull File passwdFile) {
        String string = PasswordCodec.decode(MessageCatalog.getInstance().getString("passwd"));
        try {
            SVNFileUtil.writeToFile(passwdFile, string + FileUtil.lineSeparator() + APP_NAME + " secret", ENCODING);
        } catch (SVNException e) {
            Logger2.getInstance().error(e);
        }
    }

    private void configureFullLayout(ConfigSection resolver, ServiceType service) {
        resolver.getTranslatorSettings().setSvnLocation(getSyncOptions());
        if (getStartRevision() >= 0) {
            resolver.getTranslatorSettings().setStartRevision(getStartRevision());
        }

        resolver.getTranslatorSettings().setTrunkMapping(getTrunkPath() == null ? "trunk:refs/heads/master" :
                getTrunkPath() + ":" + "refs/heads/master");
        resolver.getTranslatorSettings().setBranch(getBranchesPath() == null ? "branches/*:refs/heads/*" :
                getBranchesPath() + "/*:" + "refs/heads/*");
        resolver.getTranslatorSettings().setTag(getTagsPath() == null ? "tags/*:refs/tags/*" :
                getTagsPath() + "/*:" + "refs/tags/*");
        resolver.getTranslatorSettings().setShelvesMapping(getShelvesPath() == null ? "shelves/*:refs/shelves/*" :
                getShelvesPath() + "/*:" + "refs/shelves/*");

        configureTimeouts(resolver, service);
    }

    /**
     * Only a trunk mapping is written, with an empty SVN path, so the whole location maps to
     * refs/heads/master and no branch, tag or shelf mappings are set.
     */
    private void configureDirectoryLayout(ConfigSection resolver, ServiceType service) {
        resolver.getTranslatorSettings().setSvnLocation(getSyncOptions());
        if (getStartRevision() >= 0) {
            resolver.getTranslatorSettings().setStartRevision(getStartRevision());
        }

        resolver.getTranslatorSettings().setTrunkMapping(":refs/heads/master");

        configureTimeouts(resolver, service);
    }

    /**
     * Discovers the layout by scanning SVN history, then writes the discovered trunk, branch and
     * tag bindings, the shelf binding when one was found, and the excluded branches and paths.
     */
    private void configureAutoLayout(ConfigSection resolver, ServiceType service) {
        resolver.getTranslatorSettings().setSvnLocation(getSyncOptions());

        TranslatorSettings tr = resolver.getTranslatorSettings();
        if (getStartRevision() >= 0) {
            tr.setStartRevision(getStartRevision());
        }
        LayoutGenerator conv = new LayoutGenerator();
        // Cancellation of this command is checked through the generator, so a long scan can be
        // stopped.
        conv.setOptions(getCanceller()::checkCancelled);
        conv.setRepositoryProvider(createRepositoryOpener());
        conv.setGitLocation(getSettings().getGitLocation());
        conv.setGitAccess(getSettings().getGitAccess());
        conv.setUrl(getSyncOptions().getSvnUrl());
        // The batch size is never below 1: a minimal revision of 0 gives 1, while 500 gives 500.
        conv.setBatchSize(Math.max(1L, tr.getMinimalRevision()));

        // The trunk path may be null here and is passed with -1.
        conv.setTrunkPath(getTrunkPath(), -1L);
        conv.setListener(getProgressMonitor());

        conv.generate();
        if (dryRun) {
            conv.markDryRun();
        }
        org.tmatesoft.translator.chook.RepositoryLayout result = conv.getLayout();

        tr.setTrunkMapping(result.getFetchBinding().toString());
        tr.setBranches(toStringList(result.getBranchBindings()));
        tr.setTags(toStringList(result.getTagBindings()));
        if (result.getShelfBinding() != null) {
            tr.setShelvesMapping(result.getShelfBinding().toString());
        }

        for (String b : result.getExcludedBranches()) {
            tr.addExcludeBranch(b);
        }

        // The generator's excluded paths are cast unchecked to strings.
        for (String ignore : (Collection<String>) conv.getExcludedPaths()) {
            tr.addExcludePath(ignore);
        }

        configureTimeouts(resolver, service);

        // Called after the generator runs, so the new authors file lists every author it
        // collected.
        writeAuthorsFile(conv.getAuthors(), getSubPath());
    }

    /**
     * Writes nothing when the authors file already exists. Otherwise it writes the catalog header
     * and one "svnName = Name <email>" line per author the factory can map, skipping null authors
     * and unmapped ones.
     */
    private void writeAuthorsFile(Collection<String> authors, String email) {
        // A null domain becomes "localhost", and other values are trimmed, so " corp " becomes
        // "corp". A domain left empty after trimming gets the header only.
        String svnDomain = email == null ? "localhost" : email.trim();
        File authorsFile = getContext().getAuthorsFile();
        StringBuilder builder = new StringBuilder();
        final com.miratra.svngitkit.core.internal.authors.IdentityResolver mapper = new PersonIdentFactory(svnDomain);

        if (!authorsFile.exists()) {
            getRollback().addNewFile(authorsFile);

            String string = PasswordCodec.decode(MessageCatalog.getInstance().getString("authors"));
            builder.append(string);
            builder.append(FileUtil.lineSeparator());

            if (!authors.isEmpty() && !"".equals(svnDomain)) {
                for (String author : authors) {
                    if (author == null) {
                        continue;
                    }
                    PersonIdent ident = mapper.mapIdent(
                            author, svnDomain, new Date());
                    if (ident != null) {
                        builder.append(author);
                        builder.append(" = ");
                        builder.append(ident.getName());
                        builder.append(" <");
                        builder.append(ident.getEmailAddress());
                        builder.append(">");
                        builder.append(FileUtil.lineSeparator());
                    }
                }
            }
            try {
                SVNFileUtil.writeToFile(authorsFile, builder.toString(), ENCODING);
            } catch (SVNException e) {
                Logger2.getInstance().error(e);
            }
        }
    }

    /**
     * Reuses the configured SVN access's authentication manager and tunnel provider when present.
     * Otherwise it builds a default manager on the user's SVN configuration directory that prompts
     * for credentials.
     */
    private RepositoryProvider createRepositoryOpener() {
        final ISVNAuthenticationManager authenticationManager;
        final ISVNTunnelProvider tunnelProvider;

        if (getSettings().getSvnAccess() != null) {
            authenticationManager = getSettings().getSvnAccess().getAuthenticationManager();
            tunnelProvider = getSettings().getSvnAccess().getTunnelProvider();
        } else {
            final DefaultSVNAuthenticationManager defaultAuthManager = new DefaultSVNAuthenticationManager(SVNWCUtil.getDefaultConfigurationDirectory(), false, null, (char[]) null, null, null) {

                @Override
                public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
                    try {
                        // Each first authentication request checks for cancellation first, so a
                        // cancelled run stops before it prompts.
                        getCanceller().checkCancelled();
                    } catch (CancelledException e) {
                        throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
                    }
                    return super.getFirstAuthentication(kind, realm, url);
                }
            };
            defaultAuthManager.setAuthenticationProvider(new org.tmatesoft.translator.auth.PromptingAuthProvider(true));

            authenticationManager = defaultAuthManager;
            tunnelProvider = new DefaultSVNOptions();
        }

        // Each call opens a new SVN session, initializes it from the settings and installs a
        // canceller that turns this command's cancellation into an SVN cancel error.
        return new RepositoryProvider() {

            @Override
            public SVNRepository openRepository(SVNURL url) {
                SVNRepository svnRepository;
                try {
                    svnRepository = SVNRepositoryFactory.create(url);
                    SvnRepositoryInitializer.initialize(svnRepository, getSettings(), null);

                    svnRepository.setCanceller(new ISVNCanceller() {
                        @Override
                        public void checkCancelled() throws SVNCancelException {
                            try {
                                getCanceller().checkCancelled();
                            } catch (CancelledException e) {
                                throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
                            }
                        }
                    });
                } catch (SVNException e) {
                    // An SVN error caused by a cancel turns back into a CancelledException; any
                    // other SVN error is wrapped as a TranslatorException.
                    if (e.getCause() instanceof SVNCancelException) {
                        throw new CancelledException(e.getMessage());
                    }
                    throw TranslatorException.wrap(e);
                }

                // The manager and tunnel provider chosen above are set last, after the
                // initializer, and are shared by every session this provider opens.
                svnRepository.setAuthenticationManager(authenticationManager);
                svnRepository.setTunnelProvider(tunnelProvider);
                return svnRepository;
            }
        };
    }

    /**
     * Keeps the iteration order of the bindings, so branch and tag mappings are written in the
     * order the layout returned them.
     */
    private static List<String> toStringList(Collection<com.miratra.svngitkit.core.fetch.BranchBinding> c) {
        List<String> res = new ArrayList<String>();
        for (com.miratra.svngitkit.core.fetch.BranchBinding m : c) {
            res.add(m.toString());
        }
        return res;
    }

    /**
     * Fixed values whatever the service: fetch interval 60, connect timeout 5*60 = 300 and read
     * timeout 10*60 = 600. HTTP spooling and keeping Git commit times are turned off.
     */
    private void configureTimeouts(ConfigSection resolver, ServiceType service) {
        resolver.getTranslatorSettings().setFetchInterval(60L);
        resolver.getTranslatorSettings().setConnectTimeout(5 * 60L);
        resolver.getTranslatorSettings().setReadTimeout(10 * 60L);

        resolver.getTranslatorSettings().setHttpSpooling(false);
        resolver.getTranslatorSettings().setKeepGitCommitTime(false);
    }

    /**
     * The default group gets the password file, and the user's SVN configuration directory when
     * one is found; otherwise the group is set to skip that directory.
     */
    private void configureDefaultGroup(ConfigSection resolver) {
        resolver.getTranslatorSettings().setAuthors(Collections.singletonList(DEFAULT_GROUP));
        resolver.getGroup(DEFAULT_GROUP).setPasswordsFile(getContext().getPasswdFile());

        File configDir = SVNWCUtil.getDefaultConfigurationDirectory();
        if (configDir != null) {
            resolver.getGroup(DEFAULT_GROUP).setSkipConfigDirectory(false);
            resolver.getGroup(DEFAULT_GROUP).setSubversionConfigurationDirectory(configDir);
        } else {
            resolver.getGroup(DEFAULT_GROUP).setSkipConfigDirectory(true);
        }
    }

    /**
     * The authors-file override wins over the context's authors file; the same encoding is used
     * for the authors file and the configuration. The returned resolver is the one passed in.
     */
    private ConfigSection applyBasicSettings(ConfigSection resolver, boolean reconfigure) {
        resolver.setShared(reconfigure);
        resolver.setLogsDirectory(getContext().getLogsDirectory());

        File authorsFile = getGitDirectory() != null ? getGitDirectory() : getContext().getAuthorsFile();
        resolver.setAuthorsFile(authorsFile);
        resolver.setAuthorsEncoding(ENCODING);
        resolver.setDefaultDomain(getSubPath());
        resolver.setEncoding(ENCODING);
        return resolver;
    }

    /**
     * The daemon gets either the updated lib directory or, when the libraries were not updated,
     * the installation's class path.
     */
    private void configureSync(ProjectContext projectContext, File libDir, boolean updateLibDir) {
        SyncSession syncSession = new SyncSession(projectContext);
        syncSession.setPidFile(getLayout().getDaemonPidFile());
        // A negative limit writes no idle timeout, so the daemon stops once idle, and lifts the
        // launch timeout (as the 002 twin DirectoryUtil.configureSyncSource does).
        if (getLimit() < 0) {
            syncSession.disableLaunchTimeout();
        } else {
            // A limit of 30 gives an idle timeout of 30.
            syncSession.setIdleTimeout(getLimit());
        }
        if (updateLibDir) {
            syncSession.setLibDirectory(libDir);
        } else {
            syncSession.setClasspath(getInstallation().getClassPath());
        }
        if (getHooksDirectory() != null) {
            syncSession.setSharedDirectory(getHooksDirectory());
        }
        // Environment Java options are applied after all the other session settings.
        syncSession.applyEnvJavaOptions();
    }

    /**
     * The repository this step links (its Git access and location, credentials and configuration
     * writing); getContext() names the same object, getLayout() its file layout.
     */
    @NotNull
    private SubgitRepository getSettings() {
        return getContext();
    }

    /**
     * The platform the program runs on: its class path is the installation the lib directory is
     * updated from.
     */
    @NotNull
    private org.tmatesoft.translator.util.Config2 getInstallation() {
        return getContext().getContext();
    }

    @Override
    public BaseCommand createFromConfig(ConfigSource config) {
        // Delegates to loadConfig, which calls the base createFromConfig directly, so this
        // override is not re-entered.
        return loadConfig(config);
    }

    @Override
    public BaseCommand resetOptions() {
        // Delegates to applyDefaults, which calls the base resetOptions directly, so this override
        // is not re-entered.
        return applyDefaults();
    }
}
