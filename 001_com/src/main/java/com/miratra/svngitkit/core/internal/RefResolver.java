/*
 * Resolves ref names against branch and tag bindings held in a BranchInfo and answers read queries
 * only; the store, move, remove, ensure and mark operations do nothing. readRef builds on resolve,
 * so a ref is known exactly when resolve finds a binding for it.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;

public class RefResolver implements RefStore {
  private final BranchInfo info;

  public RefResolver(BranchInfo info) {
    this.info = info;
  }

  @Override
  public Ref2 resolve(final Ref2 name) {
    // master is checked first and only when a master binding exists; otherwise it falls through to
    // the branch lookup.
    if (info.getMasterBinding() != null && Ref2.master.equals(name)) {
      return info.getMasterBinding().getRef();
    }
    else {
      // HEAD is excluded by identity with Ref2.head; other branches are looked up by their short
      // name.
      if (name.isBranch() && name != Ref2.head) {
        String shortName = name.getShortName();
        BranchBinding pathRef = info.findBranch(shortName);
        if (pathRef == null) {
          return null;
        }
        else {
          return pathRef.getRef();
        }
      }
      else if (info.getTags() != null && name.isTag()) {
        String tagName = name.getTagName();
        // Tags match through the wildcard rules of the tag bindings, and with no tag bindings a
        // tag name resolves to null.
        BranchBinding tagRef = info.getTags().applyWildcardMatch(tagName);
        if (tagRef == null) {
          return null;
        }
        else {
          return tagRef.getRef();
        }
      }
    }

    return null;
  }

  @Override
  public Location readRef(Ref2 name) {
    // Every ref that can be resolved shares Location.SVN; only an unknown ref gives null.
    if (!hasRef(name)) {
      return null;
    }
    return Location.SVN;
  }

  @Override
  public void removeRef(final Ref2 ref) {
  }

  @Override
  public void moveRef(@NotNull final Ref2 oldRef, @NotNull final Location location, @NotNull final Ref2 ref) {
  }

  @Override
  public void storeRef(@NotNull final Ref2 ref, @NotNull final Location location, @NotNull final BranchBinding binding) {
  }

  private boolean hasRef(@NotNull final Ref2 name) {
    return resolve(name) != null;
  }

  @Override
  public void ensureRef(@NotNull final Ref2 ref) {
  }

  @Override
  public void markRef(@NotNull final Ref2 ref) {
  }
}
