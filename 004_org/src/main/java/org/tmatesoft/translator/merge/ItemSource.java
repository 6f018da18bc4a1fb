/*
 * Marks a ChangeSource that expands into assignments for a repository layout; equals and hashCode
 * are redeclared because ItemTally uses instances as HashMap keys.
 */
package org.tmatesoft.translator.merge;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.chook.RepositoryLayout;

public interface ItemSource extends ChangeSource {
    @NotNull
    List<Assignment> expand(RepositoryLayout repositoryLayout);

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();
}
