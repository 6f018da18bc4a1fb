/*
 * Configures a Git repository for SVN mirroring and writes the translator configuration for it.
 * prepareRepository, which is static, makes sure the target directory is an empty directory or a
 * bare Git repository. The instance is a builder: resetDefaults or loadSettings fill the SVN URL,
 * start revision, layout paths and other options, and execute later copies them into
 * SubGitStorage. execute rejects a repository that is already configured or linked, and moves an
 * existing configuration directory and authors file to backups while registering rollback actions.
 * It then writes the authors and passwd files and fills the storage according to the layout mode
 * (directory, auto or standard mappings). Finally it saves the storage and, when a shared daemon
 * directory was given, creates the shared daemon repository.
 */
package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.authors.AuthorMapFiles;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.command.ConfigureOptions;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.rollback.DeleteFileAction;
import org.tmatesoft.translator.rollback.RenameAction;
import org.tmatesoft.translator.config.SubgitConfig;
import org.tmatesoft.translator.config.TextNormalizer;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.layout.generator.LayoutGenerator;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.auth.PromptingAuthProvider;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class DirectoryUtil extends RepositoryTask {

  private static final String DEFAULT_GROUP = "default";
  private static final String SUBGIT_NAME = "subgit";

  /**
   * SVN repository to mirror; in auto mode the layout generator also reads its URL.
   */
  private RepositoryLocation svnLocation;
  /**
   * Negative means unset; the getter collapses every negative value to -1.
   */
  private long startRevision;
  /**
   * Held as -1 or a non-negative count; configureSyncSource uses it as the idle timeout.
   */
  private int batchSize;
  /**
   * Default mail domain for generated author identities; set to localHostName() by resetDefaults.
   */
  private String host;
  /**
   * Holds the authors file given in the options; when set, applyBaseSettings stores it instead of
   * the configured authors file path.
   */
  private File svnDir;
  private String trunkPath;
  private String branchesPath;
  private String tagsPath;
  private String shelvesPath;
  /**
   * Shared daemon directory; it has only a private setter, so loadSettings is the only way it gets
   * a value.
   */
  private File hooksDir;
  /**
   * Layout mode string that execute dispatches on; "directory" and "auto" are special and anything
   * else, null included, selects the standard mappings.
   */
  private String layout;

  public DirectoryUtil(SubGitRepository repository) {
    super(repository);
    resetDefaults();
  }

  public DirectoryUtil setSvnLocation(RepositoryLocation svnLocation) {
    this.svnLocation = svnLocation;
    return this;
  }

  public RepositoryLocation getSvnLocation() {
    return svnLocation;
  }

  public long getStartRevision() {
    // Callers test getStartRevision() >= 0 to decide whether a minimal revision is written, so -5
    // and -1 both mean that no minimal revision is set.
    return startRevision < 0 ? -1 : startRevision;
  }

  public DirectoryUtil setStartRevision(long startRevision) {
    this.startRevision = startRevision;
    return this;
  }

  public DirectoryUtil setBatchSize(int batchSize) {
    // For example -7 becomes -1, which configureSyncSource turns into an infinite launch timeout.
    this.batchSize = batchSize < 0 ? -1 : batchSize;
    return this;
  }

  public DirectoryUtil setHost(String host) {
    this.host = host;
    return this;
  }

  public DirectoryUtil setSvnDir(File svnDir) {
    this.svnDir = svnDir;
    return this;
  }

  private DirectoryUtil setHooksDir(File hooksDir) {
    this.hooksDir = hooksDir;
    return this;
  }

  public DirectoryUtil setTrunkPath(String trunkPath) {
    this.trunkPath = trunkPath;
    return this;
  }

  public DirectoryUtil setBranchesPath(String branchesPath) {
    this.branchesPath = branchesPath;
    return this;
  }

  public DirectoryUtil setTagsPath(String tagsPath) {
    this.tagsPath = tagsPath;
    return this;
  }

  public DirectoryUtil setShelvesPath(String shelvesPath) {
    this.shelvesPath = shelvesPath;
    return this;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public String getHost() {
    return host;
  }

  public File getSvnDir() {
    return svnDir;
  }

  public File getHooksDir() {
    return hooksDir;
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
   * Runs the superclass defaults first, then unsets the start revision and batch size, takes the
   * local host name as the domain and clears the authors file override. The layout paths and hooks
   * directory are left as they were.
   */
  public DirectoryUtil resetDefaults() {
    super.withDefaults();
    return setStartRevision(-1)
        .setBatchSize(-1)
        .setHost(localHostName())
        .setSvnDir((File) null);
  }

  /**
   * Only non-null options overwrite the current values, so defaults from resetDefaults survive
   * when an option is absent. Layout, SVN location and start revision are always replaced, even by
   * null.
   */
  public DirectoryUtil loadSettings(ConfigureOptions translatorOptions) {
    super.withFlags(translatorOptions);

    final String host = translatorOptions.getDefaultDomain();
    if (host != null) {
      setHost(host);
    }
    // The authors file option ends up in svnDir.
    final File svnDir = translatorOptions.getAuthorsFile();
    if (svnDir != null) {
      setSvnDir(svnDir);
    }
    final File hooksDir = translatorOptions.getSharedDaemonDir();
    if (hooksDir != null) {
      setHooksDir(hooksDir);
    }
    final String trunkPath = translatorOptions.getTrunk();
    if (trunkPath != null) {
      setTrunkPath(trunkPath);
    }
    final String branchesPath = translatorOptions.getBranches();
    if (branchesPath != null) {
      setBranchesPath(branchesPath);
    }
    final String tagsPath = translatorOptions.getTags();
    if (tagsPath != null) {
      setTagsPath(tagsPath);
    }
    final String shelvesPath = translatorOptions.getShelves();
    if (shelvesPath != null) {
      setShelvesPath(shelvesPath);
    }
    // Not guarded by a null check, so a missing layout option resets any earlier setLayout call.
    setLayout(translatorOptions.getLayout());

    return setSvnLocation(translatorOptions.getSvnRepository())
        .setStartRevision(translatorOptions.getMinimalRevision());
  }

  public DirectoryUtil setLayout(String layout) {
    this.layout = layout;
    return this;
  }

  public String getLayout() {
    return layout;
  }

  @SneakyThrows
  public static File prepareRepository(File dir) {
    if (dir.isFile()) {
      throw FormattedMessageException.create("Cannot configure '%s', it is not a directory, it is a file.", dir);
    }

    if (dir.isDirectory()) {
      if (FileUtil.isEffectivelyEmpty(dir)) {
        createBareRepository(dir);
      } else {
        // Null when no Git directory can be found, which falls through to the error below.
        final File gitDir = GitRepoLayout.findGitDir(dir);
        if (gitDir != null) {
          final org.eclipse.jgit.lib.Repository repo;

          RepositoryBuilder builder = new RepositoryBuilder();
          // setMustExist(true) makes build() fail with an IOException instead of creating
          // anything, so a broken repository is reported as "not a Git repository".
          builder.setMustExist(true);
          builder.setGitDir(gitDir);

          try {
            CommitBuilders.configure(builder);
            builder.setup();
            repo = builder.build();
          } catch (IOException ie) {
                throw FormattedMessageException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", dir);
          }

          // A repository with a working tree is refused rather than modified.
          if (!repo.isBare()) {
                throw FormattedMessageException.create("Cannot configure Git repository at '%s', it is not bare.", dir);
          } else {
            configureRepository(repo);
          }
        } else {
                throw FormattedMessageException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", dir);
        }
      }
    } else {
      createBareRepository(dir);
    }

    return dir;
  }

  @SneakyThrows
  private static void createBareRepository(File dir) {
    final RepositoryBuilder builder = new RepositoryBuilder();
    
    org.eclipse.jgit.lib.Repository repo;

    builder.setMustExist(false);
    builder.setGitDir(dir);
    builder.setBare();
    try {
      CommitBuilders.configure(builder);
      builder.setup();
      repo = builder.build();
      repo.create(true);
    } catch (IOException ex) {
      throw FormattedMessageException.createWithCause(ex, "Cannot create bare Git repository at '%s' : %s", dir, ex.getMessage());
    }

    configureRepository(repo);
  }

  /**
   * The boolean tells FileUtil whether a "git" executable is missing. Failures are only logged, so
   * the configure flow continues with a partly written config.
   */
  private static void configureRepository(org.eclipse.jgit.lib.Repository repo) {
    try {
      final StoredConfig config = repo.getConfig();
      FileUtil.configureRepository(config, !CommitBuilders.isGitAvailable("git"));
      config.save();
    } catch (IOException ignore) {
      Log.getInstance().logException(ignore);
    }
  }

  @Override
  @SneakyThrows
  public void execute() {
    final File configDir = getConfig().getConfigDir();

    // The configuration path must be a file or absent; an existing directory with that name aborts
    // before anything is changed.
    if (configDir.isDirectory()) {
          throw ContextException.create("Cannot create configuration file at '%s'; it is a directory.", configDir);
    }

    RepositoryLocator locator = null;
    try {
      // the lookup may throw FileException without declaring it
      if (false) {
        throw (FileException) null;
      }
      // A FileException from the lookup leaves locator null, which is treated as "not linked".
      locator = RepositoryLocator.fromGitRepository(getConfig().getRootDir());
    } catch (FileException e) {
    }

    if (locator != null) {
      // If the locator points back at the root itself, the repository is already configured;
      // otherwise it is linked elsewhere. Both cases abort.
      if (locator.getTempDir().equals(getConfig().getRootDir())) {
          throw ContextException.create("Git repository at '%s' is already configured.", getConfig().getRootDir());
      }
          throw ContextException.create("Git repository at '%s' is already linked to SVN repository at '%s'.", getConfig().getRootDir(), locator.getTempDir());
    }

    // Only a non-empty existing root is probed, so a fresh directory skips the local-mode check.
    // Opening errors are swallowed and leave location null.
    if (getConfig().getRootDir().exists() && !FileUtil.isEffectivelyEmpty(getConfig().getRootDir())) {
      org.tmatesoft.translator.repository.RepositoryLocation location = null;
      try {
        // opening may throw TranslatorException without declaring it
        if (false) {
          throw (TranslatorException) null;
        }
        location = RepositoryOpener.open(getConfig().getRootDir());
      } catch (TranslatorException e) {
      }
      if (location != null && location instanceof RepositoryLocator) {
          throw ContextException.create("Git repository at '%s' is already configured for local mode.", getConfig().getRootDir());
      }
    }

    // Rollback is prepared before any new file is written: a new configuration gets a
    // DeleteFileAction, and an existing one is moved to a backup that a RenameAction can restore.
    FileBackup configBackup = configDir.exists() ? FileUtil.moveToBackup(configDir) : null;
    if (configBackup == null) {
      getOptions().add(new DeleteFileAction(configDir));
    } else {
      getCallback().add(configBackup);
      getOptions().add(RenameAction.fromUpdate(configBackup));
    }

    final GitRepoLayout layout = GitRepoLayout.discover(getConfig().getRootDir());
    // May be null when no known hosting service is detected; null is still added to the callback,
    // and the GitLab checks later simply do not match.
    final ServiceType repositoryConfig = layout.detectHostingType();
    if (repositoryConfig != null) {
      Log.getInstance().logFormatted("Git repository is served by '%s' service.", repositoryConfig);
    }

    getCallback().add(repositoryConfig);
    getOptions().add(getConfig().getTmpFile());
    getOptions().add(getConfig().getSubgitDir());
    getOptions().add(getConfig().getLogsDir());
    getOptions().add(getConfig().getLibDir());
    // The first cleanup runs after the working paths are registered and before any library or
    // storage work.
    getCleaner().cleanup();

    final File pluginDir = getConfig().getLibDir();
    boolean updatedSubGit = false;
    // updatedSubGit is true only if the bundled library was installed into pluginDir. When the
    // check is disabled it is forced to true, so configureSyncSource uses pluginDir as the
    // classpath either way.
    if (isEnabled()) {
      final LibraryInstallation res = LibraryInstallation.readResource(getLogger());
      updatedSubGit = res != null && res.tryUpdate(pluginDir);
    } else {
      updatedSubGit = true;
    }

    final File svnDir = getConfig().getAuthorsFile();
    // The existing authors file is moved away, so writeAuthors below always creates a new one.
    FileBackup backup = svnDir.exists() ? FileUtil.moveToBackup(svnDir) : null;
    boolean deleteSvnDir = false;

    if (backup != null) {
      getOptions().add(RenameAction.fromUpdate(backup));
      try {
        // The backup is marked for deletion only if it has no entries; if reading fails the flag
        // stays false and the backup is kept.
        deleteSvnDir = !AuthorMapFiles.read(backup.getBackupFile()).iterator().hasNext();
      } catch (GitKitException ex) {
        Log.getInstance().logException(ex);
      }
      if (!deleteSvnDir) {
        // A backup with mappings is dropped from the callback and kept on disk; an empty one stays
        // registered until it is deleted at the end.
        getCallback().remove(backup);
      }
    }

    // Any layout other than auto gets an authors file holding only the header, because author
    // names are known only after the auto layout scans SVN.
    if (!"auto".equals(getLayout())) {
      writeAuthors(Collections.emptyList(), getHost());
    }

    final File passwdFile = getConfig().getPasswdFile();
    // An existing passwd file is preserved; only a missing one is created and registered for
    // rollback.
    if (!passwdFile.exists()) {
      getOptions().createFile(passwdFile);
      writePasswdFile(passwdFile);
    }

    final SubGitStorage storage = SubGitStorage.fromLocation(getConfig());

    storage.load();

    // Passing false means the storage is written as not shared.
    applyBaseSettings(storage, false);

    if ("directory".equals(getLayout())) {
      configureDirectoryLayout(storage, repositoryConfig);
    } else if ("auto".equals(getLayout())) {
      configureAutoLayout(storage, repositoryConfig);
    } else {
      configureRefMappings(storage, repositoryConfig);
    }

    configureSvnConfig(storage);
    configureSyncSource(storage.getConfig(), pluginDir, updatedSubGit);
    configureCustomHooks(storage, repositoryConfig, layout.getHooksDir());

    // Second cleanup after all settings are applied and before the storage is saved and reloaded.
    getCleaner().cleanup();

    storage.save();
    storage.reloadSettings();

    final File samplesDir = getConfig().getSamplesDir();
    // Checked before mkdirs so that rollback deletes the samples directory only when this run
    // created it.
    final boolean samplesDirExists = samplesDir.exists();
    samplesDir.mkdirs();
    getContext().initialize();
    if (!samplesDirExists) {
      getOptions().add(new DeleteFileAction(samplesDir));
    }
    getContext().finish();

    try {
      // creation may throw TranslatorException without declaring it
      if (false) {
        throw (TranslatorException) null;
      }
      // The shared daemon repository is created only when a hooks directory came from the options;
      // a failure is logged and does not abort configuration.
      if (getHooksDir() != null) {
        final SharedDaemonRepository repository = new SharedDaemonRepository(getHooksDir());
        repository.create();
      }
    } catch (TranslatorException e) {
      Log.getInstance().logException(e);
    }

    // Reached only when the old authors file had no entries; a failed delete is logged.
    if (deleteSvnDir) {
      try {
        SVNFileUtil.deleteFile(backup.getBackupFile());
      } catch (SVNException e) {
        Log.getInstance().logException(e);
      }
    }
  }

  /**
   * Only for GitLab: the hooks directory becomes the sibling custom_hooks folder, e.g.
   * /data/repo.git/hooks gives /data/repo.git/custom_hooks.
   */
  private void configureCustomHooks(SubGitStorage storage, ServiceType config, File hooksDir) {
    if (config == ServiceType.GITLAB) {
      final File customHooksDir = new File(hooksDir.getAbsoluteFile().getParentFile(), "custom_hooks");
      storage.getFirstPath().setHooksDirectory(customHooksDir);
    }
  }

  private void writePasswdFile(File passwdFile) {
    // The passwd file gets a commented header followed by one entry built from SUBGIT_NAME and a
    // fixed password; write errors are logged, not thrown.
    final String header = TextNormalizer.comment(MessageCatalog.getInstance().getSection("passwd"));
    try {
      SVNFileUtil.writeToFile(passwdFile, header + FileUtil.lineSeparator() + SUBGIT_NAME + " " + "secret", ENCODING);
    } catch (SVNException e) {
      Log.getInstance().logException(e);
    }
  }

  private void configureRefMappings(SubGitStorage storage, ServiceType config) {
    storage.getFirstPath().setSvnUrl(getSvnLocation());
    if (getStartRevision() >= 0) {
      storage.getFirstPath().setMinimalRevision(getStartRevision());
    }
    storage.getFirstPath().setTrunk(getTrunkPath() == null ? "trunk:" + "refs/heads/master" : getTrunkPath() + ":" + "refs/heads/master");
    storage.getFirstPath().setBranches(getBranchesPath() == null ? "branches/*:" + "refs/heads/*" : getBranchesPath() + "/*:" + "refs/heads/*");
    storage.getFirstPath().setTags(getTagsPath() == null ? "tags/*:" + "refs/tags/*" : getTagsPath() + "/*:" + "refs/tags/*");
    storage.getFirstPath().setShelves(getShelvesPath() == null ? "shelves/*:" + "refs/shelves/*" : getShelvesPath() + "/*:" + "refs/shelves/*");
    configureSyncTimeouts(storage, config);
  }

  private void configureDirectoryLayout(SubGitStorage storage, ServiceType config) {
    storage.getFirstPath().setSvnUrl(getSvnLocation());
    if (getStartRevision() >= 0) {
      storage.getFirstPath().setMinimalRevision(getStartRevision());
    }
    // The empty SVN path maps the repository root to master; no branches, tags or shelves are set
    // in this mode.
    storage.getFirstPath().setTrunk(":" + "refs/heads/master");
    configureSyncTimeouts(storage, config);
  }

  /**
   * Scans the SVN repository with LayoutGenerator and copies the discovered layout into the first
   * translation path, then writes an authors file listing the authors the scan found.
   */
  private void configureAutoLayout(SubGitStorage storage, ServiceType config) {
    storage.getFirstPath().setSvnUrl(getSvnLocation());
    final TranslationSettings settings = storage.getFirstPath();
    if (getStartRevision() >= 0) {
      settings.setMinimalRevision(getStartRevision());
    }

    LayoutGenerator generator = new LayoutGenerator();
    generator.setOptions(getCleaner());
    generator.setRepositoryProvider(createRepositoryProvider());
    generator.setWorkDir(getDirectory());
    generator.setUrl(getSvnLocation().getSvnUrl());
    // The batch size is the stored minimal revision, but at least 1: for example 0 gives 1 and 500
    // gives 500.
    generator.setBatchSize(Math.max(1, settings.getMinimalRevision()));
    generator.setTrunkPath(getTrunkPath(), -1);
    generator.setListener(getProgressListener());
    // generate() does the scan and fills the layout, excluded paths and authors read below, so
    // those getters are only used after it returns.
    generator.generate();

    RepositoryLayout layout = generator.getLayout();
    settings.setTrunk(layout.getFetchBinding().toString());
    settings.setBranchList(toStringList(layout.getBranchBindings()));
    settings.setTagList(toStringList(layout.getTagBindings()));
    // Shelves are written only when the generator found a shelf binding; otherwise the storage
    // keeps its previous value.
    if (layout.getShelfBinding() != null) {
      settings.setShelves(layout.getShelfBinding().toString());
    }
    // Each excluded branch and path is passed through its own setter call, in the generator's
    // order.
    for (String excBranch : (List<String>) layout.getExcludedBranches()) {
      settings.setExcludeBranches(excBranch);
    }
    for (String excPath : (Collection<String>) generator.getExcludedPaths()) {
      settings.setExcludePath(excPath);
    }

    configureSyncTimeouts(storage, config);
    writeAuthors(generator.getAuthors(), getHost());
  }

  /**
   * Writes nothing when the authors file already exists. A null host becomes "localhost", and any
   * other host is trimmed. Each non-null author that the resolver maps gets a line "svnAuthor =
   * Name <email>"; no entries are written when the list is empty or the trimmed domain is empty.
   * Write errors are logged.
   */
  private void writeAuthors(Collection authors, String host) {
    final String defaultDomain = host == null ? "localhost" : host.trim();
    final File authorsFile = getConfig().getAuthorsFile();
    final IdentityResolver identFactory = new PersonIdentFactory(defaultDomain);
    if (!authorsFile.exists()) {
      getOptions().createFile(authorsFile);
      StringBuilder builder = new StringBuilder();
      builder.append(TextNormalizer.comment(MessageCatalog.getInstance().getSection("authors")));
      builder.append(FileUtil.lineSeparator());
      if (authors.isEmpty() || "".equals(defaultDomain)) {
        // no author mappings to generate
      } else {
        for (Object author : authors) {
          final String svnAuthor = (String) author;
          if (svnAuthor == null) continue;
          // The current time is passed for each author.
          PersonIdent personIdent = identFactory.mapIdent(svnAuthor, defaultDomain, new Date());
          if (personIdent != null) {
            builder.append(svnAuthor);
            builder.append(" = ");
            builder.append(personIdent.getName());
            builder.append(" <");
            builder.append(personIdent.getEmailAddress());
            builder.append(">");
            builder.append(FileUtil.lineSeparator());
          }
        }
      }
      try {
        SVNFileUtil.writeToFile(authorsFile, builder.toString(), ENCODING);
      } catch (SVNException ignore) {
        Log.getInstance().logException(ignore);
      }
    }
  }

  /**
   * Uses the context's authentication when present. Otherwise it falls back to SVNKit's default
   * manager with a PromptingAuthProvider and DefaultSVNOptions as the tunnel provider.
   */
  private RepositoryProvider createRepositoryProvider() {
    ISVNAuthenticationManager authManager;
    ISVNTunnelProvider tunnelProvider;
    if (getContext().getAuthentication() != null) {
      authManager = getContext().getAuthentication().getAuthManager();
      tunnelProvider = getContext().getAuthentication().getTunnelProvider();
    } else {
      final DefaultSVNAuthenticationManager defaultAuthManager = (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager();
      defaultAuthManager.setAuthenticationProvider(new PromptingAuthProvider(true));
      authManager = defaultAuthManager;
      tunnelProvider = new DefaultSVNOptions();
    }
    // The provider keeps this task so that its CancelChecker can reach getCleaner() on every
    // cancellation poll.
    return new SvnRepositoryProvider(this, authManager, tunnelProvider);
  }

  /**
   * Each element must be a BranchBinding, or a ClassCastException is thrown. Order is preserved.
   */
  private static List toStringList(Collection bindings) {
    List result = new ArrayList();
    for (Object obj : bindings) {
      final BranchBinding binding = (BranchBinding) obj;
      result.add(binding.toString());
    }
    return result;
  }

  private void configureSyncTimeouts(SubGitStorage storage, ServiceType config) {
    // Fetch interval 60, connect timeout 5*60 = 300 and read timeout 10*60 = 600. HTTP spooling
    // and keeping Git commit time are turned off.
    storage.getFirstPath().setFetchInterval(60);
    storage.getFirstPath().setConnectTimeout(5 * 60);
    storage.getFirstPath().setReadTimeout(10 * 60);
    storage.getFirstPath().setHttpSpooling(false);
    storage.getFirstPath().setKeepGitCommitTime(false);
    // GitLab repositories also have the SVN post-receive trigger enabled.
    if (config == ServiceType.GITLAB) {
      storage.getFirstPath().setTriggerSvnPostReceive(true);
    }
  }

  private void configureSvnConfig(SubGitStorage storage) {
    // Authentication uses a single group named by DEFAULT_GROUP, whose passwords come from the
    // passwd file written by execute.
    storage.getFirstPath().setAuthNames(Collections.singletonList(DEFAULT_GROUP));
    storage.createSource(DEFAULT_GROUP).setPasswordsFile(getConfig().getPasswdFile());

    final File defaultConfigDir = SVNWCUtil.getDefaultConfigurationDirectory();
    // When SVNKit reports a default configuration directory, it is stored explicitly with the
    // default flag off; otherwise the default flag is turned on.
    if (defaultConfigDir != null) {
      storage.createSource(DEFAULT_GROUP).setUseDefaultSubversionConfigDirectory(false);
      storage.createSource(DEFAULT_GROUP).setSubversionConfigDirectory(defaultConfigDir);
    } else {
      storage.createSource(DEFAULT_GROUP).setUseDefaultSubversionConfigDirectory(true);
    }
  }

  /**
   * Returns the given storage for chaining. The authors file override from the options wins over
   * the configured authors file path.
   */
  private SubGitStorage applyBaseSettings(SubGitStorage storage, boolean enabled) {
    storage.setShared(enabled);
    storage.setLogDir(getConfig().getLogsDir());
    storage.setAuthorsFile(getSvnDir() != null ? getSvnDir() : getConfig().getAuthorsFile());
    storage.setDefaultDomain(getHost());
    storage.setPathEncoding(ENCODING);
    return storage;
  }

  private void configureSyncSource(TranslatorConfig config, File pluginDir, boolean updatedSubGit) {
    SubgitConfig subgitConfig = new SubgitConfig(config);
    subgitConfig.setPidFileNullable(getConfig().getDaemonPidFile());
    // For example a batch size of -1 gives an infinite launch timeout, and 30 gives an idle
    // timeout of 30.
    if (getBatchSize() < 0) {
      subgitConfig.setInfiniteLaunchTimeout();
    } else {
      subgitConfig.setIdleTimeout(getBatchSize());
    }
    // Uses the freshly installed library directory when updatedSubGit is true, and the logger's
    // class path otherwise.
    if (updatedSubGit) {
      subgitConfig.setClasspath(pluginDir);
    } else {
      subgitConfig.setClasspath(getLogger().getClassPath());
    }
    if (getHooksDir() != null) {
      subgitConfig.setSharedDirectory(getHooksDir());
    }
    subgitConfig.applyEnvironmentOptions();
  }

  @Override
  public RepositoryTask withFlags(ConfigureOptions translatorOptions) {
    return loadSettings(translatorOptions);
  }

  @Override
  public RepositoryTask withDefaults() {
    return resetDefaults();
  }
}
