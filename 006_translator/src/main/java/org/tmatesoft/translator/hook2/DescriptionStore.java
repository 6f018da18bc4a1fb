package org.tmatesoft.translator.hook2;

import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The description of a Git repository, kept in its description file.
 */
public final class DescriptionStore {

    /**
     * Static helpers only; never instantiated.
     */
    private DescriptionStore() {
    }

    /**
     * The value as JGit reads it; I/O failures surface as TranslatorException instead of
     * IOException.
     */
    @Nullable
    public static String read(@NotNull Repository repository) throws TranslatorException {
        try {
            return repository.getGitwebDescription();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * I/O failures while writing surface as TranslatorException too.
     */
    public static void write(@NotNull Repository repository, @Nullable String description) throws TranslatorException {
        try {
            repository.setGitwebDescription(description);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
