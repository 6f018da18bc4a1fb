/*
 * Drives a commit walk between a source and a target ref index and builds a CommitGraphNode for
 * each commit the walker yields. translate computes the ref changes and, for the two detection
 * policies, checks for non-fast-forward updates. It then collects the nodes and returns them with
 * the changes as a TranslationResult. walk only builds nodes in a bounded batch and reports each
 * node's pushed ref to a listener. Both unwrap TranslationException into its failure, wrap
 * IOException, and close the walker on every exit.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.merge.Annotator;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.graph.PushMode;

public class GraphTranslator {

    private final RepositoryKey context;

    private final GitSvnRepository repository;
    private final CommitHandler commitHandler;

    private final PushedRefResolver refResolver;
    private final List<Annotator> annotators;

    private final RefIndex targetIndex;
    private final RefIndex sourceIndex;

    public GraphTranslator(RepositoryKey context, GitSvnRepository repository, CommitHandler commitHandler, PushedRefResolver refResolver, List<Annotator> annotators,
                           RefIndex targetIndex, RefIndex sourceIndex) {
        this.context = context;
        this.repository = repository;
        this.commitHandler = commitHandler;
        this.refResolver = refResolver;
        this.annotators = annotators;
        this.targetIndex = targetIndex;
        this.sourceIndex = sourceIndex;
    }

    @NotNull
    public TranslationResult translate(CommitOption progress, PushMode policy) {
        // A null progress becomes the no-op instance, so later checkCancelled and report calls
        // need no null checks.
        if (progress == null) {
            progress = CommitOption.NOOP;
        }

        final RefChanges changeSet = RefChanges.compute(sourceIndex, targetIndex);
        // Stays null unless the policy asks for non-fast-forward detection, so
        // TranslationResult.getConflicts can return null.
        Set<Ref2> conflicts = null;

        CommitWalker walker = null;
        try {
            walker = new CommitWalker(context, repository, refResolver, commitHandler, annotators, targetIndex, sourceIndex, changeSet, true);

            if (policy == PushMode.DETECT_NON_FAST_FORWARD_UPDATES || policy == PushMode.REJECT_NON_FAST_FORWARD_UPDATES) {
                progress.checkCancelled();
                conflicts = walker.collectNonFastForward();
                // Under the reject policy any conflict aborts before a node is built; the detect
                // policy only records the conflicts.
                if (policy == PushMode.REJECT_NON_FAST_FORWARD_UPDATES && !conflicts.isEmpty()) {
                    throw new RejectedUpdateException(conflicts, changeSet);
                }
            }

            final Set<CommitNode> rootNodes = new LinkedHashSet<CommitNode>(targetIndex.getCommits().size());
            final Set<CommitNode> pendingNodes = new LinkedHashSet<CommitNode>();

            collectNodes(walker, targetIndex, rootNodes, pendingNodes, progress);

            final RefUpdates refUpdates = new RefUpdates(sourceIndex, targetIndex, changeSet, rootNodes, pendingNodes);
            return new TranslationResult(refUpdates, conflicts);
        } catch (TranslationException ex) {
            throw ex.getFailure();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            if (walker != null) {
                walker.close();
            }
        }
    }

    public void walk(int batchSize, PushedRefListener listener) {
        final RefChanges changeSet = RefChanges.compute(sourceIndex, targetIndex);
        int counter = 0;

        CommitWalker walker = null;
        try {
            walker = new CommitWalker(context, repository, refResolver, commitHandler, annotators, targetIndex, sourceIndex, changeSet, false);

            while (true) {
                final CommitGraphNodeBuilder builder = walker.next();
                if (builder == null) {
                    break;
                }
                final CommitGraphNode node = builder.build(targetIndex, annotators);
                if (listener != null) {
                    listener.onPushed(node.getCommitId(), node.getPushedRef());
                }
                // The counter grows before the compare, so batchSize 2 stops after the third node:
                // 1 and 2 pass, 3 exceeds 2.
                if (++counter > batchSize) {
                    break;
                }
            }
        } catch (TranslationException ex) {
            throw ex.getFailure();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            if (walker != null) {
                walker.close();
            }
        }
    }

    /**
     * Root nodes are those whose commit is listed in the index; pending nodes are untranslated
     * commits at the translation boundary. A node can land in both sets.
     */
    private void collectNodes(CommitWalker walker, RefIndex index, Set<CommitNode> rootNodes, Set<CommitNode> pendingNodes, CommitOption progress) throws IOException {
        long estimate = 0;
        while (true) {
            progress.checkCancelled();
            final CommitGraphNodeBuilder builder = walker.next();
            if (builder == null) {
                // The final report carries -1 and the count of untranslated commits; five nodes
                // with two translated give 3.
                progress.report(-1, "", false, GitPushOperation.BUILT_DIFF_MESSAGE, estimate);
                break;
            }
            final CommitGraphNode node = builder.build(index, annotators);
            if (index.getCommits().contains(node.getCommitId())) {
                rootNodes.add(node);
            }
            if (builder.needsTranslation()) {
                pendingNodes.add(node);
            }
            if (!builder.isTranslated()) {
                estimate++;
            }
        }
    }

}
