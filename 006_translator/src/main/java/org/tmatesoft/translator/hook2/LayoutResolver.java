package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Finds the project roots of a Subversion repository at its latest revision: the directories that
 * hold a trunk directory, together with their branches, tags and shelves directories (names
 * matched case-insensitively, kept as written). Directories below a root are not searched, nor is
 * anything deeper than {@link #MAX_DEPTH} levels.
 */
public class LayoutResolver {

    /**
     * Depth counts path segments with the top at 0: children are queued only below depth 3, so
     * roots are found down to "a/b/c" and no deeper.
     */
    private static final int MAX_DEPTH = 3;
    /**
     * A name can be handed out 101 times in all: bare, then with suffixes 1 to 100.
     */
    private static final int MAX_SHORT_NAME_ATTEMPTS = 100;

    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String TAGS = "tags";
    private static final String SHELVES = "shelves";

    @NotNull
    public static LayoutResolver create(@NotNull RepositoryLocation location, @NotNull ConflictPolicy policy) {
        return new LayoutResolver(location, policy);
    }

    /**
     * Normalizes slashes, drops one leading and one trailing slash and uses "default" for an empty
     * name; on a clash the digits 1 to 100 are appended ("proj" becomes "proj1").
     */
    @NotNull
    public static String uniqueName(@NotNull Set<String> seenNames, @NotNull String name) throws TranslatorException {
        // "\proj\" and "/proj/" both become "proj"; only one slash is dropped at each end, so
        // "//proj" keeps one.
        String shortName = name.replace('\\', '/');
        if (shortName.startsWith("/")) {
            shortName = shortName.substring(1);
        }
        if (shortName.endsWith("/")) {
            shortName = shortName.substring(0, shortName.length() - 1);
        }
        if (shortName.length() == 0) {
            shortName = "default";
        }
        // The set is only read; the caller must add the returned name, or the next call can return
        // it again.
        if (!seenNames.contains(shortName)) {
            return shortName;
        }
        // A suffixed candidate may clash with a root's own name: with "proj" and "proj1" taken,
        // "proj" becomes "proj2".
        for (int i = 1; i <= MAX_SHORT_NAME_ATTEMPTS; i++) {
            String candidate = shortName + i;
            if (!seenNames.contains(candidate)) {
                return candidate;
            }
        }
        throw FormattedException.create("Unable to pick a short name for translation root '%s', " +
                "all short names are occupied (there're too many Git repositories).", name);
    }

    @NotNull
    private final RepositoryLocation location;
    @NotNull
    private final ConflictPolicy policy;

    private LayoutResolver(@NotNull RepositoryLocation location, @NotNull ConflictPolicy policy) {
        this.location = location;
        this.policy = policy;
    }

    /**
     * The roots found, in breadth-first order; a repository with none gives one root at its top
     * with the standard trunk, branches, tags and shelves.
     */
    @NotNull
    public List<RepositoryDescriptor> resolve() throws TranslatorException {
        SVNRepository repository = null;
        try {
            // A new session for this walk; the finally block closes it on every path, including a
            // cancellation thrown by the policy.
            repository = SVNRepositoryFactory.create(location.getSvnUrl());
            // All listings use this one revision, so commits made during the walk do not mix into
            // the result.
            long revision = repository.getLatestRevision();
            List<RepositoryDescriptor> roots = new ArrayList<RepositoryDescriptor>();
            LinkedList<String> queue = new LinkedList<String>();
            queue.add("");
            while (!queue.isEmpty()) {
                // Checked once per listed directory, so a cancel takes effect before the next
                // getDir call.
                policy.checkCancelled();
                String path = queue.removeFirst();
                List<String> children = listDirectories(repository, path, revision);
                RepositoryDescriptor root = toRoot(path, children);
                // A root's own subdirectories are never queued, so projects nested inside a
                // project are not found.
                if (root != null) {
                    roots.add(root);
                } else if (depth(path) < MAX_DEPTH) {
                    for (String child : children) {
                        queue.add(path.length() == 0 ? child : path + "/" + child);
                    }
                }
            }
            if (roots.isEmpty()) {
                RepositoryDescriptor root = new RepositoryDescriptor(location, "");
                root.setTrunk(TRUNK);
                root.setBranches(BRANCHES);
                root.setTags(TAGS);
                root.setShelves(SHELVES);
                roots.add(root);
            }
            return roots;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private RepositoryDescriptor toRoot(@NotNull String path, @NotNull List<String> children) {
        // Only trunk decides a root; branches, tags and shelves may be missing.
        String trunk = find(children, TRUNK);
        if (trunk == null) {
            return null;
        }
        RepositoryDescriptor root = new RepositoryDescriptor(location, path);
        root.setTrunk(trunk);
        root.setBranches(findOrDefault(children, BRANCHES));
        root.setTags(findOrDefault(children, TAGS));
        root.setShelves(findOrDefault(children, SHELVES));
        return root;
    }

    /**
     * The directory as written, or the standard name when the root has none yet (configure writes
     * a pattern for each of them).
     */
    @NotNull
    private static String findOrDefault(@NotNull List<String> names, @NotNull String name) {
        String found = find(names, name);
        return found == null ? name : found;
    }

    private static String find(@NotNull List<String> names, @NotNull String name) {
        for (String candidate : names) {
            // The first match wins; names arrive sorted, so with both "Trunk" and "trunk" present,
            // "Trunk" is taken because upper case sorts first.
            if (candidate.equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }

    private static int depth(@NotNull String path) {
        // "a/b" gives 2; paths built by the walk have no leading or trailing slash, so split
        // counts segments exactly.
        return path.length() == 0 ? 0 : path.split("/").length;
    }

    @NotNull
    private static List<String> listDirectories(@NotNull SVNRepository repository, @NotNull String path, long revision) throws SVNException {
        Collection<?> entries = repository.getDir(path, revision, null, (Collection) null);
        if (entries == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<String>();
        for (Object entry : entries) {
            SVNDirEntry dirEntry = (SVNDirEntry) entry;
            // Files are dropped; only directories can be roots or lead to them.
            if (dirEntry.getKind() == SVNNodeKind.DIR) {
                names.add(dirEntry.getName());
            }
        }
        // Sorted so the walk order, and with it the order of the roots returned, does not depend
        // on the server's listing order.
        Collections.sort(names);
        return names;
    }
}
