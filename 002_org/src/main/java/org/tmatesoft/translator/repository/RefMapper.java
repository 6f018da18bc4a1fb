/*
 * Builds a RefSnapshot from the repository's refs. A ref not in IGNORED_REFS is matched against
 * the layout's full branch mapping, and the binding's svn pattern is resolved to a RefKey. The
 * ref's commit id is then added only when its object opens with commit type. Refs failing a step
 * are dropped silently, except when the object cannot be opened, which is logged.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.GraphFactory;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.RefSnapshotBuilder;
import org.tmatesoft.translator.log.Log;

/**
 * Builds ref snapshots out of located refs.
 */
public class RefMapper implements GraphFactory {

  private final RepositoryLayout source;
  /**
   * Shared static set; contains checks the full ref name, e.g. "HEAD" or "refs/heads/FETCH_HEAD".
   */
  public static final Set IGNORED_REFS = new IgnoredRefSet();
  
  public RefMapper(RepositoryLayout revisions){
    source = revisions;
  }

  public RefSnapshot createGraph(GitSvnRepository repository){
    final ObjectDatabase objectDb = repository.getRepository().getObjectDatabase();
    final RefSnapshotBuilder snapshotBuilder = new RefSnapshotBuilder();
    final BranchInfo reverseMapping = source.getFullMapping();
    for(Ref2 each : repository.listRefs()){
      if (IGNORED_REFS.contains(each.getName())) {
        continue;
      }
      // Refs with no binding in the mapping, or whose svn pattern names no known ref key, are
      // skipped.
      final BranchBinding mappedName = reverseMapping.findMatching(each);
      if(mappedName != null){
        final RefKey ref = source.locateByName(mappedName.getSvnPattern());
        if(ref != null){
          // Null when the ref resolves to no commit id; such a ref is skipped.
          final CommitId target = repository.findCommitIdOrNull(each);
          if(target != null){
            // if a ref does not point at a commit, ignore it.
            int type = -1;
            try {
              type = objectDb.open(target.getObjectId()).getType();
            } catch (IOException e) {
              Log.get().warn(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", each, ref, target);
            }
            if (type != Constants.OBJ_COMMIT) { 
              continue;
            }
            snapshotBuilder.add(ref, target);
          }
        }
      }
    }
    return snapshotBuilder.build();
  }
}
