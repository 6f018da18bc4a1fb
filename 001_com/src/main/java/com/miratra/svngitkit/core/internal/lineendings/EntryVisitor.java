/*
 * Called by WorkingCopyState.scanChanges once per merged, non-directory index entry that passes
 * its attribute check. The call carries the entry's decoded path, mode and blob id, the shared
 * repository and settings context, and the text attributes resolved for that path.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

interface EntryVisitor {
    void visit(String path,
               FileMode fileMode,
               CommitId sha1,
               Repository repository,
               org.eclipse.jgit.treewalk.a workingTreeIterator,
               Config2 settings,
               TextAttributes attributes);
}
