/*
 * Identifies a reference by its name and its kind (branch, tag or shelf). Two keys are equal only
 * when both match, so the same name under two kinds gives two distinct keys.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.eclipse.jgit.lib.Repository;

public class RefKey {
  public static RefKey of(Ref2 name, RefType type) {
    return new RefKey(name, type);
  }

  private final Ref2 name;
  private final RefType type;

  private RefKey(Ref2 name, RefType type) {
    this.name = name;
    this.type = type;
  }

  public Ref2 getName() {
    return name;
  }

  public String getShortName() {
    // Uses JGit's shortening, which strips the usual prefixes; for example, refs/heads/main
    // becomes main.
    return Repository.shortenRefName(name.getName());
  }

  public boolean isBranch() {
    return type == RefType.BRANCH;
  }

  public boolean isTag() {
    return type == RefType.TAG;
  }

  public boolean isShelf() {
    return type == RefType.SHELF;
  }

  public RefType getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final RefKey other = (RefKey)obj;

    if (!name.equals(other.name)) {
      return false;    
    }
    if (type != other.type) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Example: a tag whose name prints as v1 gives <tag 'v1'>. describe gives the same text
    // without the angle brackets.
    return "<" + type.toString().toLowerCase() + " '" + name + '\'' + '>';
  }

  public String describe() {
    return type.toString().toLowerCase() + " '" + name + '\'';
  }
}
