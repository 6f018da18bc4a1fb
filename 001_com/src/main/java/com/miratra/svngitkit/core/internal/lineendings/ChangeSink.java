/*
 * Receives each working-tree file that EolChecker finds equal to its blob up to line endings but
 * not equal to the expected checkout form. It also gets the repository, settings, attributes and
 * blob id used for that check. FileCollector is the implementation EolChecker uses.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;

import java.io.File;

import org.eclipse.jgit.lib.Repository;

interface ChangeSink {
    void accept(Repository repository,
                org.eclipse.jgit.treewalk.a workingTreeIterator,
                Config2 settings,
                File file,
                TextAttributes attributes,
                CommitId sha1);
}
