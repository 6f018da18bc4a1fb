/*
 * Loader over an already open content stream with a known type and size. It never holds the bytes
 * in memory, so getCachedBytes always throws LargeObjectException and callers must use openStream.
 */
package com.miratra.svngitkit.core.cli;

import java.io.InputStream;

import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

public class GitObjectLoader extends ObjectLoader {

    private final InputStream stream;
    private final int type;
    private final long size;

    public GitObjectLoader(InputStream stream, int type, long size) {
        this.stream = stream;
        this.type = type;
        this.size = size;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public byte[] getCachedBytes() {
        throw new LargeObjectException();
    }

    @Override
    public ObjectStream openStream() {
        // Every call wraps the same underlying stream, so its content can be read through only
        // once.
        return new ObjectStream.Filter(type, size, stream);
    }
}
