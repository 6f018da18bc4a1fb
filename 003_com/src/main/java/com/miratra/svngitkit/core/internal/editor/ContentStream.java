/*
 * Wraps the content of one file, either as a stream the caller supplies or as a blob in a Git
 * object store that is opened only when first needed. getChecksumStream wraps the opened stream
 * once, so bytes read through it produce the digest that getDigest reports later. forStreamFrom
 * keeps the source's object id but marks the content as derived, so hasStoredContent is false for
 * it. close closes only the outermost stream that exists.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.internal.GitContext;

import java.io.Closeable;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class ContentStream
		implements Closeable
{
	/**
	 * A single shared instance: openStream, getChecksumStream and close cache or close state on
	 * it, so every user of EMPTY shares that state.
	 */
	public static final ContentStream EMPTY = ContentStream.forStream(SVNFileUtil.DUMMY_IN);

	private CommitId objectId;
	private GitContext objectStore;
	private InputStream stream;
	/**
	 * Set only by forStreamFrom; the copied id then names the source's content rather than these
	 * bytes.
	 */
	private boolean derived;
	private SVNChecksumInputStream checksumStream;

	public static ContentStream forStream(final InputStream stream)
	{
		return new ContentStream(stream, null, null, false);
	}

	public static ContentStream forStreamFrom(final InputStream stream, final ContentStream source)
	{
		return new ContentStream(stream, source.objectStore, source.objectId, true);
	}

	public static ContentStream forObject(final GitContext objectStore, final CommitId objectId)
	{
		return new ContentStream(null, objectStore, objectId, false);
	}

	private ContentStream(final InputStream stream, final GitContext objectStore, final CommitId objectId, final boolean derived)
	{
		this.stream = stream;
		this.objectStore = objectStore;
		this.objectId = objectId;
		this.derived = derived;
	}

	/**
	 * True only for a forObject-style instance whose bytes are exactly the stored blob.
	 */
	public boolean hasStoredContent()
	{
		return !derived && objectId != null && objectStore != null;
	}

	public CommitId getObjectId()
	{
		return objectId;
	}

	/**
	 * Opens the blob on the first call and caches it, so later calls return the same, possibly
	 * partly read, stream. Returns null when neither a stream nor a store and id were given.
	 */
	public InputStream openStream()
	{
		if (stream == null && objectId != null && objectStore != null) {
			stream = objectStore.openBlob(objectId);
		}
		return stream;
	}

	public SVNChecksumInputStream getChecksumStream()
	{
		// Built once and cached; stays null while openStream returns null.
		if (checksumStream == null) {
			final InputStream stream = openStream();
			if (stream != null) {
				checksumStream = new SVNChecksumInputStream(stream, null);
			}
		}
		return checksumStream;
	}

	public String getDigest()
	{
		// Returns null if getChecksumStream was never called.
		return checksumStream != null ? checksumStream.getDigest() : null;
	}

	@Override
	@SneakyThrows
	public void close()
	{
		// Closes the checksum wrapper when one exists, otherwise the raw stream. SneakyThrows lets
		// an IOException escape without being declared.
		if (checksumStream != null) {
			checksumStream.close();
		} else if (stream != null) {
			stream.close();
		}
	}
}
