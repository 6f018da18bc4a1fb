package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Directories and files that belong next to a configuration file, named relative to the
 * configuration file's directory and created on request.
 */
public class ConfigTemplate {

    @NotNull
    private final File baseDirectory;
    /**
     * Both lists keep insertion order, which is the order of creation.
     */
    private final List<String> directories = new ArrayList<String>();
    private final List<String> files = new ArrayList<String>();

    public ConfigTemplate(@NotNull ConfigFile config) {
        // Every added path resolves against the configuration's directory taken here.
        this.baseDirectory = config.getDirectory();
    }

    public void addDirectory(@NotNull String path) {
        directories.add(path);
    }

    public void addFile(@NotNull String path) {
        files.add(path);
    }

    @SneakyThrows
    public void createDirectories() {
        for (String path : directories) {
            File dir = new File(baseDirectory, path);
            // An existing directory is accepted. A path taken by a plain file fails, because
            // mkdirs returns false there.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw TranslatorException.of("Failed to create directory '%s'", dir);
            }
        }
    }

    /**
     * Creates the files added so far as empty files; existing files are left as they are.
     */
    @SneakyThrows
    public void createFiles() {
        for (String path : files) {
            File file = new File(baseDirectory, path);
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; a missing parent shows up as the IOException
                // of createNewFile.
                parent.mkdirs();
            }
            try {
                // createNewFile returns false for an existing file, which is not treated as an
                // error.
                file.createNewFile();
            } catch (IOException e) {
                throw TranslatorException.translate(e, "Failed to create file '%s'", file);
            }
        }
    }
}
