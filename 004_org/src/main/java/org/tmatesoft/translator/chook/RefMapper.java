/*
 * Builds a snapshot of the repository's refs paired with their mapped counterparts. A ref is kept
 * only if it is not a special name, matches a branch binding, that binding's SVN pattern names a
 * known ref, it resolves to a commit id, and that object opens as a commit. Each surviving pair
 * goes into a SnapshotBuilder whose result is returned. Refs failing a check are dropped silently,
 * except that an object which cannot be opened is logged.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RemoteProvider;
import org.tmatesoft.translator.push.SnapshotBuilder;

public class RefMapper implements RemoteProvider {

  /**
   * Names are compared exactly against Ref2.getName(). Both the bare and the refs/heads/ forms are
   * listed, so a branch literally named HEAD, FETCH_HEAD or MERGE_HEAD is skipped too.
   */
  public static final Set<java.lang.String> IGNORED_REFS = new HashSet<java.lang.String>() {
    {
      add("HEAD");
      add("refs/heads/HEAD");
      add("FETCH_HEAD");
      add("refs/heads/FETCH_HEAD");
      add("MERGE_HEAD");
      add("refs/heads/MERGE_HEAD");
    }
  };

  @NotNull
  private final RepositoryLayout store;

  public RefMapper(@NotNull RepositoryLayout store) {
    this.store = store;
  }

  @Override
  public RefIndex createRemote(GitSvnRepository repo) {
    ObjectDatabase db = repo.getRepository().getObjectDatabase();

    SnapshotBuilder builder = new SnapshotBuilder();

    BranchInfo index = store.getFullMapping();

    for (com.miratra.svngitkit.core.fetch.Ref2 ref : repo.listRefs()) {
      // Skip special refs such as HEAD and FETCH_HEAD.
      if (IGNORED_REFS.contains(ref.getName())) {
        continue;
      }

      BranchBinding binding = index.findMatching(ref);
      if (binding == null) {
        continue;
      }

      Ref2 ref2 = store.findRepositoryInfoByName(binding.getSvnPattern());
      if (ref2 == null) {
        continue;
      }

      CommitId headId = repo.findCommitIdOrNull(ref);
      if (headId == null) {
        continue;
      }
      // Starts at -1, which matches no object type, so a failed open falls through to the skip
      // below.
      int objectType = -1;

      try {
        objectType = db.open(headId.getObjectId()).getType();
      } catch (IOException e) {
        Log2.getInstance().logWithCause(e,
            "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, ref2, headId);
      }
      if (objectType != Constants.OBJ_COMMIT) {
        continue;
      }

      builder.add(ref2, headId);
    }

    return builder.build();
  }
}
