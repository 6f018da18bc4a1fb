/*
 * Imports revisions of a branch by walking its tree through a chain of property handlers.
 * finishImpl runs a DefaultFilter that includes only the head, and for each revision it reports it
 * calls fetchRange. fetchRange resolves the head commit and builds a PropertiesManager whose
 * handler set depends on the three flags. It then walks the tree with the configured comparator
 * and DiffListener strategy. Setters only store values that fetchRange reads, so they must be
 * called before finishing; init restores the defaults.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.PrefixedTreeEditor;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.internal.eol.EolPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.ExecutableHandler;
import com.miratra.svngitkit.core.internal.eol.ExternalsProperty;
import com.miratra.svngitkit.core.internal.eol.FilterAttributeHandler;
import com.miratra.svngitkit.core.internal.eol.GitlinkPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.PropertyCollector;
import com.miratra.svngitkit.core.internal.eol.SymlinkHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;

public class Cleaner extends BaseEditor {

    private boolean followCopies;
    private boolean fetchProperties;
    private boolean fetchChanges;
    /**
     * Used only as the tree walker's strategy in fetchRange. It is a different object from the
     * DefaultFilter local in finishImpl.
     */
    private DiffListener filter;
    private Comparator<TreeNode> comparator;

    public Cleaner(GitSvnRepository gitSvnRepository2) {
        super(gitSvnRepository2);
    }

    @Override
    protected void beginImpl() {
    }

    @Override
    protected void finishImpl(CommitOption commitOption) {
        // This local shadows the filter field: it decides which revisions are imported, while the
        // field only steers the tree walk.
        DefaultFilter filter = new DefaultFilter(context);
        filter.setIncludeHead(true);
        filter.setIncludeOthers(false);
        filter.setCallback(new RevisionImportListener() {
            @Override
            public void onRevisionImported(Location currentLocation, Ref2 importedRef, CommitId head, long importedRevision, boolean estimated, BranchBinding binding, long minimumRevision, boolean cleanupRefs, boolean report) {
                // Every callback walks with PathFilter.noneFilter, so the path-filtered handlers
                // below get that filter rather than a caller-supplied one.
                fetchRange(currentLocation, head, binding, minimumRevision, PathFilter.noneFilter);
            }
        });
        filter.finish(commitOption);
    }

    public void setFollowCopies(boolean followCopies) {
        this.followCopies = followCopies;
    }

    public void setFetchProperties(boolean fetchProperties) {
        this.fetchProperties = fetchProperties;
    }

    public void setFetchChanges(boolean fetchChanges) {
        this.fetchChanges = fetchChanges;
    }

    public void setFilter(DiffListener filter) {
        this.filter = filter;
    }

    public void setComparator(Comparator<TreeNode> comparator) {
        this.comparator = comparator;
    }

    @Override
    protected void init() {
        // Defaults are a no-op diff listener, TreeWalker's default order and every optional
        // handler switched off, so only the always-added handlers run.
        setFilter(DiffListener.NOOP);
        setComparator(TreeWalker.DEFAULT_COMPARATOR);
        setFollowCopies(false);
        setFetchProperties(false);
        setFetchChanges(false);
    }

    @SneakyThrows
    final void fetchRange(Location location,
                          CommitId headCommit,
                          BranchBinding branchBinding,
                          long minimumRevision,
                          PathFilter pathFilter) {
        final CommitId resolvedHead = context.resolveCommit(headCommit);
        final TreeWalker treeWalker = new TreeWalker();
        final TreeNodeEditor treeNodeEditor = new TreeNodeEditor(context, resolvedHead);
        final FetchState fetchState = context.getFetchState(context.getRemoteConfig().getRemote(location));
        // Handlers are added in a fixed order. The gitlink, symlink and executable handlers and
        // the property collector are added on every call; the rest depend on the flags or on a
        // change listener.
        final PropertiesManager manager = new PropertiesManager(context, fetchState, Collections.emptyList(), branchBinding, minimumRevision);

        manager.addHandler(new GitlinkPropertyHandler());

        if (fetchProperties) {
            manager.addHandler(new com.miratra.svngitkit.core.internal.eol.IgnoreProperty(context, branchBinding, pathFilter));
        }

        if (followCopies) {
            manager.addHandler(new ExternalsProperty(context, fetchState, branchBinding));
        }

        manager.addHandler(new SymlinkHandler(context, fetchState, minimumRevision, branchBinding, minimumRevision));
        manager.addHandler(new ExecutableHandler());

        if (fetchChanges) {
            manager.addHandler(new EolPropertyHandler(context, manager.getRootDirectory(), branchBinding, pathFilter));
        }

        // The collector receives manager.getHandlers() after the handlers above are added, so
        // their order matters. FilterAttributeHandler is added after the collector.
        manager.addHandler(new PropertyCollector(context, manager.getRootDirectory(), manager.getHandlers(), branchBinding, pathFilter));

        if (context.getChangeListener() != null) {
            manager.addHandler(new FilterAttributeHandler(context, manager.getRootDirectory(), branchBinding, pathFilter));
        }

        // A single editor with an empty prefix covers the whole tree, pairing the TreeNodeEditor
        // on the resolved head with the property handlers.
        treeWalker.addItem(new PrefixedTreeEditor(treeNodeEditor, manager, "", true));
        treeWalker.setComparator(comparator);
        treeWalker.setStrategy(filter);
        treeWalker.setNeedsCheckpoint(true);

        // Any failure of the walk, checked or not, is rethrown through GitKitException2.wrap.
        try {
            treeWalker.walk();
        } catch (Exception e) {
            throw GitKitException2.wrap(e);
        }
    }
}
