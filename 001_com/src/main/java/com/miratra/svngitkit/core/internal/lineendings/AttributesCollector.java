/*
 * Parses each .gitattributes content into a GitAttributesFile and pushes it onto a PathStack under
 * its directory path. The node returned by the stack is registered with the AttributeResolver
 * built in the constructor, and getResolver hands that resolver out once collection is done.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.ignore.GitAttributesFile;
import com.miratra.svngitkit.core.internal.ignore.PathStack;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;

class AttributesCollector implements BlobVisitor {
    private final PathStack loader = new PathStack();
    private final AttributeResolver resolverTarget;

    public AttributesCollector(Repository repository) throws GitKitException2 {
        resolverTarget = new AttributeResolver(repository);
    }

    @Override
    public void visit(String path, byte[] data) {
        GitAttributesFile f = new GitAttributesFile();
        // InputStreamReader without a charset decodes the bytes with the platform default
        // encoding.
        f.load(new InputStreamReader(new ByteArrayInputStream(data)));
        // path is the directory holding the attributes file, not the file itself, so it lines up
        // with the parent-directory lookups in AttributeResolver.getAttributes.
        resolverTarget.register(path, loader.enter(path, f));
    }

    public AttributeResolver getResolver() {
        return resolverTarget;
    }
}
