/*
 * Author source for one commit line, holding up to two identities and turning them into Assignment
 * entries. expand emits the first identity's entries, then the second's unless the two are equal.
 * Each identity gives a name entry and an email entry, and the email is first passed through the
 * owner's formatter.
 */
package org.tmatesoft.translator.merge;

import org.tmatesoft.translator.commitmessage.AuthorIdentity;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

class AuthorAnnotation implements ItemSource {
  @Nullable private final AuthorIdentity first;
  @Nullable private final AuthorIdentity second;
  final AuthorAnnotator owner;

  AuthorAnnotation(
      AuthorAnnotator owner,
      AuthorIdentity first,
      AuthorIdentity second) {
    this.owner = owner;
    this.first = first;
    this.second = second;
  }

  @Override
  public ShelfKind createChanges() {
    return ShelfKind.AUTHOR;
  }

  @Override
  @NotNull
  public List<Assignment> expand(RepositoryLayout layout) {
    // Capacity 4: at most two identities with two entries each.
    List<Assignment> assignments = new ArrayList<Assignment>(4);
    if (first != null) {
      addEntries(first, assignments);
    }
    // Skips the second identity when it equals the first, so the same identity is never listed
    // twice.
    if (second != null && !second.equals(first)) {
      addEntries(second, assignments);
    }
    return assignments;
  }

  private void addEntries(
      @NotNull AuthorIdentity identity, @NotNull List<Assignment> assignments) {
    String name = identity.getName();
    if (name != null) {
      // Name entries use RATING_32; a null name or a null parse result adds nothing.
      Assignment assignment = Assignment.parse(name, Rating.RATING_32, owner.getSource());
      if (assignment != null) {
        assignments.add(assignment);
      }
    }
    // The owner's formatter maps the email first; a null mapping or a null parse result adds
    // nothing, otherwise the entry gets RATING_54.
    String email = owner.formatter.map(identity.getEmail());
    if (email != null) {
      Assignment assignment = Assignment.parse(email, Rating.RATING_54, owner.getSource());
      if (assignment != null) {
        assignments.add(assignment);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AuthorAnnotation that = (AuthorAnnotation) o;

    if (first != null ? !first.equals(that.first) : that.first != null) return false;
    if (second != null ? !second.equals(that.second) : that.second != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = first != null ? first.hashCode() : 0;
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }
}
