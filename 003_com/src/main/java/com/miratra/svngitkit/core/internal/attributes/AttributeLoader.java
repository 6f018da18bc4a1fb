package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.mapping.attributes.AttributeFile;
import com.miratra.svngitkit.core.internal.mapping.attributes.AttributeNode;
import com.miratra.svngitkit.core.internal.mapping.attributes.AttributeParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;

/**
 * Parses each attribute file and registers it in a cache under its directory.
 */
class AttributeLoader implements ContentSink {

    private final AttributeParser parser;

    private final AttributeCache cache;

    public AttributeLoader(final Repository repository) throws GitKitException2 {
        this.parser = new AttributeParser();
        this.cache = new AttributeCache(repository);
    }

    @Override
    public void accept(final String dirPath, final byte[] content) {
        final AttributeFile file = new AttributeFile();
        // Decoded with the platform default charset.
        file.load(new InputStreamReader(new ByteArrayInputStream(content)));

        final AttributeNode node = this.parser.parse(dirPath, file);
        this.cache.register(dirPath, node);
    }

    public AttributeCache getCache() {
        return this.cache;
    }

}
