/*
 * Computes the svn:mergeinfo that a merge commit should carry, and provides the SVN access this
 * needs. resolveMerge starts from the svn:mergeinfo property stored on the natural ancestor's
 * branch at its pushed revision. It adds each other ancestor's stored property and that ancestor's
 * history expressed as mergeinfo, subtracts the natural ancestor's history, and returns the total
 * wrapped in an OptionalChange. Property reads use a session from the FetchState, and history
 * queries use an SVNDiffClient16; both take auth and tunnel settings from the optional
 * SvnAuthProvider. SVN errors are rethrown wrapped in GitKitException2.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.MergeInfo;
import com.miratra.svngitkit.core.internal.OptionalChange;
import com.miratra.svngitkit.core.internal.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.svn.ISVNConnector;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.ISVNMergerFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;

public class PlanOptions {

    private final FetchState repositoryFactory;
    /**
     * May be null. In that case every auth and tunnel helper below returns null or leaves the
     * session unchanged.
     */
    private final SvnAuthProvider credentials;

    public PlanOptions(@NotNull FetchState repositoryFactory, SvnAuthProvider credentials) {
        this.repositoryFactory = repositoryFactory;
        this.credentials = credentials;
    }

    @Nullable
    public OptionalChange resolveMerge(@NotNull TailNode link) {
        if (link.getParentCount() <= 1) {
            // not a merge, nothing to do
            return null;
        }

        // A merge link is expected to have a natural ancestor, and the rest of the method relies
        // on it.
        CommitNode naturalAncestor = Log.notNull(link.getNaturalAncestor());
        // Kept apart from the running total because the final comparison is made against it; it is
        // null when the natural ancestor is skipped.
        MergeInfo ownMergeInfo = getOwnMergeInfo(naturalAncestor);
        MergeInfo combinedInfo = ownMergeInfo;
        // Each other ancestor adds its stored mergeinfo and then its history mergeinfo. With
        // ancestors A and B the total is merge(merge(merge(merge(own, stored A), history A),
        // stored B), history B).
        for (CommitNode ancestor : link.getOtherAncestors()) {
            combinedInfo = mergeInto(combinedInfo, ancestor);
        }

        // Ranges that belong to the natural ancestor's own history are removed. A null total stays
        // null, and no history is fetched.
        combinedInfo = subtractMergeInfo(combinedInfo, naturalAncestor);
        if (org.eclipse.jgit.util.a.a(ownMergeInfo, combinedInfo)) {
            // no merge info beyond what the natural ancestor already has
            return null;
        }

        return OptionalChange.of(combinedInfo);
    }

    @Nullable
    private MergeInfo getOwnMergeInfo(@NotNull CommitNode naturalAncestor) {
        // Skipped commits contribute null. Any other commit must have a pushed ref, whose branch
        // path and revision locate the property.
        if (naturalAncestor.isSkipped()) {
            return null;
        }

        PushedRef pushedRef = Log.notNull(naturalAncestor.getPushedRef());
        BranchBinding ref = pushedRef.getRef();
        long rev = pushedRef.getRevision();

        return getRepositoryMergeInfo(ref.getSvnPattern(), rev);
    }

    @Nullable
    private MergeInfo mergeInto(@Nullable MergeInfo left, @NotNull CommitNode parent) {
        return MergeInfo.merge(MergeInfo.merge(left, getOwnMergeInfo(parent)), getSourceMergeInfo(parent));
    }

    @Nullable
    private MergeInfo getSourceMergeInfo(@NotNull CommitNode parent) {
        if (parent.isSkipped()) {
            return null;
        }
        // The history URL is the repository location with the branch path appended, read at the
        // pushed revision.
        RepositoryLocation info = getRepositoryInfo();
        PushedRef ref = Log.notNull(parent.getPushedRef());
        return fetchHistoryMergeInfo(ref.getRevision(), info.appendPath(ref.getRef().getSvnPattern()));
    }

    @Nullable
    private MergeInfo subtractMergeInfo(@Nullable MergeInfo base, @NotNull CommitNode ancestor) {
        if (base == null) {
            return null;
        }
        return base.subtract(getSourceMergeInfo(ancestor));
    }

    /**
     * Opens a fresh session on every call and fetches only the directory's properties, since the
     * entry handler is null. The session is closed in finally even when getDir throws; SVN errors
     * are wrapped in GitKitException2 and thrown.
     */
    @Nullable
    private MergeInfo getRepositoryMergeInfo(@NotNull String ref, long commitRevision) {
        SVNProperties props = new SVNProperties();
        SVNRepository repo = null;
        try {
            repo = openRepository();
            repo.getDir(ref, commitRevision, props, (ISVNDirEntryHandler) null);
            // SVNProperties gives null when the directory has no svn:mergeinfo, so parse can
            // receive null.
            String value = props.getStringValue("svn:mergeinfo");
            return MergeInfo.parse(value);
        } catch (SVNException svnError) {
            throw GitKitException2.wrap(svnError);
        } finally {
            if (null != repo) {
                repo.closeSession();
            }
        }
    }

    @Nullable
    private MergeInfo fetchHistoryMergeInfo(long commitRevision, RepositoryLocation rootInfo) {
        // A new SVNDiffClient16 is built on each call. Without credentials, both the auth manager
        // and the options are null.
        ISVNAuthenticationManager authManager = getAuthManager();
        ISVNOptions svnOptions = createOptions();
        SVNDiffClient16 diffClient = new SVNDiffClient16(authManager, svnOptions);
        try {
            // The pushed revision serves as both the peg revision and the youngest bound, with -1
            // passed as the oldest bound.
            Map historyAsMergeInfo = diffClient.getHistoryAsMergeInfo(
                rootInfo.getSvnUrl(),
                null,
                SVNRevision.create(commitRevision),
                commitRevision,
                -1,
                null,
                null);
            return new MergeInfo(historyAsMergeInfo);
        } catch (SVNException svnError) {
            throw GitKitException2.wrap(svnError);
        }
    }

    @NotNull
    private SVNRepository openRepository() {
        // Authentication and tunnel settings are attached right after creation, before the session
        // is used.
        SVNRepository svnRepository = repositoryFactory.createRepository();
        configureAuth(svnRepository);
        configureTunnel(svnRepository);
        return svnRepository;
    }

    private void configureAuth(SVNRepository svnRepository) {
        if (null == credentials) {
            return;
        }
        svnRepository.setAuthenticationManager(getAuthManager());
    }

    private void configureTunnel(SVNRepository svnRepository) {
        if (null == credentials) {
            return;
        }
        svnRepository.setTunnelProvider(getTunnelProvider());
    }

    private ISVNAuthenticationManager getAuthManager() {
        if (null == credentials) {
            return null;
        }
        credentials.isReadOnly();
        return credentials.getAuthManager();
    }

    /**
     * The options exist here only to hand over a tunnel connector. They are null without a tunnel
     * provider, the provider itself when it already implements ISVNOptions, and otherwise a
     * minimal adapter. That adapter returns false, empty arrays or null for every setting and
     * delegates createTunnelConnector to the provider.
     */
    private ISVNOptions createOptions() {
        // Declared final so that the anonymous adapter below can capture it.
        final ISVNTunnelProvider tunnelProvider = getTunnelProvider();
        if (null == tunnelProvider) {
            return null;
        }
        if (tunnelProvider instanceof ISVNOptions) {
            return (ISVNOptions) tunnelProvider;
        }
        return new ISVNOptions() {
            @Override
            public boolean isUseCommitTimes() {
                return false;
            }

            @Override
            public String[] getIgnorePatterns() {
                return new String[0];
            }

            @Override
            public Map applyAutoProperties(File file, Map map) {
                return null;
            }

            @Override
            public ISVNMergerFactory getMergerFactory() {
                return null;
            }

            @Override
            public DateFormat getKeywordDateFormat() {
                return null;
            }

            @Override
            public String[] getPreservedConflictFileExtensions() {
                return new String[0];
            }

            @Override
            public boolean isAllowAllForwardMergesFromSelf() {
                return false;
            }

            @Override
            public byte[] getNativeEOL() {
                return new byte[0];
            }

            @Override
            public String getNativeCharset() {
                return null;
            }

            @Override
            public Map getFileExtensionsToMimeTypes() {
                return null;
            }

            @Override
            public ISVNConflictHandler getConflictResolver() {
                return null;
            }

            @Override
            public ISVNConnector createTunnelConnector(SVNURL url) {
                return tunnelProvider.createTunnelConnector(url);
            }
        };
    }

    @Nullable
    private ISVNTunnelProvider getTunnelProvider() {
        if (null == credentials) {
            return null;
        }
        return credentials.getTunnelProvider();
    }

    @NotNull
    private RepositoryLocation getRepositoryInfo() {
        // The base location comes from the same FetchState that opens the sessions.
        return repositoryFactory.getUrl();
    }
}
