/*
 * Detects the branch layout of a Subversion repository and exposes it together with the paths it
 * excludes and the authors it saw. Callers set the URL, trunk path, work directory, repository
 * provider and listeners, then call generate. Generate checks the peg origin, fetches new history
 * into the work directory and follows the origin back through that history. It then rebuilds the
 * stored layout when the location or origin changed, detects conflicting paths and hands the
 * scanned path tree to the layout resolver. Results stay in fields until the next generate clears
 * them, and main wires all of this from command-line arguments and prints the result as key =
 * value lines.
 */
package org.tmatesoft.translator.layout.generator;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.bootstrap.Bootstrap;
import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.OriginResolver;
import org.tmatesoft.translator.history.ProgressListener;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.history.SvnLocation;
import org.tmatesoft.translator.tree.ConflictDetector;
import org.tmatesoft.translator.tree.ConflictTree;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.util.ContextException;

public class LayoutGenerator {

  /**
   * Needs the URL and the Git repository location, with an optional third argument for the trunk
   * path; fewer than two arguments fail with the usage message.
   */
  @SneakyThrows
  public static void main(String[] args) {
    if (args.length < 2) {
      throw ContextException.create("Usage: layoutGenerator URL GIT_REPOS PATH");
    }

    // Repository access for every URL scheme, set up before any session opens (as the 004 twin does).
    Bootstrap.init();

    File gitRepos = new File(args[1]);
    SVNURL url = SVNURL.parseURIEncoded(args[0]);
    // The work directory is the Git directory found at the given location, and the log directory
    // below is created inside it.
    File workDir = GitRepoLayout.discover(gitRepos).getGitDir();

    File logDir = new File(workDir, "subgit/logs");
    // mkdirs is tried only when the directory is missing, and its failure is fatal because logging
    // is configured into that directory next.
    if (!logDir.isDirectory() && !logDir.mkdirs()) {
      throw ContextException.create("failed to created directory at '%s'", logDir);
    }
    Log.configure("configure", logDir, Level.ALL, true, false);

    String path = args.length > 2 ? args[2] : "";

    DefaultRepositoryProvider provider = new DefaultRepositoryProvider();

    LayoutGenerator generator = new LayoutGenerator();
    generator.setRepositoryProvider(provider);
    generator.setWorkDir(workDir);
    generator.setUrl(url);
    // A batch size of 1 reaches the path scanner; generate would raise 0 or less to 1 anyway.
    generator.setBatchSize(1);
    generator.setTrunkPath(path, -1);
    generator.setListener(new TimingListener());
    generator.generate();

    // Each group is printed as key = value lines after a blank line, and empty groups are skipped.
    RepositoryLayout layout = generator.getLayout();
    System.out.println();
    System.out.printf("trunk = %s\n", layout.getFetchBinding());
    if (!layout.getBranchBindings().isEmpty()) {
      System.out.println();
      for (BranchBinding branch : (List<BranchBinding>) layout.getBranchBindings()) {
        System.out.printf("branches = %s\n", branch);
      }
    }
    if (!layout.getTagBindings().isEmpty()) {
      System.out.println();
      for (BranchBinding tag : (List<BranchBinding>) layout.getTagBindings()) {
        System.out.printf("tags = %s\n", tag);
      }
    }
    if (layout.getRemoteShelfBinding() != null) {
      System.out.println();
      System.out.printf("shelves = %s\n", layout.getShelfBinding());
    }
    if (!generator.getLayout().getExcludedBranches().isEmpty()) {
      System.out.println();
      for (String excludedBranch : (List<String>) generator.getLayout().getExcludedBranches()) {
        System.out.printf("excludeBranch = %s\n", excludedBranch);
      }
    }
    if (!generator.getExcludedPaths().isEmpty()) {
      System.out.println();
      for (String excludedPath : (Collection<String>) generator.getExcludedPaths()) {
        System.out.printf("excludePath = %s\n", excludedPath);
      }
    }
    System.out.println();
    System.out.printf("Authors Count: %s\n", generator.getAuthors().size());
  }

