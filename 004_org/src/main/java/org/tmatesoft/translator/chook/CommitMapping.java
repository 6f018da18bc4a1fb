package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.c.a;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A fixed map from branch binding and revision to commit, built from repository state.
 */
public class CommitMapping implements com.miratra.svngitkit.core.internal.aR {

    @NotNull
    private final Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> entries;


    @NotNull
    @SneakyThrows
    public static com.miratra.svngitkit.core.internal.aR fromRevision(@NotNull final com.miratra.svngitkit.core.internal.ae context) {
        // Throws ClassCastException unless the context's index is a CommitIndex.
        final CommitIndex indices = (CommitIndex) context.c();
        final com.miratra.svngitkit.core.internal.aC remoteConfig = (com.miratra.svngitkit.core.internal.aC) Log.notNull(context.i().b(com.miratra.svngitkit.core.c.ah.a));
        final com.miratra.svngitkit.core.internal.aB remoteState = context.a(remoteConfig);
        Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits = new HashMap<>();
        try {
            final String branchName = remoteState.f();
            final long lastSynchronizedRevision = remoteState.e();
            // Only commits from revisions after the last synchronized one are looked at.
            final Map<com.miratra.svngitkit.core.fetch.CommitId, com.miratra.svngitkit.core.internal.Y> items = indices.getCommitsFrom(lastSynchronizedRevision + 1);
            for (Map.Entry<com.miratra.svngitkit.core.fetch.CommitId, com.miratra.svngitkit.core.internal.Y> entry : items.entrySet()) {
                final com.miratra.svngitkit.core.fetch.CommitId commitId = entry.getKey();
                final com.miratra.svngitkit.core.internal.Y item = entry.getValue();
                final a binding = item.b(remoteConfig);
                if (binding == null) {
                    continue;
                }
                List<com.miratra.svngitkit.core.c.k> syncedMappings;
                // Revisions beyond the last synchronized one, or a state with nothing synchronized
                // yet, cannot have synced mappings, so the index lookup is skipped.
                if (item.b() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                    syncedMappings = Collections.emptyList();
                } else {
                    // Looks up mappings for exactly this one revision (range item.b()..item.b())
                    // on this branch.
                    syncedMappings = indices.a(branchName, binding.b(),
                            new com.miratra.svngitkit.core.c.aN(item.b(), com.miratra.svngitkit.core.c.aM.a, item.b(),
                                    com.miratra.svngitkit.core.c.aM.a, 1));
                }
                // A commit already mapped at its revision counts as synced and is left out.
                if (!containsKey(syncedMappings, commitId)) {
                    commits.put(new BranchRevision(item.b(remoteConfig), item.b()), commitId);
                }
            }
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }

        // An empty result returns the shared empty mapping instead of a new object.
        return commits.size() == 0 ? a : new CommitMapping(commits);
    }

