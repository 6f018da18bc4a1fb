package com.miratra.svngitkit.core.internal.lineendings;

/**
 * Receives the content of each .gitattributes file, keyed by the directory that holds it.
 */
interface BlobVisitor {
    /**
     * path names the holding directory; data is the raw file content.
     */
    void visit(String path, byte[] data);
}
