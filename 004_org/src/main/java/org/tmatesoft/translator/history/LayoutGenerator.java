/*
 * Derives a repository layout (trunk, branch, tag and shelf bindings plus excluded paths) from the
 * history of a remote repository. Callers set the URL, start point, store key, connector, limit
 * and listener, then call generate. generate runs a fixed pipeline: resolve the peg origin, fetch
 * history for the location, resolve the origin branch, build the branch layout, traverse history
 * into a path tree, and let a LayoutBuilder compute the result. Every stage gets the same monitor
 * and listener. Results are read afterwards through the getters; main wires this up from
 * command-line arguments and prints the layout.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.applypatch.WorkDirs;
import org.tmatesoft.translator.history.BranchLayout;
import org.tmatesoft.translator.history2.GitSvnHistory;
import org.tmatesoft.translator.history2.HistoryListener;
import org.tmatesoft.translator.history.Location;
import org.tmatesoft.translator.history.Origin;
import org.tmatesoft.translator.history.OriginResolver;
import org.tmatesoft.translator.history2.RepositoryConnector;
import org.tmatesoft.translator.tree.HistoryTraversal;
import org.tmatesoft.translator.tree.PathTree;
import org.tmatesoft.translator.bootstrap.Bootstrap;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.ProgressMonitor;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class LayoutGenerator
{
	public LayoutGenerator(@NotNull Platform2 config)
	{
		// The access object comes from the platform here but can be replaced later through
		// setConfig.
		this.config = config.getGitAccess();
	}

	public void setUrl(SVNURL url)
	{
		this.url = url;
	}

	public void setStart(String startPath, long startRevision)
	{
		this.startPath = startPath;
		this.startRevision = startRevision;
	}

	public void setLayoutStore(RepositoryKey key)
	{
		this.layoutStore = key;
	}

	/**
	 * Stores the connector that every stage of generate and prepareLayout uses to open
	 * repositories.
	 */
	public void setMonitor(RepositoryConnector f)
	{
		this.repositoryFactory = f;
	}

	public void setConfig(GitRepositoryAccess access)
	{
		config = access;
	}

	/**
	 * Values below 1 are raised to 1 when generate builds its query.
	 */
	public void setLimit(long limit)
	{
		this.limit = limit;
	}

	public void setListener(HistoryListener listener)
	{
		this.listener = listener;
	}

	public void setProgressMonitor(ProgressMonitor monitor)
	{
		this.monitor = monitor;
	}

	public void generate()
	{
		// Outputs are reset first so the getters reflect only the latest run; if any stage throws,
		// result stays null.
		conflictingPaths.clear();
		excludedPaths.clear();
		result = null;
		OriginResolver originResolver = new OriginResolver(url, startPath, startRevision);
		originResolver.setProgressMonitor(monitor);
		originResolver.setListener(listener);
		GitSvnHistory history = new GitSvnHistory(repositoryFactory, layoutStore, config);
		history.setProgressMonitor(monitor);
		history.setListener(listener);
		BranchLayout cfg = new BranchLayout(history, layoutStore, config);
		cfg.setProgressMonitor(monitor);
		cfg.setListener(listener);
		try
		{
			Origin peg = originResolver.resolvePeg(repositoryFactory);
			Location location = Location.locate(url, repositoryFactory);
			boolean historyChanged;
			// A new location makes the stored history obsolete, so it is cleared and the change is
			// recorded to force a layout reset below.
			if(!location.equals(history.getLocation()))
			{
				history.clearLocation();
				history.setLocation(location);
				historyChanged = true;
			}
			else
			{
				historyChanged = false;
			}
			Log2.logger().info("History fetch started for location '%s'", location.getDescription());
			history.fetchHistory();
			Log2.logger().info("History fetch completed: r%s:r%s", history.getFirstRevision(), history.getLastRevision());

			Origin origin = originResolver.resolveOrigin(history, peg);
			Log2.logger().info("Origin branch discovered: '%s'", origin);
			// The stored layout is kept and extended only when both the history location and the
			// origin branch are unchanged; otherwise it is reset before building.
			if(historyChanged || !origin.equals(cfg.getOrigin()))
			{
				cfg.reset(false);
				cfg.setOrigin(origin);
			}
			Log2.logger().debug("Layout building started");
			cfg.buildLayout(false);
			Log2.logger().info("Layout building completed: r%s:r%s", cfg.getLastRevision(), cfg.getFirstRevision());

			HistoryTraversal traversal = new HistoryTraversal(cfg, repositoryFactory);
			traversal.setListener(listener);
			traversal.setProgressMonitor(monitor);
			Log2.logger().debug("Discovering conflicting paths (non-branches intersecting with branches)");
			PathTree projTree = traversal.buildHistory();
			if(!projTree.isLeaf())
			{
				Set leafs = new HashSet();
				projTree.collectLeaves(leafs);
				Log2.logger().info("Potentially conflicting paths tree collected (%s leaf paths)", leafs.size());
			}
			Log2.logger().debug("Discovering potentially conflicting paths completed");
			// Math.max guarantees a limit of at least 1; for example, an unset limit of 0 becomes
			// 1.
			HistoryQuery hist = new HistoryQuery(cfg, projTree, Math.max(1, limit));
			RepoPath srcPath = hist.getRootPath();
			// The builder maps from the query's root path to a path named after the peg's ref.
			RepoPath dstPath = new RepoPath(peg.getRef().getName());

			LayoutBuilder generator = new LayoutBuilder(srcPath, dstPath, hist);
			generator.setProgressMonitor(monitor);
			generator.setListener(listener);
			generator.build();
			result = generator.getResult();
			excludedPaths.addAll(generator.getExcludedPaths());
			// The conflictingPaths collection is filled from the query's authors, and main later
			// prints its size as the authors count.
			conflictingPaths.addAll(hist.getAuthors());
		}
		finally
		{
			// The layout is released even when a stage fails.
			cfg.release(true);
		}
	}

	public RepositoryLayout getResult()
	{
		return result;
	}

	public Collection<String> getExcludedPaths()
	{
		return excludedPaths;
	}

	public Collection<String> getConflictingPaths()
	{
		return conflictingPaths;
	}

	/**
	 * Resets the stored layout with a true flag without fetching any history; the connector, store
	 * key and access object must be set beforehand.
	 */
	public void prepareLayout()
	{
		GitSvnHistory history = new GitSvnHistory(repositoryFactory, layoutStore, config);
		BranchLayout cfg = new BranchLayout(history, layoutStore, config);
		cfg.reset(true);
	}

	@SneakyThrows
	public static void main(String[] args)
	{
		// Only the URL and the Git directory are required; the start path in args[2] is optional
		// and defaults to the empty string.
		if(args.length < 2)
        {
            throw AuthErrors.create("Usage: layoutGenerator URL GIT_REPOS PATH");
        }
		
		Bootstrap.init();

		Platform2 config = Platform2.createDefault();

        File gitDir = new File(args[1]);
		SVNURL url = SVNURL.parseURIEncoded(args[0]);
		// Logging goes to subgit/logs under the located work directory, which is created when
		// missing; failing to create it aborts the run.
		File workDir = WorkDirs.locate(gitDir,
                config.getGitAccess());
		{
			File expectedLogDir = new File(workDir, "subgit/logs");
            if(!expectedLogDir.isDirectory() && !expectedLogDir.mkdirs())
            {
                throw AuthErrors.create("failed to created directory at '%s'", expectedLogDir);
            }
			Log2.configure("configure",
					expectedLogDir, Level.ALL, true, false);
		}

		final String startPath = args.length > 2 ? args[2] : "";

		// opens repositories with the default authentication manager
		final RepositoryConnector connector = input ->
		{
			try
			{
				SVNRepository repository = SVNRepositoryFactory.create(input);
				repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager());
				return repository;
			}
			catch(SVNException e)
			{
				throw TranslatorException.wrapCause(e);
			}
		};

		LayoutGenerator generator = new LayoutGenerator(config);
		generator.setMonitor(connector);
		generator.setLayoutStore(RepositoryKey.pathKey(workDir));
		generator.setUrl(url);
		generator.setLimit(1);
		// A start revision of -1 is passed to the origin resolver together with the start path.
		generator.setStart(startPath, -1);
		generator.setListener(new ConsoleProgressListener());
		generator.generate();

		// The result is read once and printed as "key = value" lines, with each group separated by
		// a blank line.
		final RepositoryLayout result = generator.getResult();
		System.out.println();
		System.out.printf("trunk = %s\n", result.getFetchBinding());
		if(!result.getBranchBindings().isEmpty())
		{
			System.out.println();
			for(Object b : result.getBranchBindings())
			{
				System.out.printf("branches = %s\n", b);
			}
		}
		if(!result.getTagBindings().isEmpty())
		{
			System.out.println();
			for(Object t : result.getTagBindings())
			{
				System.out.printf("tags = %s\n", t);
			}
		}
		// The shelf line is printed only when a remote shelf binding is present.
		if(result.getRemoteShelfBinding() != null)
		{
			System.out.println();
			System.out.printf("shelves = %s\n", result.getShelfBinding());
			
		}
		if(!generator.getResult().getExcludedBranches().isEmpty())
		{
			System.out.println();
			for(String br : generator.getResult().getExcludedBranches())
			{
				System.out.printf("excludeBranch = %s\n", br);
			}
		}
		if(!generator.getExcludedPaths().isEmpty())
		{
			System.out.println();
			for(String path : generator.getExcludedPaths())
			{
				System.out.printf("excludePath = %s\n", path);
			}
		}
		System.out.println();
		System.out.printf("Authors Count: %s\n", generator.getConflictingPaths().size());
	}

	private RepositoryConnector repositoryFactory;
	private GitRepositoryAccess config;
	private SVNURL url;
	private long startRevision;
	private String startPath;
	private RepositoryKey layoutStore;
	private long limit;
	private HistoryListener listener;
	private ProgressMonitor monitor;
	/**
	 * Sorted in natural string order and cleared at the start of each generate.
	 */
	private final Set<String> conflictingPaths = new TreeSet<String>();
	private RepositoryLayout result;
	/**
	 * Sorted with the SVN path comparator, so excluded paths print in path order.
	 */
	private final Collection<String> excludedPaths = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);
}
