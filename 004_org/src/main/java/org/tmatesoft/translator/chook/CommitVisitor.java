/*
 * Callback that receives a commit's directory, its date and its Git object id.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

public interface CommitVisitor {

    void visit(@NotNull File commitDir, @NotNull Date date, @NotNull ObjectId commitId);
}
