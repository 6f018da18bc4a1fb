package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.c.a;
import com.miratra.svngitkit.core.c.au;
import com.miratra.svngitkit.core.internal.R;
import com.miratra.svngitkit.core.internal.U;
import com.miratra.svngitkit.core.internal.aB;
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
import org.tmatesoft.translator.chook.SvnAuthProvider;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.PushedRef;

/**
 * Works out the svn:mergeinfo value for merge commits by reading properties and history from the
 * Subversion repository.
 */
public class PlanOptions {

    private final aB repositoryFactory;
    private final SvnAuthProvider credentials;

    public PlanOptions(@NotNull aB repositoryFactory, SvnAuthProvider credentials) {
        this.repositoryFactory = repositoryFactory;
        this.credentials = credentials;
    }

    /**
     * Returns null for commits with at most one parent. It also returns null when the final value
     * equals the natural ancestor's own value.
     */
    @Nullable
    public U resolveMerge(@NotNull TailNode link) {
        if (link.getParentCount() <= 1) {
            // not a merge, nothing to do
            return null;
        }

        // Order matters. Start from the natural ancestor's own value, fold in each other
        // ancestor's own and history values, and only then apply the natural ancestor's history
        // value.
        CommitNode naturalAncestor = (CommitNode) Log.notNull(link.getNaturalAncestor());
        R ownMergeInfo = getOwnMergeInfo(naturalAncestor);
        R combinedInfo = ownMergeInfo;
        for (CommitNode ancestor : link.getOtherAncestors()) {
            combinedInfo = mergeInto(combinedInfo, ancestor);
        }

        combinedInfo = subtractMergeInfo(combinedInfo, naturalAncestor);
        if (org.eclipse.jgit.util.a.a(ownMergeInfo, combinedInfo)) {
            // no merge info beyond what the natural ancestor already has
            return null;
        }

        return new U(combinedInfo);
    }

    @Nullable
    private R getOwnMergeInfo(@NotNull CommitNode naturalAncestor) {
        if (naturalAncestor.isPushed()) {
            return null;
        }

        PushedRef pushedRef = (PushedRef) Log.notNull(naturalAncestor.getPushedRef());
        a ref = pushedRef.getRef();
        long rev = pushedRef.getRevision();

        R result = getRepositoryMergeInfo(ref.a(), rev);
        return result;
    }

    @Nullable
    private R mergeInto(@Nullable R left, @NotNull CommitNode parent) {
        return R.a(R.a(left, getOwnMergeInfo(parent)), getSourceMergeInfo(parent));
    }

    @Nullable
    private R getSourceMergeInfo(@NotNull CommitNode parent) {
        if (parent.isPushed()) {
            return null;
        }
        au info = getRepositoryInfo();
        PushedRef ref = (PushedRef) Log.notNull(parent.getPushedRef());
        return fetchHistoryMergeInfo(ref.getRevision(), info.c(ref.getRef().a()));
    }

    @Nullable
    private R subtractMergeInfo(@Nullable R base, @NotNull CommitNode ancestor) {
        if (base == null) {
            return null;
        }
        return base.b(getSourceMergeInfo(ancestor));
    }

    /**
     * Opens a fresh session on every call and fetches only the directory's properties, since the
     * entry handler is null. The session is closed in finally even when getDir throws; SVN errors
     * are passed to GitKitException2.a and thrown.
     */
    @Nullable
    private R getRepositoryMergeInfo(@NotNull String ref, long commitRevision) {
        SVNProperties props = new SVNProperties();
        SVNRepository repo = null;
        try {
            repo = openRepository();
            repo.getDir(ref, commitRevision, props, (ISVNDirEntryHandler) null);
            String value = props.getStringValue("svn:mergeinfo");
            return R.a(value);
        } catch (SVNException svnError) {
            throw GitKitException2.a(svnError);
        } finally {
            if (null != repo) {
                repo.closeSession();
            }
        }
    }

    /**
     * The diff client is built per call with the current auth manager and options. The range
     * starts at commitRevision, and -1 is passed for the other bound.
     */
    @Nullable
    private R fetchHistoryMergeInfo(long commitRevision, au rootInfo) {
        ISVNAuthenticationManager authManager = getAuthManager();
        ISVNOptions svnOptions = createOptions();
        SVNDiffClient16 diffClient = new SVNDiffClient16(authManager, svnOptions);
        try {
            Map historyAsMergeInfo = diffClient.getHistoryAsMergeInfo(
                rootInfo.h(),
                null,
                SVNRevision.create(commitRevision),
                commitRevision,
                -1,
                null,
                null);
            return new R(historyAsMergeInfo);
        } catch (SVNException svnError) {
            throw GitKitException2.a(svnError);
        }
    }

    /**
     * Auth and tunnel are set only when credentials exist; otherwise the session is used as the
     * factory returned it.
     */
    @NotNull
    private SVNRepository openRepository() {
        SVNRepository svnRepository = repositoryFactory.q();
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

    /**
     * Null when there are no credentials.
     */
    private ISVNAuthenticationManager getAuthManager() {
        if (null == credentials) {
            return null;
        }
        credentials.isReadOnly();
        return credentials.getAuthManager();
    }

    /**
     * These options only supply the tunnel connector. With no tunnel provider this returns null,
     * and a provider that already implements ISVNOptions is reused. Otherwise an adapter forwards
     * createTunnelConnector and answers every other setting with false, an empty array or null.
     */
    private ISVNOptions createOptions() {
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
    private au getRepositoryInfo() {
        return repositoryFactory.c();
    }
}
