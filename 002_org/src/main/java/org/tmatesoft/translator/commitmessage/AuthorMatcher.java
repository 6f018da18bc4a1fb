/*
 * Author-based matcher that builds an AuthorPair signature from a commit's author and committer,
 * with a 0.75 vote-share threshold and always enabled. Each identity is interned through a bounded
 * cache, so repeated name and email pairs share one AuthorIdentity instance. The pair keeps a
 * reference to this matcher for later use of its resolver and layout.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class AuthorMatcher extends AbstractMatcher {

  private static final int INITIAL_CACHE_SIZE = 64;
  /**
   * Upper bound on cached identities; the LruMap evicts the least recently accessed entry once its
   * size exceeds this value.
   */
  private static final int MAX_CACHE_SIZE = 4096;
  private static final float LOAD_FACTOR = 0.75F;
  private static final float THRESHOLD_FACTOR = 0.75F;

  /**
   * Package-visible so that AuthorPair can map email addresses through it when it builds links.
   */
  final IdentityResolver repository;
  private final PersonCache cache;

  public AuthorMatcher(IdentityResolver repository, RepositoryLayout store) {
    super(store);
    this.repository = repository;
    this.cache = new PersonCache(INITIAL_CACHE_SIZE, MAX_CACHE_SIZE, LOAD_FACTOR);
  }

  @Override
  public ShelfKind getKind() {
    return ShelfKind.AUTHOR;
  }

  @Override
  protected float threshold() {
    return THRESHOLD_FACTOR;
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }

  @Override
  public Signature buildSignature(CommitMetadata metadata, int parentCount) {
    AuthorIdentity author = internPerson(metadata.getAuthor());
    AuthorIdentity committer = internPerson(metadata.getCommitter());
    // Yields a null signature only when neither person has a name or an email; AbstractMatcher's
    // add methods record such a null key as a miss.
    if (author == null && committer == null) {
      return null;
    }
    return new AuthorPair(this, author, committer);
  }

  private AuthorIdentity internPerson(PersonIdent ident) {
    if (!hasIdentity(ident)) {
      return null;
    }
    AuthorIdentity identity = new AuthorIdentity(ident.getName(), ident.getEmailAddress());
    return cache.intern(identity);
  }

  private static boolean hasIdentity(PersonIdent ident) {
    if (ident == null) {
      return false;
    }
    // A person with only a name, or only an email, still counts as an identity.
    return ident.getName() != null || ident.getEmailAddress() != null;
  }

  @Override
  public TaskProvider createKey(CommitMetadata metadata, int parentCount) {
    return buildSignature(metadata, parentCount);
  }
}
