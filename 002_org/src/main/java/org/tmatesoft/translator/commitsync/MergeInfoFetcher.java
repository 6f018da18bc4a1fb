/*
 * Computes the svn:mergeinfo change a merge commit should carry when sent to Subversion.
 * computeMergeDelta starts from the mergeinfo property stored on the natural ancestor's branch
 * path at its pushed revision. It folds in each other link's property and its branch history
 * expressed as mergeinfo, then subtracts the ancestor's own history. Property reads open a fresh
 * repository session from the FetchState, and history reads use an SVNDiffClient16. Both take
 * authentication and tunnel settings from the SvnAuthProvider when one is given. SVNKit failures
 * are rethrown wrapped in GitKitException2.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.MergeInfo;
import com.miratra.svngitkit.core.internal.MergeInfoDelta;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.FetchState;

import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.auth.SvnAuthProvider;

public class MergeInfoFetcher {
  private final FetchState repositoryProvider;
  private final SvnAuthProvider connectionSettings;

  public MergeInfoFetcher(FetchState provider, SvnAuthProvider settings) {
    repositoryProvider = provider;
    connectionSettings = settings;
  }

  /**
   * Example: a tail linking the natural ancestor and one other commit gives base as the ancestor
   * branch's property. Current is base merged with the other commit's property and history, and
   * result is current minus the ancestor's history. If result equals base by Objects.equals,
   * including when both are null, no delta is returned.
   */
  public MergeInfoDelta computeMergeDelta(TailNode tail) {
    if (tail.getLinkCount() <= 1) {
      return null;
    }

    CommitNode node = (CommitNode) Log.notNull(tail.getNaturalAncestor());

    MergeInfo base = getSourceMergeInfo(node);

    MergeInfo current = base;
    for (CommitNode other : (List<CommitNode>) tail.getOtherLinks()) {
      current = combineMergeInfo(current, other);
    }
    MergeInfo result = subtractMergeInfo(current, node);

    // no delta when the merge info is unchanged
    return java.util.Objects.equals(base, result) ? null : new MergeInfoDelta(result);
  }

  private MergeInfo getSourceMergeInfo(CommitNode node) {
    // A pending commit has no svn branch or revision yet, so it contributes null instead of a
    // fetched value.
    if (node.isPending()) return null;
    PushedCommit pushed = (PushedCommit) Log.notNull(node.getPushedCommit());
    BranchBinding ref = pushed.getRef();
    long revision = pushed.getRevision();
    return fetchMergeInfoProperty(ref.getSvnPattern(), revision);
  }

  private MergeInfo combineMergeInfo(MergeInfo base, CommitNode node) {
    // Base and the other commit's stored property are merged first, then that commit's branch
    // history as mergeinfo is merged in.
    return MergeInfo.merge(
        MergeInfo.merge(base, getSourceMergeInfo(node)),
        getCommitMergeInfo(node));
  }

  private MergeInfo getCommitMergeInfo(CommitNode node) {
    if (node.isPending()) return null;

    RepositoryLocation context = getRepositoryContext();

    PushedCommit pushed = (PushedCommit) Log.notNull(node.getPushedCommit());

    // History is read at the repository URL with the branch's svn path appended, at the commit's
    // pushed revision.
    return fetchMergeInfoHistory(pushed.getRevision(), context.appendPath(pushed.getRef().getSvnPattern()));
  }

  private MergeInfo fetchMergeInfoHistory(long revision, RepositoryLocation context) {
    SVNDiffClient16 client = new SVNDiffClient16(getAuthenticationManager(), getOptions());
    try {
      Map historyAsMergeInfo = client.getHistoryAsMergeInfo(context.getSvnUrl(), null, SVNRevision.create(revision),
          revision, -1, null, null);
      return new MergeInfo(historyAsMergeInfo);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  private MergeInfo subtractMergeInfo(MergeInfo base, CommitNode node) {
    // A null accumulated value stays null, and no history fetch is made.
    if (base == null) return  null;

    return base.subtract(getCommitMergeInfo(node));
  }

  private MergeInfo fetchMergeInfoProperty(String path, long revision) {
    SVNProperties properties = new SVNProperties();
    SVNRepository repository = null;
    try {
      repository = openRepository();
      // getDir with no entry handler is called only to fill the directory's properties at that
      // revision.
      repository.getDir(path, revision, properties, (ISVNDirEntryHandler) null);
      return MergeInfo.parse(properties.getStringValue(SVNProperty.MERGE_INFO));
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    } finally {
      if (repository != null) {
        repository.closeSession();
      }
    }
  }

  private SVNRepository openRepository() {
    SVNRepository repository = repositoryProvider.createRepository();
    applyAuthentication(repository);
    applyTunnelProvider(repository);
    return repository;
  }

  private void applyAuthentication(SVNRepository repository) {
    // Without settings, the repository keeps whatever configuration the FetchState gave it.
    if (connectionSettings == null) return;
    ISVNAuthenticationManager authenticationManager = getAuthenticationManager();
    repository.setAuthenticationManager(authenticationManager);
  }

  private void applyTunnelProvider(SVNRepository repository) {
    if (connectionSettings == null) return;
    ISVNTunnelProvider tunnelProvider = getTunnelProvider();
    repository.setTunnelProvider(tunnelProvider);
  }

  private ISVNAuthenticationManager getAuthenticationManager() {
    if (connectionSettings == null) return null;
    connectionSettings.isReadOnly();
    return connectionSettings.getAuthManager();
  }

  /**
   * A tunnel provider that already implements ISVNOptions is reused. Otherwise TunnelOptions wraps
   * it so the diff client can create tunnel connectors. With no settings or no provider, the
   * options are null.
   */
  private ISVNOptions getOptions() {
    ISVNTunnelProvider provider = getTunnelProvider();
    if (provider == null) return null;
    if (provider instanceof ISVNOptions) return (ISVNOptions) provider;
    return new TunnelOptions(provider);
  }

  private ISVNTunnelProvider getTunnelProvider() {
    if (connectionSettings == null) return null;
    return connectionSettings.getTunnelProvider();
  }

  private RepositoryLocation getRepositoryContext() {
    return repositoryProvider.getUrl();
  }
}
