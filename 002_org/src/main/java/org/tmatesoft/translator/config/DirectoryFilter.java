/*
 * Accepts a location when the canonical form of its Git repository root equals the stored
 * directory or the stored parent directory; a null stored path matches nothing.
 */
package org.tmatesoft.translator.config;

import java.io.File;

final class DirectoryFilter implements LocationFilter
{
    final File directory;
    final File parentDirectory;

    DirectoryFilter(final File directory, final File parentDirectory)
    {
        this.directory = directory;
        this.parentDirectory = parentDirectory;
    }

    @Override
    public boolean accept(final LocationOptions locationOptions)
    {
        // RepositoryConfigFactory.createFilter stores canonical paths, so both sides of each
        // comparison are in the same form.
        final File canonicalDir = RepositoryConfigFactory.canonicalize(locationOptions.getGitRepositoryRoot());

        if (this.directory != null && this.directory.equals(canonicalDir))
        {
            return true;
        }

        if (this.parentDirectory != null && this.parentDirectory.equals(canonicalDir))
        {
            return true;
        }

        return false;
    }
}
