/*
 * Finds the commits on a starting commit's first-parent line that are not on a known commit's
 * line, by growing one first-parent list from each until one reaches a commit already in the
 * other. findUnfetchedCommits opens a RevWalk for each call and closes it when done. walkHistory
 * takes turns between the two lists, and getFirstParent parses each parent so that its own parents
 * can be read on the next step.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Walks the first-parent history of a commit until it meets
 * the first-parent history of the known commit.
 */
public class CommitWalker2 {
    private final GitSvnRepository repository;
    /**
     * Begins with the stop commit and gains each first parent that walkHistory visits on the known
     * side, so isKnown sees the whole known line walked so far.
     */
    private final List<ObjectId> knownIds;

    public CommitWalker2(GitSvnRepository repository, RevCommit stopCommit) {
        this.repository = repository;
        this.knownIds = new ArrayList<>();
        knownIds.add(stopCommit);
    }

    @NotNull
    public CommitChain findUnfetchedCommits(RevCommit startingCommit) {
        if (isKnown(startingCommit)) {
            return new CommitChain(Collections.<RevCommit>emptyList(), startingCommit);
        }
        final RevWalk walk = new RevWalk(repository.getRepository());
        try {
            return walkHistory(walk, startingCommit);
        } finally {
            Resources.closeQuietly(walk);
        }
    }

    private List<ObjectId> getKnownIds() {
        return knownIds;
    }

    private boolean isKnown(RevCommit commit) {
        if (containsCommit(commit, getKnownIds())) {
            return true;
        }
        return false;
    }

    private boolean containsCommit(RevCommit commitId, List<ObjectId> searchedFor) {
        return indexOfCommit(commitId, searchedFor) != -1;
    }

    private int indexOfCommit(RevCommit commit, List list) {
        for (int i = 0; i < list.size(); i++) {
            if (((ObjectId) list.get(i)).toObjectId().equals(commit.getId())) {
                return i;
            }
        }
        return -1;
    }

    private CommitChain walkHistory(RevWalk walk, RevCommit startingCommit) {
        List history = new ArrayList<>();
        history.add(startingCommit);
        // extend the walked history and the known history alternately until they meet
        while (true) {
            // The start side steps while it is no longer than the known side, or once the known
            // side hits a root. Example: with S→A→B and stop K→B, history gains A, then known
            // gains B, then history reaches B, which is known, giving [S, A] with stop B.
            if (hasParent(history) && (
                    history.size() <= getKnownIds().size() || !hasParent(getKnownIds()))) {
                RevCommit next = getFirstParent(walk, history);
                if (isKnown(next)) {
                    return new CommitChain(history, next);
                }
                history.add(next);
                continue;
            }
            if (!hasParent(getKnownIds())) {
                // Both lines ended without meeting, so every walked commit is new and there is no
                // stop commit.
                return new CommitChain(history, null);
            }
            RevCommit next = getFirstParent(walk, getKnownIds());
            int knownRoot = indexOfCommit(next, history);
            if (knownRoot != -1) {
                // The known side reached the commit at index k of history, so the k commits before
                // it are new and that commit becomes the stop point.
                return new CommitChain(history.subList(0, knownRoot),
                        (RevCommit) history.get(knownRoot));
            }
            knownIds.add(next);
        }
    }

    private boolean hasParent(List commitId) {
        Log.require(commitId.size() != 0);
        return lastCommit(commitId).getParentCount() > 0;
    }

    private RevCommit lastCommit(List commitId) {
        return toRevCommit((ObjectId) commitId.get(commitId.size() - 1));
    }

    private RevCommit toRevCommit(ObjectId objectId) {
        if (objectId instanceof RevCommit) {
            return ((RevCommit) objectId);
        }
        return repository.findCommit(CommitId.of(objectId));
    }

    @SneakyThrows
    private RevCommit getFirstParent(RevWalk walk, List commitId) {
        final RevCommit result = lastCommit(commitId).getParent(0);
        try {
            walk.parseBody(result);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        return result;
    }
}
