/*
 * Maps directory paths to chains of PathNode rules built from .gitattributes files, and answers
 * which text and eol settings apply to one file path. Nodes arrive through register, the root
 * entry "" starts empty, and info/attributes is read once when the cache is built. A lookup finds
 * the file's directory node, puts an info/attributes node in front of that chain, and lets the
 * chain report matches to a fresh AttributeState.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.ignore.PathNode;

import com.miratra.svngitkit.core.internal.ignore.GitAttributesFile;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;

class AttributeCache {

    /**
     * Directory path to PathNode; the map is raw, so values are cast when read.
     */
    private final Map cache;

    private final GitAttributesFile infoAttributes;

    public AttributeCache(final Repository repository) throws GitKitException2 {
        this.cache = new HashMap();
        // The root entry gives every upward search in loadDirectoryAttributes a place to stop once
        // the parent chain reaches "".
        this.cache.put("", new PathNode(new GitAttributesFile(), "", null));

        try {
            this.infoAttributes = readInfoAttributes(repository);
        } catch (final IOException ex) {
            throw GitKitException2.wrap(ex);
        }
    }

    public void register(final String dirPath, final PathNode node) {
        this.cache.put(dirPath, node);
    }

    public AttributeState getAttributes(final String pathWithPrefix) {
        final AttributeState state = new AttributeState();

        PathNode node = loadDirectoryAttributes(PathUtils.getParent(pathWithPrefix));
        // The info/attributes node is built on every call with the directory chain as its parent,
        // so no cached node is changed by it.
        node = chainAttributes(node, this.infoAttributes);
        if (node != null) {
            node.match(pathWithPrefix, state);
        }

        return state;
    }

    private PathNode loadDirectoryAttributes(final String dirPathWithoutPrefix) {
        PathNode ancestorNode = (PathNode) this.cache.get(dirPathWithoutPrefix);
        if (ancestorNode != null) {
            return ancestorNode;
        }

        // A directory with no attributes file of its own takes its nearest cached ancestor's node,
        // and that result is cached too. Example: with only "" and "src" registered, looking up
        // "src/a/b" stores the "src" node under both "src/a" and "src/a/b".
        ancestorNode = loadDirectoryAttributes(PathUtils.getParent(dirPathWithoutPrefix));
        this.cache.put(dirPathWithoutPrefix, ancestorNode);

        return ancestorNode;
    }

    private static PathNode chainAttributes(final PathNode node, final GitAttributesFile file) {
        // A null result (no file) or an empty file adds no node, so the loaded chain is used as it
        // is.
        return (file == null || file.isEmpty()) ? node : new PathNode(file, "", node);
    }

    // Returns null if the repository has no info/attributes file.
    private static GitAttributesFile readInfoAttributes(final Repository repository) throws IOException {
        final File file = new File(repository.getDirectory(), "info/attributes");
        final GitAttributesFile result = new GitAttributesFile();
        FileReader reader = null;

        try {
            reader = new FileReader(file);
            result.load(reader);
        } catch (final FileNotFoundException ex) {
            return null;
        } finally {
            FileUtil.closeQuietly(reader);
        }

        return result;
    }

}
