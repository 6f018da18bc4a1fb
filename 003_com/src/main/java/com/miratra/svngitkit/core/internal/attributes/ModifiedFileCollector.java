/*
 * Records each file reported to it by adding the work-tree File to a collection the caller
 * supplied. The caller then reads that collection as the result.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.jallefen.lib.config.CoreConfig;

class ModifiedFileCollector implements ChangeVisitor {

    private final Collection files;

    public ModifiedFileCollector(final Collection files) {
        this.files = files;
    }

    @Override
    public void visit(final Repository repository,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final File file,
        final AttributeState state,
        final CommitId treeId) {
        // Only the file is recorded; the other arguments are ignored. Whether duplicates are kept
        // depends on the collection passed in.
        this.files.add(file);
    }

}
