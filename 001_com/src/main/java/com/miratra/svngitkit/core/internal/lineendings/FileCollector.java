/*
 * Implements ChangeSink by adding each reported file to the collection given at construction and
 * ignoring the other arguments. The reference is stored as given, so results land directly in the
 * list that WorkingCopyState.listChangedFiles returns.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;

class FileCollector implements ChangeSink {

    private final Collection<File> files;

    public FileCollector(Collection<File> files) {
        this.files = files;
    }

    @Override
    public void accept(Repository repository,
                       org.eclipse.jgit.treewalk.a workingTreeIterator,
                       Config2 settings,
                       File file,
                       TextAttributes attributes,
                       CommitId id) {
        files.add(file);
    }
}
