package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A repository identified by the directory of its local Git repository.
 */
public class PathKey extends RepositoryKey {

    @NotNull
    private final File file;

    PathKey(@NotNull File file, @NotNull String key) {
        super(key);
        this.file = file;
    }

    /**
     * The repository directory as given when the key was made.
     */
    @NotNull
    public File getFile() {
        return file;
    }

    /**
     * getFile and getDirectory return the same File instance.
     */
    @NotNull
    public File getDirectory() {
        return file;
    }

    /**
     * The path string as the File was built, relative if it was made relative; it is not resolved.
     */
    @NotNull
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