  private SVNURL url;
  /**
   * Paired with trunkPath; only setTrunkPath sets it, and it goes to the origin resolver.
   */
  private long revision;
  private String trunkPath;

  private File workDir;
  private RepositoryProvider repositoryProvider;

  private long batchSize;
  private ProgressListener listener;
  /**
   * Passed as the sync state listener to every stage that generate builds; main never sets it, so
   * in that path it stays null.
   */
  private RepositoryCleaner options;

  /**
   * Natural-order set, filled from the scanner only at the end of a generate that succeeds.
   */
  private final Set authors = new TreeSet();
  /**
   * Reset to null at the start of generate and set only after the resolver finishes, so a failed
   * run leaves getLayout returning null.
   */
  private RepositoryLayout layout;

  /**
   * Sorted with SVNKit's path comparator, so exclude paths print in path order.
   */
  private final Collection excludedPaths = new TreeSet(SVNPathUtil.PATH_COMPARATOR);

  public void setUrl(SVNURL url) {
    this.url = url;
  }

  public void setTrunkPath(String trunkPath, long revision) {
    this.trunkPath = trunkPath;
    this.revision = revision;
  }

  public void setWorkDir(File workDir) {
    this.workDir = workDir;
  }

  public void setRepositoryProvider(RepositoryProvider repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public void setBatchSize(long batchSize) {
    this.batchSize = batchSize;
  }

  public void setListener(ProgressListener listener) {
    this.listener = listener;
  }

  public void setOptions(RepositoryCleaner options) {
    this.options = options;
  }

  /**
   * Runs the whole detection once; every stage is built from the fields, so the setters must be
   * called first.
   */
  public void generate() {
    // Clearing first keeps results from an earlier call out of this one.
    this.authors.clear();
    this.excludedPaths.clear();
    this.layout = null;

    OriginResolver originResolver = new OriginResolver(url, trunkPath, revision);
    originResolver.setSyncStateListener(options);
    originResolver.setListener(listener);

    HistoryFetcher historyFetcher = new HistoryFetcher(repositoryProvider, workDir);
    historyFetcher.setSyncStateListener(options);
    historyFetcher.setListener(listener);

    LayoutBuilder layoutBuilder = new LayoutBuilder(historyFetcher, workDir);
    layoutBuilder.setSyncStateListener(options);
    layoutBuilder.setListener(listener);

    try {
      // The peg location is checked before any history is fetched; its path later roots the origin
      // tree.
      BranchOrigin pegOrigin = originResolver.checkPegLocation(repositoryProvider);

      final SvnLocation location = SvnLocation.fromUrl(url, repositoryProvider);
      final boolean locationChanged;

      // A location that differs from the one the fetcher holds clears its history before fetching,
      // and the flag forces the layout reset below as well.
      if (!location.equals(historyFetcher.getLocation())) {
        historyFetcher.clearLocation();
        historyFetcher.setLocation(location);
        locationChanged = true;
      } else {
        locationChanged = false;
      }

      Log.getInstance().info("History fetch started for location '%s'", location.getPath());
      historyFetcher.fetchNewRevisions();

      Log.getInstance().info("History fetch completed: r%s:r%s", historyFetcher.getFirstRevision(), historyFetcher.getLastRevision());

      // Follows the peg origin back through the fetched history to the origin of the branch.
      BranchOrigin origin = originResolver.walkHistory(historyFetcher, pegOrigin);
      Log.getInstance().info("Origin branch discovered: '%s'", origin);

      // a changed location or origin invalidates the previously built layout
      if (locationChanged || !origin.equals(layoutBuilder.getOrigin())) {
        layoutBuilder.reset(false);
        layoutBuilder.setOrigin(origin);
      }

      Log.getInstance().debug("Layout building started");
      layoutBuilder.updateLayout(false);
      Log.getInstance().info("Layout building completed: r%s:r%s", layoutBuilder.getFirstRevision(), layoutBuilder.getLastRevision());

      ConflictDetector conflictDetector = new ConflictDetector(layoutBuilder, repositoryProvider);
      conflictDetector.setListener(listener);
      conflictDetector.setSyncStateListener(options);

      Log.getInstance().debug("Discovering conflicting paths (non-branches intersecting with branches)");
      ConflictTree conflicts = conflictDetector.buildTree();

      // Leaf paths are gathered only to count them in the log; the tree itself goes to the
      // scanner.
      if (!conflicts.hasNoChildren()) {
        Set paths = new HashSet();
        conflicts.collectLeaves(paths);
        Log.getInstance().info("Potentially conflicting paths tree collected (%s leaf paths)", paths.size());
      }

      Log.getInstance().debug("Discovering potentially conflicting paths completed");

      // Math.max keeps the batch at least 1: a batch size of 0 becomes 1.
      PathScanner scanner = new PathScanner(layoutBuilder, conflicts, Math.max(1, batchSize));
      PathTree pathTree = scanner.getBasePath();
      // Path tree rooted at the peg origin's path, given to the resolver next to the scanned tree.
      PathTree originTree = new PathTree(pegOrigin.getPathRevision().getPath());

      LayoutResolver layoutResolver = new LayoutResolver(pathTree, originTree, scanner);
      layoutResolver.setSyncStateListener(options);
      layoutResolver.setListener(listener);
      layoutResolver.generate();

      // Results are copied into the fields only here, so an exception leaves the layout null and
      // both collections empty.
      this.layout = layoutResolver.getLayout();
      this.excludedPaths.addAll(layoutResolver.getExcludedPaths());
      this.authors.addAll(scanner.getAuthors());
    } finally {
      // The builder is shut down whether detection succeeds or throws.
      layoutBuilder.shutdown(true);
    }
  }

  public RepositoryLayout getLayout() {
    return layout;
  }

  /**
   * Returns the field itself rather than a copy, and the next generate clears it.
   */
  public Collection getExcludedPaths() {
    return excludedPaths;
  }

  public Collection getAuthors() {
    return authors;
  }

  // The names 006 sync.LinkConfig drives layout detection with (004 twin history.LayoutGenerator
  // setLayoutStore/setConfig/prepareLayout): the Git repository the history is kept in is named by
  // its key and resolved through the Git access; both give the work directory.

  private org.tmatesoft.translator.chook.RepositoryKey gitLocation;
  /**
   * Optional; when it is absent, the work directory is the key's path taken as a file.
   */
  private org.tmatesoft.translator.chook.GitRepositoryAccess gitAccess;

  /**
   * Either setter may be called first, because each one recomputes the work directory and
   * overrides any earlier setWorkDir.
   */
  public void setGitLocation(org.tmatesoft.translator.chook.RepositoryKey gitLocation) {
    this.gitLocation = gitLocation;
    resolveWorkDir();
  }

  public void setGitAccess(org.tmatesoft.translator.chook.GitRepositoryAccess gitAccess) {
    this.gitAccess = gitAccess;
    resolveWorkDir();
  }

  private void resolveWorkDir() {
    // Nothing changes until a location is set, so setting the access alone leaves the work
    // directory as it was.
    if (gitLocation != null) {
      setWorkDir(gitAccess != null ? gitAccess.getDirectory(gitLocation) : new File(gitLocation.getPath()));
    }
  }

  /**
   * Drops the layout and the history stored in the work directory, without fetching anything, so
   * a dry run leaves no detection state behind.
   */
  public void markDryRun() {
    // A fresh fetcher and builder are built over the same work directory only to reset it, and
    // shutdown still runs if the reset throws.
    final LayoutBuilder layoutBuilder = new LayoutBuilder(new HistoryFetcher(repositoryProvider, workDir), workDir);
    try {
      layoutBuilder.reset(true);
    } finally {
      layoutBuilder.shutdown(true);
    }
  }
}
