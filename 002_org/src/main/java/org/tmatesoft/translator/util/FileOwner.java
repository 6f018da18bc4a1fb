package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;

/**
 * The user and group that own a file, as the file system reports them.
 */
public class FileOwner {

    private final String name;
    private final String group;

    public FileOwner(String name, String group) {
        this.name = name;
        this.group = group;
    }

    /**
     * The owner of the file or directory.
     */
    public static FileOwner of(File file) throws TranslatorException {
        try {
            // Posix attributes are not available on every file system. The
            // UnsupportedOperationException there is wrapped just like an IOException.
            PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
            return new FileOwner(attributes.owner().getName(), attributes.group().getName());
        } catch (IOException | UnsupportedOperationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The user this process runs as and its primary group: the owner a new file of this process
     * gets.
     */
    public static FileOwner current() throws TranslatorException {
        Path probe = null;
        try {
            // A newly created file shows which owner and group this process gives its files.
            probe = Files.createTempFile("owner", ".tmp");
            return of(probe.toFile());
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (probe != null) {
                // Deleted even when reading its attributes fails. A failed delete is ignored.
                probe.toFile().delete();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public String toString() {
        // Printed as "name:group".
        return name + ":" + group;
    }
}
