/*
 * Discovers a repository's translation roots by walking its tree once and feeding the paths to a
 * LayoutCollector. create is the only way to build an instance and runs the walk at once, so
 * getRoots returns a list from then on. When no trunk is found, the layout falls back to a single
 * root at the empty path with trunk as its trunk name. pickShortName separately derives an unused
 * short name from a repository name.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLayout2 {
    /**
     * Highest numeric suffix pickShortName tries before giving up.
     */
    private static final int MAX_ATTEMPTS = 100;
    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String SHELVES = "shelves";
    private static final String TAGS = "tags";

    @NotNull
    private final RepositoryLocation repository;

    private List<TranslationRoot> roots;

    @NotNull
    public static RepositoryLayout2 create(@NotNull RepositoryLocation repository, ConflictPolicy progressTracker) {
        RepositoryLayout2 l = new RepositoryLayout2(repository);
        l.load(progressTracker);
        return l;
    }

    private RepositoryLayout2(@NotNull RepositoryLocation repository) {
        this.repository = repository;
    }

    @NotNull
    public List<TranslationRoot> getRoots() {
        return roots;
    }

    @NotNull
    public static String pickShortName(@NotNull Set<String> names, @NotNull String repoName) throws TranslatorException {
        // Backslashes become slashes and one leading and one trailing slash are removed, so \proj\
        // becomes proj; if proj and proj1 are taken, proj2 is returned.
        String shortName = repoName.replace('\\', '/');
        if (shortName.startsWith("/")) {
            shortName = shortName.substring("/".length());
        }
        if (shortName.endsWith("/")) {
            shortName = shortName.substring(0, shortName.length() - "/".length());
        }
        // An empty result, as from / or an empty name, becomes default.
        if ("".equals(shortName)) {
            shortName = "default";
        }

        if (names.contains(shortName)) {
            for (int attempt = 1; attempt <= MAX_ATTEMPTS; ++attempt) {
                String candidate = shortName + attempt;
                if (!names.contains(candidate)) {
                    return candidate;
                }
            }

            // Reached only when the base name and every suffix from 1 to 100 are taken.
            throw AuthErrors.create("Unable to pick a short name for translation root '%s', all short names are occupied (there're too many Git repositories).", repoName);
        } else {
            return shortName;
        }
    }

    private void load(ConflictPolicy progressTracker) {
        LayoutCollector layoutCollector = new LayoutCollector();
        RepositoryTreeWalker treeWalker = new RepositoryTreeWalker(progressTracker);
        treeWalker.addListener(layoutCollector);
        treeWalker.walk(repository);

        roots = rootsOrDefault(layoutCollector);
    }

    @NotNull
    private List<TranslationRoot> rootsOrDefault(@NotNull LayoutCollector layoutCollector) {
        // The default is an immutable singleton list, while a non-empty result is the collector's
        // own list.
        return layoutCollector.getRoots().size() == 0
                ? Collections.singletonList(new TranslationRoot("").setTrunk(TRUNK))
                : layoutCollector.getRoots();
    }
}
