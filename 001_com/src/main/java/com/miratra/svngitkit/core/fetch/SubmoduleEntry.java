/*
 * Holds one submodule's configuration entry and its status, along with git facts resolved for it:
 * base and head commits, whether it is dirty or detached, and an optional svn location. All fields
 * are final and are set only in the constructor.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.RepositoryInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Entry that represents a svn submodule and
* contains valuable configuration information + git resolved properties
*/
public class SubmoduleEntry {

  private final SubmoduleState status;
  //private: resolved state
  private final CommitId base;
  private final CommitId head;
  private final boolean dirty;
  private final boolean detached;

  private final RepositoryInfo entry;
  private final RepositoryLocation layout;

  public SubmoduleEntry(@NotNull SubmoduleState status, @NotNull RepositoryInfo entry, @Nullable RepositoryLocation layout, @Nullable CommitId base, @Nullable CommitId head, boolean dirty, boolean detached) {
    this.status = status;
    this.entry = entry;
    this.layout = layout;
    this.base = base;
    this.head = head;
    this.dirty = dirty;
    this.detached = detached;
  }

  @NotNull public SubmoduleState getStatus() {
    return status;
  }

  public RepositoryInfo getEntry() {
    return entry;
  }

  @Nullable public RepositoryLocation getLayout() {
    return layout;
  }


  @Nullable public CommitId getBase() {
    return base;
  }

  @Nullable public CommitId getHead() {
    return head;
  }

  public boolean getDirty() {
    return dirty;
  }

  public boolean getDetached() {
    return detached;
  }
}
