/*
 * Signature that combines two interned identities, author first and committer second, either of
 * which may be null. linksFor turns each distinct identity into branch candidates: its name at
 * rating CAP_32, and its email, after mapping through the owning matcher's resolver, at CAP_54.
 * Equality and hash cover both identities in order, so Tally counts commits with the same author
 * and committer together.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.chook.RepositoryLayout;

class AuthorPair implements Signature {
  private final AuthorIdentity first;
  private final AuthorIdentity second;
  final AuthorMatcher owner;

  AuthorPair(AuthorMatcher owner, AuthorIdentity first, AuthorIdentity second) {
    this.owner = owner;
    this.first = first;
    this.second = second;
  }

  @Override
  public ShelfKind provideOperation() {
    return ShelfKind.AUTHOR;
  }

  @Override
  public List linksFor(RepositoryLayout store) {
    List links = new ArrayList(4);
    if (first != null) {
      addLinks(first, links);
    }
    // Skips the committer when it equals the author, so the same candidates are not added twice.
    if (second != null && !second.equals(first)) {
      addLinks(second, links);
    }
    return links;
  }

  private void addLinks(AuthorIdentity key, List sink) {
    String name = key.getName();
    if (name != null) {
      BranchCandidate nameLink = BranchCandidate.fromName(name, Rating.CAP_32, owner.getStore());
      if (nameLink != null) {
        sink.add(nameLink);
      }
    }
    // The raw email is mapped through the resolver before use; a null result adds no email
    // candidate.
    String email = owner.repository.map(key.getEmail());
    if (email != null) {
      BranchCandidate emailLink = BranchCandidate.fromName(email, Rating.CAP_54, owner.getStore());
      if (emailLink != null) {
        sink.add(emailLink);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthorPair other = (AuthorPair) o;
    if (first != null ? !first.equals(other.first) : other.first != null) {
      return false;
    }
    if (second != null ? !second.equals(other.second) : other.second != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Order matters: swapping author and committer gives a different hash and an unequal pair.
    int result = first != null ? first.hashCode() : 0;
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }
}
