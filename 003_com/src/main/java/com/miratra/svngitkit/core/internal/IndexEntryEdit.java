/*
 * DirCache path edit that points the index entry at its path to a given blob id as a regular file,
 * storing the given length and taking the last-modified time from the file on disk when the edit
 * is applied.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor.PathEdit;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

final class IndexEntryEdit extends PathEdit {

  final long length;
  final File file;
  final CommitId objectId;

  IndexEntryEdit(String path, long length, File file, CommitId objectId) {
    super(path);

    this.length = length;
    this.file = file;
    this.objectId = objectId;
  }

  @Override
  public void apply(DirCacheEntry ent) {
    ent.setLength(length);
    ent.setLastModified(file.lastModified());
    ent.setFileMode(FileMode.REGULAR_FILE);
    ent.setObjectId(objectId.getObjectId());
  }
}