    private static boolean containsKey(@NotNull final List<com.miratra.svngitkit.core.c.k> mappings, @NotNull com.miratra.svngitkit.core.fetch.CommitId key) {
        for (com.miratra.svngitkit.core.c.k mapping : mappings) {
            if (key.equals(mapping.c())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context    interface to the repository
     */
    @NotNull
    @SneakyThrows
    public static com.miratra.svngitkit.core.internal.aR fromCommits(@NotNull final com.miratra.svngitkit.core.internal.ae context) {
        final com.miratra.svngitkit.core.c.aL indices = context.c();
        final com.miratra.svngitkit.core.internal.aC remoteConfig = (com.miratra.svngitkit.core.internal.aC) Log.notNull(context.i().b(com.miratra.svngitkit.core.c.ah.a));
        final com.miratra.svngitkit.core.internal.ai refMapping = remoteConfig.e();
        final com.miratra.svngitkit.core.internal.aB remoteState = context.a(remoteConfig);
        final String branchName;
        try {
            branchName = remoteState.a(false);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
        Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits = new HashMap<>();
        final RevWalk walker = new RevWalk(context.h());
        walker.reset();
        try {
            long lastSynchronizedRevision = remoteState.e();
            for (com.miratra.svngitkit.core.c.X lca : RepositoryRefs.list(context)) {
                // Refs without a mapping in the remote config are ignored.
                if (refMapping.a(lca) == null) {
                    continue;
                }
                final com.miratra.svngitkit.core.fetch.CommitId commitId = context.c(lca);
                try {
                    boolean startWalk = true;

                    final com.miratra.svngitkit.core.internal.Y item = indices.a(commitId);
                    if (item != null) {
                        final a binding = item.b(remoteConfig);
                        if (binding != null) {
                            List<com.miratra.svngitkit.core.c.k> syncedMappings;
                            if (item.b() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                                syncedMappings = Collections.emptyList();
                            } else {
                                syncedMappings = indices.a(branchName, binding.b(),
                                        new com.miratra.svngitkit.core.c.aN(item.b(), com.miratra.svngitkit.core.c.aM.a, item.b(),
                                                com.miratra.svngitkit.core.c.aM.a, 1));
                            }
                            // A ref tip that is already synced adds no starting point to the walk.
                            startWalk = !containsKey(syncedMappings, commitId);
                        }
                    }

                    // Non-commit refs throw IncorrectObjectTypeException, which is caught below.
                    if (startWalk) {
                        walker.markStart(walker.parseCommit(commitId.getObjectId()));
                    }
                } catch(IncorrectObjectTypeException ex1) {
                    // refs that do not point to a commit are skipped
                } catch (IOException ex2) {
                    throw TranslatorException.wrapCause(ex2);
                }
            }

            RevCommit rc;
            // Walks all history reachable from the unsynced tips.
            while ((rc = walker.next()) != null) {
                final com.miratra.svngitkit.core.fetch.CommitId commitId = com.miratra.svngitkit.core.fetch.CommitId.ofNonZero(rc);
                final com.miratra.svngitkit.core.internal.Y item = indices.a(commitId);
                if (item == null) {
                    continue;
                }
                final a binding = item.b(remoteConfig);
                if (binding == null) {
                    continue;
                }
                List<com.miratra.svngitkit.core.c.k> syncedMappings;
                if (item.b() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                    syncedMappings = Collections.emptyList();
                } else {
                    syncedMappings = indices.a(branchName, binding.b(),
                            new com.miratra.svngitkit.core.c.aN(item.b(), com.miratra.svngitkit.core.c.aM.a, item.b(),
                                    com.miratra.svngitkit.core.c.aM.a, 1));
                }
                if (containsKey(syncedMappings, commitId)) {
                    // Marking a synced commit uninteresting stops the walk from going into its
                    // ancestors, which are treated as synced too.
                    walker.markUninteresting(rc);
                } else {
                    // Unlike fromRevision, the key uses the binding rather than
                    // item.b(remoteConfig).
                    commits.put(new BranchRevision(binding, item.b()), commitId);
                }
            }
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            walker.dispose();
        }

        return commits.size() == 0 ? a : new CommitMapping(commits);
    }

    public CommitMapping(@NotNull final Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits) {
        entries = commits;
    }


    @Override
    public void a(@NotNull final com.miratra.svngitkit.core.fetch.CommitId commit, @NotNull final com.miratra.svngitkit.core.c.a binding, final long revision) {
        // the mapping is fixed at construction; new bindings are not recorded
    }

    @Override
    public com.miratra.svngitkit.core.fetch.CommitId a(@NotNull com.miratra.svngitkit.core.c.a binding, final long revision) {
        // Returns null when no commit is mapped for this binding and revision.
        return entries.get(new BranchRevision(binding, revision));
    }

    @Override
    public List<com.miratra.svngitkit.core.c.k> a() {
        // Lists mappings in HashMap order, which is not fixed.
        final ArrayList<com.miratra.svngitkit.core.c.k> mappings = new ArrayList<com.miratra.svngitkit.core.c.k>(entries.size());
        for (Map.Entry<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> entry : entries.entrySet()) {
            final BranchRevision key = entry.getKey();
            final com.miratra.svngitkit.core.fetch.CommitId value = entry.getValue();
            mappings.add(new com.miratra.svngitkit.core.c.k(key.binding.b(), key.revision, value));
        }
        return mappings;
    }
}
