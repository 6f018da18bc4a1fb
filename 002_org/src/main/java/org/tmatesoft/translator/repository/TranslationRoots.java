/*
 * Holds the translation roots found in one repository. create walks the repository with a
 * RootWalker feeding a RootCollector. When no trunk is found, it falls back to a single root with
 * an empty name and a 'trunk' directory. pickShortName derives unique short names for roots.
 */
package org.tmatesoft.translator.repository;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslationRoots {
    private static final int MAX_SHORT_NAME_ATTEMPTS = 100;
    private static final String TRUNK_DIR = "trunk";
    private static final String BRANCHES_DIR = "branches";
    private static final String SHELVES_DIR = "shelves";
    private static final String TAGS_DIR = "tags";

    public static TranslationRoots create(RepositoryLocation repository, RepositoryCleaner cleaner) {
        final TranslationRoots result = new TranslationRoots(repository);
        result.loadRoots(cleaner);
        return result;
    }

    private final RepositoryLocation repository;
    private List roots;

    private TranslationRoots(RepositoryLocation repository) {
        this.repository = repository;
    }

    /**
     * Set by create, which loads the roots before returning the instance.
     */
    public List getRoots() {
        return roots;
    }

    /**
     * Normalises the name: backslashes become slashes, one leading and one trailing slash are
     * stripped, and an empty result becomes 'default'. If that is taken, the numbers 1 to 100 are
     * appended in turn. Example: '\proj\' becomes 'proj'; with 'proj' and 'proj1' taken it returns
     * 'proj2'; with 'proj' through 'proj100' all taken it throws.
     */
    public static String pickShortName(Set existingRoots,
                                        String name) throws TranslatorException {
        String shortName = name;

        shortName = shortName.replace('\\', '/');
        if (shortName.startsWith("/")) {
            shortName = shortName.substring("/".length());
        }
        if (shortName.endsWith("/")) {
            shortName = shortName.substring(0, shortName.length() - "/".length());
        }

        if ("".equals(shortName)) {
            shortName = "default";
        }

        if (!existingRoots.contains(shortName)) {
            return shortName;
        }

        for (int i = 1; i <= MAX_SHORT_NAME_ATTEMPTS; i++) {
            final String uniqueShortName = shortName + i;
            if (!existingRoots.contains(uniqueShortName)) {
                return uniqueShortName;
            }
        }

        throw ContextException.create("Unable to pick a short name for translation root '%s', " +
                "all short names are occupied (there're too many Git repositories).", name);
    }

    private void loadRoots(RepositoryCleaner cleaner) {
        final RootCollector rootCollector = new RootCollector();
        final RootWalker rootWalker = new RootWalker(cleaner);

        rootWalker.setRepository(repository);
        rootWalker.visit(rootCollector);

        roots = rootsOrDefault(rootCollector);
    }

    private List rootsOrDefault(RootCollector rootCollector) {
        if (rootCollector.getRoots().size() == 0) {
            return Collections.singletonList(new TranslationRoot("").withTrunk(TRUNK_DIR));
        }
        return rootCollector.getRoots();
    }
}
