/*
 * Turns each .gitattributes content it receives into a PathNode and records it in an
 * AttributeCache, so that feeding every attributes file through accept builds the lookup cache.
 * The PathStack links each new file's node into a chain, and the cache keeps that node under its
 * directory path.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.ignore.PathStack;

import com.miratra.svngitkit.core.internal.ignore.PathNode;

import com.miratra.svngitkit.core.internal.ignore.GitAttributesFile;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;

class AttributeLoader implements ContentSink {

    private final PathStack parser;

    private final AttributeCache cache;

    /**
     * Creating the cache reads info/attributes, so this constructor can throw.
     */
    public AttributeLoader(final Repository repository) throws GitKitException2 {
        this.parser = new PathStack();
        this.cache = new AttributeCache(repository);
    }

    @Override
    public void accept(final String dirPath, final byte[] content) {
        final GitAttributesFile file = new GitAttributesFile();
        // The bytes are decoded with the platform default charset, since no charset is passed to
        // the reader.
        file.load(new InputStreamReader(new ByteArrayInputStream(content)));

        final PathNode node = this.parser.enter(dirPath, file);
        // Registering under the directory path is what lets AttributeCache.getAttributes find
        // these rules for files in that directory and below.
        this.cache.register(dirPath, node);
    }

    public AttributeCache getCache() {
        return this.cache;
    }

}
