/*
 * Turns a commit's author and committer into an AuthorAnnotation of kind AUTHOR. Each identity
 * that has a name or an email is interned through a bounded LRU cache, so equal identities share
 * one instance. A commit with neither usable identity yields null. AuthorAnnotation reads the
 * formatter field when it maps emails.
 */
package org.tmatesoft.translator.merge;

import org.tmatesoft.translator.commitmessage.AuthorIdentity;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.CommitInfo;

public class AuthorAnnotator extends AbstractShelfPolicy {
  private static final int INITIAL_CAPACITY = 64;
  private static final int MAX_ENTRIES = 4096;
  private static final float LOAD_FACTOR = 0.75f;
  private static final float CACHE_LOAD_FACTOR = 0.75f;
  final com.miratra.svngitkit.core.internal.authors.IdentityResolver formatter;
  private final IdentityCache cache;

  public AuthorAnnotator(com.miratra.svngitkit.core.internal.authors.IdentityResolver formatter, RepositoryLayout layout) {
    super(layout);
    this.formatter = formatter;
    // The cache starts at 64 slots with load factor 0.75 and evicts entries once it holds more
    // than 4096.
    this.cache = new IdentityCache(INITIAL_CAPACITY, MAX_ENTRIES, LOAD_FACTOR);
  }

  @Override
  public ShelfKind getKind() {
    return ShelfKind.AUTHOR;
  }

  @Override
  protected float getThreshold() {
    // Returns the 0.75 constant, which is kept apart from the cache's own load factor of the same
    // value.
    return CACHE_LOAD_FACTOR;
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }

  @Override
  public ItemSource findItem(CommitInfo commit, int lineIndex) {
    AuthorIdentity author = lookupIdentity(commit.getAuthor());
    AuthorIdentity committer = lookupIdentity(commit.getCommitter());
    if (author == null && committer == null) {
      return null;
    }
    return new AuthorAnnotation(this, author, committer);
  }

  @Nullable
  private AuthorIdentity lookupIdentity(@Nullable PersonIdent identity) {
    // A null identity, or one with neither a name nor an email, gives null instead of an empty
    // AuthorIdentity.
    if (!hasIdentity(identity)) {
      return null;
    }
    AuthorIdentity probe = new AuthorIdentity(identity.getName(), identity.getEmailAddress());
    return cache.intern(probe);
  }

  private static boolean hasIdentity(PersonIdent identity) {
    if (identity == null) {
      return false;
    }
    return identity.getName() != null || identity.getEmailAddress() != null;
  }

  @Override
  public ChangeSource annotateLine(CommitInfo commit, int lineIndex) {
    // Same result as findItem; the line index is not used.
    return findItem(commit, lineIndex);
  }
}
