/*
 * Listens to a replay and, after each replayed node, moves refs to the rewritten commits.
 * beginNode widens an explicit ref selection with every ref reached through chains of branch-name
 * entries. endNode then rewrites each selected ref, or each ref except stash when there is no
 * selection. A commit id entry is mapped forward through the CommitMap, while an annotated tag is
 * written again pointing at the mapped commit. Refs whose entries are not commit ids, or whose
 * commit has no forward mapping, are left unchanged.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TagRewriter implements ReplayListener {

    /**
     * Left out only when no selection was given; an explicit selection is used as it is.
     */
    private static final Collection<Ref2> ignoredRefs = Arrays.asList(
            Ref2.stash
    );

    private final GitSvnRepository repositoryState;
    private final GitRepositoryWriter options;
    private final Map<Ref2, GitRef> entries;
    private  Collection<Ref2> selectedRefs;

    public TagRewriter(@NotNull GitSvnRepository repositoryState, @NotNull GitRepositoryWriter options, @Nullable Collection<Ref2> selectedRefs) {
        this.repositoryState = repositoryState;
        this.options = options;
        // Copied into a set that beginNode grows across nodes, so the caller's collection is not
        // changed; null means all refs.
        this.selectedRefs = selectedRefs == null ? null : new HashSet<Ref2>(selectedRefs);
        this.entries = new HashMap<Ref2, GitRef>();
    }

    @Override
    public void beginNode(@NotNull CommitMap context) {
        if (selectedRefs == null) {
            return;
        }

        // Nested refs are collected here and added after the loop, so within one pass a ref is
        // judged only against the selection as it stood at the start.
        Set<Ref2> nestedRefs = new HashSet<Ref2>();

        for (Ref2 ref : repositoryState.listRefs()) {
            GitRef gitRef = repositoryState.getGitRef(ref);
            boolean selected = selectedRefs.contains(ref);

            Collection<Ref2> selectedNestedRefs = new HashSet<Ref2>();
            // Follows the chain of refs whose entries are branch names. A ref that reaches a selected
            // ref is selected, and every ref in its chain is selected with it.
            do {
                // A ref that does not hold a branch name leaves the loop after one pass with
                // nothing collected. Example: if HEAD holds main and main is selected, HEAD is
                // selected too and main is added.
                if (gitRef.holdsBranchName()) {
                    Ref2 nestedRef = repositoryState.getUrlProviderChecked().findRef(gitRef.getPath());
                    selectedNestedRefs.add(nestedRef);

                    if (!selected && selectedRefs.contains(nestedRef)) {
                        // Nested ref is updated so rewrite the parent too.
                        selected = true;
                    }

                    gitRef = repositoryState.getGitRef(nestedRef);
                }
            } while (gitRef.holdsBranchName());

            // Chains of refs that were not selected are dropped.
            if (selected) {
                nestedRefs.addAll(selectedNestedRefs);
            }
        }

        selectedRefs.addAll(nestedRefs);
    }

    @Override
    public void endNode(@NotNull CommitMap context) {
        for (Ref2 ref : selectRefs(repositoryState)) {
            updateRef(context, ref);
        }
    }

    private void updateRef(CommitMap context, Ref2 ref) {
        // Falls back to the repository's current ref entry when the map has none for this ref.
        GitRef gitRef = entries.get(ref);
        if (gitRef == null) {
            gitRef = repositoryState.getGitRef(ref);
        }
        // Only commit id entries are rewritten. All other refs are left as they are.
        if (!gitRef.holdsCommitId()) {
            return;
        }

        RevObject source = parseObject(gitRef.getCommit());
        // Peels one tag level, so a tag's forward mapping is looked up by the commit it points to.
        CommitId nestedCommitId = peelToCommit(source);
        CommitId targetId = rewriteObject(source, context.getForward(nestedCommitId));
        if (targetId != null) {
            RefUpdate2.applyWithCallback(repositoryState, ref, new GitRef(targetId), options);
        }
    }

    /**
     * A null target means the commit was not rewritten. A commit returns the mapped id directly; a
     * tag is rebuilt from its own fields with the object set to the mapped commit and written as a
     * new tag.
     */
    private CommitId rewriteObject(RevObject source, CommitId targetId) {
        if (targetId == null) {
            return null;
        }
        if (source instanceof RevCommit) {
            return targetId;
        } else if (source instanceof RevTag) {
            TagBuilder replacement = CommitBuilders.toTagBuilder((RevTag) source);
            replacement.setObjectId(targetId.getObjectId(), Constants.OBJ_COMMIT);
            return repositoryState.writeTag(replacement);
        } else {
            Log.fail("Expected that " + CommitId.ofNonZero(source) + " is a commit or tag");
            return null;
        }
    }

    @Override
    public void skipNode(@NotNull CommitMap context) {
    }

    /**
     * Accepts only a commit or a tag; any other object type throws GitKitException2.
     */
    @SneakyThrows
    @NotNull
    private CommitId peelToCommit(@NotNull RevObject object) {
        if (object instanceof RevCommit) {
            return CommitId.of(object);
        } else if (object instanceof RevTag) {
            return CommitId.of(((RevTag) object).getObject());
        } else {
            throw new GitKitException2(object.getId().getName() + " is not a commit or a tag");
        }
    }

    /**
     * The body is parsed so that tag fields are loaded for toTagBuilder. The walk is disposed in
     * finally, and an IOException is wrapped in GitKitException2.
     */
    @SneakyThrows
    private RevObject parseObject(CommitId objectId) {
        Repository repository = repositoryState.getRepository();
        RevWalk revWalk = new RevWalk(repository);
        try {
            RevObject object = revWalk.parseAny(objectId.getObjectId());
            revWalk.parseBody(object);
            return object;
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            revWalk.dispose();
        }
    }

    /**
     * Returns the selection when one exists; otherwise all current refs with stash removed.
     */
    private Collection<Ref2> selectRefs(GitSvnRepository repositoryState) {
        Collection<Ref2> refs = new HashSet<Ref2>(repositoryState.listRefs());
        refs.removeAll(ignoredRefs);
        return selectedRefs != null ? selectedRefs : refs;
    }
}
