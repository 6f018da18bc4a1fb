/*
 * Wraps a byte stream so that its line endings come out as LF or CRLF, by handing every read and
 * the close call to SVNKit's SVNTranslatorInputStream.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

public class EolTranslatingStream extends InputStream {

    private final SVNTranslatorInputStream translator;

    public EolTranslatingStream(final InputStream delegate, final EolStyle style) {
        this.translator = new SVNTranslatorInputStream(
            delegate,
            style == EolStyle.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES,
            true,
            null,
            true);
    }

    @Override
    public int read() throws IOException {
        return this.translator.read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return this.translator.read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return this.translator.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        this.translator.close();
    }
}
