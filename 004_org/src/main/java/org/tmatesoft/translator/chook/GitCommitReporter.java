/*
 * Writes a detailed info record for one commit reached during a push walk. The record holds a
 * header with id, ref, author and date, then the parent ids, then the tree ids of the first parent
 * and the commit, then every path that differs between those two trees, then the full message. The
 * caller owns the tree walk and rev walk passed in and closes them. The tree walk is reset for
 * each commit, so one reporter can serve a whole walk. Parse failures are rethrown as
 * GitKitException2.
 */
package org.tmatesoft.translator.chook;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.PushedRefListener;

public class GitCommitReporter implements PushedRefListener {
   private final TreeWalk treeWalk;
   private final RevWalk revWalk;

   public GitCommitReporter(TreeWalk treeWalk, RevWalk revWalk) {
      this.treeWalk = treeWalk;
      this.revWalk = revWalk;
   }

   @Override
   public void onPushed(com.miratra.svngitkit.core.fetch.CommitId commit, @Nullable PushedRef ref) {
      // A null commit id produces no record at all.
      if (commit == null) {
         return;
      }

      RevCommit revCommit;
      try {
         revCommit = this.revWalk.parseCommit(commit.getObjectId());
      } catch (IOException e) {
         throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to log Git repository state after dcommit failure", e);
      }

      if (revCommit == null) {
         return;
      }

      // Only the first parent is diffed. For a merge, the other parents appear only in the parents
      // line. A root commit has no parent, so no paths are listed for it.
      RevCommit revParent = null;
      if (revCommit.getParentCount() != 0) {
         revParent = revCommit.getParent(0);
      }

      String author = "(not available)";
      String date = "(not available)";
      // The author is preferred and the committer is the fallback. If both are missing, the
      // placeholder text stays.
      PersonIdent ident = revCommit.getAuthorIdent();
      if (ident == null) {
         ident = revCommit.getCommitterIdent();
      }

      if (ident != null) {
         author = ident.toExternalString();
         Date time = ident.getWhen();
         if (time != null) {
            date = SVNDate.formatHumanDate(time, null);
         }
      }

      String message = revCommit.getFullMessage();
      // A null ref is printed as the text 'not pushed' instead of a ref name.
      String refName = ref == null ? "not pushed" : ref.toString();
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      sb.append(revCommit.getId().name() + " | " + refName + " | " + author + " | " + date);
      sb.append("\n");
      sb.append("parents: ");
      RevCommit[] parents = revCommit.getParents();

      // Ids are joined by ' | ' with no trailing separator, so two parents a and b give 'a | b'.
      for(int i = 0; i < parents.length; ++i) {
         sb.append(parents[i].getId().name());
         if (i != parents.length - 1) {
            sb.append(" | ");
         }
      }

      try {
         ObjectId fromTree = this.treeIdOf(revParent);
         ObjectId toTree = this.treeIdOf(revCommit);
         sb.append("\n");
         sb.append("tree: from ");
         // A missing tree prints as the word null, as with the absent parent of a root commit.
         sb.append(fromTree == null ? null : fromTree.name());
         sb.append(" to ");
         sb.append(toTree == null ? null : toTree.name());
         sb.append("\n");
         if (fromTree != null && toTree != null) {
            sb.append("Changed paths:\n");
            // Index 0 of the walk is the parent tree and index 1 is the commit tree; the
            // getObjectId(0) and getObjectId(1) calls below rely on this order.
            this.treeWalk.reset(new AnyObjectId[]{fromTree, toTree});
            // ANY_DIFF skips paths whose ids match in both trees, so only changed paths are
            // listed.
            this.treeWalk.setFilter(TreeFilter.ANY_DIFF);

            while(this.treeWalk.next()) {
               String path = this.treeWalk.getPathString();
               ObjectId leftId = this.treeWalk.getObjectId(0);
               ObjectId rightId = this.treeWalk.getObjectId(1);
               sb.append("   ");
               // The letter depends on which side has an id. Only the commit side means added,
               // only the parent side means deleted, and both sides mean modified.
               if (leftId == null && rightId != null) {
                  sb.append("A ");
               } else if (leftId != null && rightId == null) {
                  sb.append("D ");
               } else if (leftId != null && rightId != null) {
                  sb.append("M ");
               } else {
                  sb.append("WTF? ");
               }

               sb.append(path);
               sb.append(" ");
               sb.append(leftId == null ? null : leftId.name());
               sb.append(" => ");
               sb.append(rightId == null ? null : rightId.name());
            }
         }
      } catch (IOException e) {
         throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to report git state after dcommit failure", e);
      }

      // The message goes last, and the whole record is written in a single info call.
      sb.append("\n" + message + "\n");
      Log2.getLogger().info(sb.toString());
   }

   @Nullable
   private ObjectId treeIdOf(@Nullable RevCommit commit) throws IOException {
      // A parent taken from getParent may not have its body parsed yet, so the commit is parsed
      // through the rev walk before its tree is read. A null commit or a null tree gives null.
      if (commit == null) {
         return null;
      } else {
         RevTree tree = this.revWalk.parseCommit(commit).getTree();
         if (tree == null) {
            return null;
         } else {
            return tree.getId().copy();
         }
      }
   }
}
