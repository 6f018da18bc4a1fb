/*
 * Captures what each reference of a Git-backed store points at, both directly and after peeling
 * annotated tags. snapshotWithPrefix reloads the store's caches and reads the refs under a prefix.
 * It then adds the ref names from pending layout changes and resolves every name through
 * resolveEntry. That method prefers a layout change's new id over the stored ref, and falls back
 * to asking the store. The two resulting maps get the same keys in the same order, and afterwards
 * they are only read through the getters.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import lombok.SneakyThrows;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class RefSnapshot {
    /**
     * Direct object id for each reference name, kept in collection order; a name whose entry
     * resolved to null is absent.
     */
    private final Map<Ref2, CommitId> targets;
    /**
     * Same keys as targets, valued with the id reached once annotated tags are peeled.
     */
    private final Map<Ref2, CommitId> peeledTargets;

    public static RefSnapshot snapshot(GitSvnRepository snapshot, List<GitLayoutChange> layoutChanges) {
        return snapshotWithPrefix(snapshot, null, layoutChanges);
    }

    @SneakyThrows
    public static RefSnapshot snapshotWithPrefix(GitSvnRepository store, String prefix, List<GitLayoutChange> layoutChanges) {
        // The empty prefix makes JGit's getRefs return every reference.
        if (prefix == null) {
            prefix = "";
        }

        try {
            // Caches are reloaded before any ref is read, so the store lookups made later in
            // resolveEntry start from fresh state.
            store.reloadCaches();

            Map<Ref2, CommitId> targets = new LinkedHashMap<Ref2, CommitId>();
            Map<Ref2, CommitId> peeledTargets = new LinkedHashMap<Ref2, CommitId>();

            Map<String, Ref> refs = store.getRepository().getRefDatabase().getRefs(prefix);
            Map<Ref2, Ref> refsMap = new LinkedHashMap<Ref2, Ref>();
            for (Ref ref:refs.values()) {
                // Names that Ref2 cannot parse are logged and left out of refsMap, so such refs
                // never reach the snapshot through this path.
                try {
                    refsMap.put(Ref2.fromName(ref.getName()), ref);
                } catch (PatternException e) {
                    Log.get().info("Skipping unsupported reference name '%s'", ref.getName());
                }
            }

            // Stored names come first, then names that appear only in layout changes, such as a
            // branch being created; a null pair (deletion or zero id) leaves the name out of both
            // maps.
            for (Ref2 refName:collectNames(refsMap, layoutChanges)) {
                RefPair refPair = resolveEntry(refName, store, refsMap, layoutChanges);
                if (refPair != null) {
                    targets.put(refName, refPair.target);
                    peeledTargets.put(refName, refPair.peeled);
                }
            }

            return new RefSnapshot(targets, peeledTargets);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Union of the stored ref names and the layout-change ref names in insertion order; a name
     * present in both appears once.
     */
    private static Set<Ref2> collectNames(Map<Ref2, Ref> refsMap, List<GitLayoutChange> layoutChanges) {
        Set<Ref2> sourceRefNames = new LinkedHashSet<Ref2>();
        sourceRefNames.addAll(refsMap.keySet());
        if (layoutChanges != null) {
            for (GitLayoutChange change : layoutChanges) {
                sourceRefNames.add(change.getRef());
            }
        }
        return sourceRefNames;
    }

    @SneakyThrows
    private static CommitId resolveTarget(Ref2 refName, GitSvnRepository store, List<GitLayoutChange> layoutChanges) {
        CommitId zero = CommitId.zero();
        CommitId newTargetId = null;
        if (layoutChanges != null) {
            GitLayoutChange layoutChange = findEntry(layoutChanges, refName);
            if (layoutChange != null) {
                newTargetId = layoutChange.getNewId();
                return zero.equals(newTargetId) ? null : peelTag(store, newTargetId);
            }
        }
        try {
            return store.findCommitIdOrNull(refName);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private static RefPair resolveEntry(Ref2 refName, GitSvnRepository store, Map<Ref2, Ref> refsMap, List<GitLayoutChange> layoutChanges) {
        GitLayoutChange layoutChange = findEntry(layoutChanges, refName);

        if (layoutChange != null) {
            CommitId target = layoutChange.getNewId();
            if (CommitId.zero().equals(target)) {
                target = null;
            }
            if (target == null) {
                return null;
            }
            CommitId peeled = peelTag(store, target);
            return new RefPair(target, peeled);
        }

        Ref ref = refsMap.get(refName);
        if (ref != null) {
            // When ofNonZero gives null, the ref is dropped just like a deleted one.
            CommitId target = CommitId.ofNonZero(ref.getObjectId());
            if (target == null) {
                return null;
            }
            // For an annotated tag JGit supplies the peeled id; for a ref that already names a
            // commit the peeled id is null, so both ids end up the same.
            Ref peeledRef = store.getRepository().peel(ref);
            if (peeledRef != null && peeledRef.isPeeled()) {
                ObjectId peeledId = peeledRef.getPeeledObjectId();
                if (peeledId != null) {
                    return new RefPair(target, CommitId.ofNonZero(peeledId));
                }
            }
            return new RefPair(target, target);
        }

        // Fallback for a name with neither a layout change nor a stored ref: both ids come from
        // the store, the peeled one first.
        CommitId peeled;
        CommitId target;
        try {
            peeled = store.findCommitId(refName, true);
            target = store.findCommitId(refName, false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }

        return new RefPair(target, peeled);
    }

    // Follows annotated tags until an object that is not a tag is reached.
    @SneakyThrows
    protected static CommitId peelTag(GitSvnRepository store, CommitId target) {
        RevWalk revWalk = new RevWalk(store.getRepository());
        try {
            while (true) {
                try {
                    // parseTag throws IncorrectObjectTypeException once the id is not a tag, which
                    // ends the loop; a chain tag -> tag -> commit takes two iterations and returns
                    // the commit id.
                    target = CommitId.of(revWalk.parseTag(target.toObjectId()).getObject().getId());
                } catch (IncorrectObjectTypeException e) {
                    break;
                } catch (IOException e) {
                    throw TranslatorException.wrap(e);
                }
            }
        } finally {
            // The walk is disposed even when an IOException is rethrown.
            revWalk.dispose();
        }
        return target;
    }

    private static GitLayoutChange findEntry(List<GitLayoutChange> layoutChanges, Ref2 refName) {
        if (layoutChanges == null) {
            return null;
        }
        for (GitLayoutChange layoutChange : layoutChanges) {
            if (layoutChange.getRef().equals(refName)) {
                return layoutChange;
            }
        }
        return null;
    }

    private RefSnapshot(Map<Ref2, CommitId> targets, Map<Ref2, CommitId> peeledTargets) {
        this.targets = targets;
        this.peeledTargets = peeledTargets;
    }

    /**
     * Names that resolved to a target, in collection order; the returned set is a view backed by
     * the internal map.
     */
    public Set<Ref2> getRefNames() {
        return targets.keySet();
    }

    /**
     * Null for a name that is not in the snapshot; the same holds for getPeeledTarget.
     */
    public CommitId getTarget(Ref2 refName) {
        return targets.get(refName);
    }

    public CommitId getPeeledTarget(Ref2 refName) {
        return peeledTargets.get(refName);
    }

    /**
     * The object an annotated tag (chain) points at; other ids are returned as they are
     * (006 TranslationLocation compares expected old ref values peeled).
     */
    public static CommitId resolveHash(GitSvnRepository store, CommitId target) {
        return peelTag(store, target);
    }
}
