/*
 * Walks commit history depth-first from pushed commits, using its own stack rather than RevWalk's
 * ordering, and hands out commits through the EntryIterator made by iterate. A commit that passes
 * the filter is returned and its parents are not explored; otherwise its unseen parents are
 * pushed, and with emitAll it is returned as well. The stack is shared with every iterator, so
 * commits pushed after iterate are still walked but are missing from that iterator's visited set.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.cursor.LogSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;

/**
 * {@link RevWalk}-cursor-compatible implementation of commit walk.
 */
public class StackedCommitWalk implements LogSource<RevCommit> {
  final RevWalk walk;

  final Stack<RevCommit> pending;
  RevFilter filter;
  boolean emitAll;


  public StackedCommitWalk(final GitSvnRepository ra) {
    walk = new RevWalk(ra.getRepository());
    pending = new Stack<RevCommit>();

    // RevFilter.NONE includes nothing, so by default next returns commits only when emitAll is
    // set.
    filter = RevFilter.NONE;
    emitAll = false;
  }

  @Override
  public EntryIterator<RevCommit> iterate() {
    return new EntryIterator<RevCommit>() {
      // Seeded with the commits already pending when iterate is called, so they are not pushed
      // again as parents.
      private final Set<ObjectId> visited = new HashSet<ObjectId>(pending);

      @Override
      public boolean hasNext() {
        // true does not promise a commit: next may still return null if every remaining commit is
        // skipped.
        return pending.size() > 0;
      }

      @Override
      @SneakyThrows
      public RevCommit next() {
        while (pending.size() > 0) {
          RevCommit current;
          try {
            current = pending.pop();

            visited.add(current);
            walk.parseBody(current);

            if (filter.include(walk, current)) {
              return current;
            }

            for (RevCommit p : current.getParents()) {
              if (visited.add(p)) {
                pending.push(p);
              }
            }

            if (emitAll) {
              return current;
            }
          }
          catch (IOException e) {
            throw GitKitException2.fromIOException(e);
          }
        }

        return null;
      }
    };
  }

  public void setFilter(@NotNull final RevFilter filter) {
    this.filter = filter;
  }

  public void setEmitAll(final boolean emitAll) {
    this.emitAll = emitAll;
  }

  public void pushId(@NotNull final CommitId id) {
    pending.add(walk.lookupCommit(id.getObjectId()));
  }

  public void push(@NotNull final RevCommit commit) {
    pending.add(commit);
  }

  public void dispose() {
    walk.dispose();
  }
}
