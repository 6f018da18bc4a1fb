/*
 * Sends each attributes file's content to several sinks in turn, which is how one walk both builds
 * the cache and computes the digest.
 */
package com.miratra.svngitkit.core.internal.attributes;

class CompositeSink implements ContentSink {

    private ContentSink[] sinks;

    CompositeSink(final ContentSink... sinks) {
        // The array passed in is kept as the field, not copied.
        this.sinks = sinks;
    }

    @Override
    public void accept(final String dirPath, final byte[] content) {
        for (final ContentSink sink : this.sinks) {
            sink.accept(dirPath, content);
        }
    }

}
