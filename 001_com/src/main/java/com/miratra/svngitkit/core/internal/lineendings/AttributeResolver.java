/*
 * Answers, for each file path, which text and eol attributes apply, using .gitattributes content
 * registered per directory. Callers register one PathNode per directory through register;
 * AttributesCollector does this. getAttributes then finds the nearest registered node for the
 * file's parent directory and caches that result for the directories in between. When the
 * repository's info/attributes file exists and is not empty, it is stacked as an extra layer on
 * that node before matching. The empty path is seeded with a node holding an empty attributes
 * file, so lookups that reach it stop there.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.ignore.GitAttributesFile;
import com.miratra.svngitkit.core.internal.ignore.PathNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.Nullable;

class AttributeResolver {
    /**
     * Keyed by directory path. It holds both registered nodes and the nodes that resolve copies in
     * for directories that were never registered.
     */
    private final Map<String, PathNode> attributesByPath;
    /**
     * Loaded once in the constructor from the repository directory's info/attributes. It is null
     * when that file does not exist.
     */
    private final GitAttributesFile rootAttributes;

    public AttributeResolver(Repository repository) throws GitKitException2 {
        attributesByPath = new HashMap<String, PathNode>();
        attributesByPath.put("", new PathNode(new GitAttributesFile(), "", null));
        try {
            rootAttributes = loadInfoAttributes(repository);
        } catch (IOException e) {
            // Read errors other than a missing file abort construction as a GitKitException2.
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Register every node before the first getAttributes call. resolve stores inherited nodes
     * under unregistered directories, and a later register for an ancestor does not replace those
     * cached entries.
     */
    public void register(String path, PathNode node) {
        attributesByPath.put(path, node);
    }

    public TextAttributes getAttributes(String path) {
        TextAttributes attributes = new TextAttributes();
        String parentPath = PathUtils.getParent(path);
        PathNode resolved = resolve(parentPath);
        // A new wrapping node is built on each call, with the resolved directory node as its
        // parent, so the info attributes layer is never stored in the map.
        PathNode node = chain(resolved, rootAttributes);
        if (node != null) {
            node.match(path, attributes);
        }
        return attributes;
    }

    // Finds the nearest registered node for the directory and caches it for that directory.
    private PathNode resolve(String path) {
        PathNode node = attributesByPath.get(path);
        if (node != null) {
            return node;
        } else {
            PathNode resolved;
            String parentPath = PathUtils.getParent(path);
            resolved = resolve(parentPath);
            // Caches the inherited node under each directory walked through. For example,
            // resolving "a/b/c" with only "a" registered stores a's node under both "a/b" and
            // "a/b/c".
            attributesByPath.put(path, resolved);
            return resolved;
        }
    }

    private static PathNode chain(PathNode parent, GitAttributesFile f) {
        // A missing (null) or empty info attributes file adds no layer, and the directory node is
        // used directly.
        if (f != null && !f.isEmpty()) {
            return new PathNode(f, "", parent);
        }
        return parent;
    }

    @Nullable
    private static GitAttributesFile loadInfoAttributes(Repository repository) throws IOException {
        final File infoDir = new File(repository.getDirectory(), "info");
        final File infoAttributes = new File(infoDir, "attributes");
        GitAttributesFile ignore = new GitAttributesFile();
        FileReader reader = null;
        try {
            reader = new FileReader(infoAttributes);
            ignore.load(reader);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: returning null makes chain skip the layer.
            return null;
        } finally {
            FileUtil.closeQuietly(reader);
        }
        return ignore;
    }

}
