/*
 * Holds one file's content, either as a stream given up front or as a repository blob that is
 * opened only when a stream is first asked for. getStream opens and caches that blob stream.
 * getChecksumStream wraps whatever getStream returns, once, so that reading computes a digest.
 * getDigest stays null until that wrapper exists. close shuts the wrapper if one was made, else
 * the raw stream.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.Closeable;
import java.io.InputStream;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class BlobContent implements Closeable {
  /**
   * Shared instance over SVNFileUtil.DUMMY_IN with no blob or source, so isLazy is false and
   * getBlob returns null.
   */
  public static final BlobContent EMPTY = BlobContent.of(SVNFileUtil.DUMMY_IN);
  @Nullable private CommitId blob;
  @Nullable private GitSvnRepository source;
  @Nullable private InputStream stream;
  /**
   * Set only by wrap: the new stream is the content, while source and blob are carried over for
   * reference, and isLazy then reports false.
   */
  private boolean reused;
  @Nullable private SVNChecksumInputStream checksumStream;

  public static BlobContent of(@NotNull InputStream stream) {
    return new BlobContent(stream, null, null, false);
  }

  public static BlobContent wrap(@NotNull InputStream newStream, @NotNull BlobContent toWrap) {
    return new BlobContent(newStream, toWrap.source, toWrap.blob, true);
  }

  public static BlobContent ofBlob(@NotNull GitSvnRepository source, @NotNull CommitId blob) {
    return new BlobContent(null, source, blob, false);
  }

  private BlobContent(
      @Nullable InputStream stream,
      @Nullable GitSvnRepository source,
      @Nullable CommitId blob,
      boolean reused) {
    this.stream = stream;
    this.source = source;
    this.blob = blob;
    this.reused = reused;
  }

  /**
   * True only for instances from ofBlob, because of() has no blob or source and wrap sets reused.
   */
  public boolean isLazy() {
    return !reused && blob != null && source != null;
  }

  @Nullable
  public CommitId getBlob() {
    return blob;
  }

  @Nullable
  public InputStream getStream() {
    // The blob is opened at most once; every later call returns the same stream object, so callers
    // share its read position.
    if (stream == null && blob != null && source != null) {
      stream = source.openBlob(blob);
    }
    return stream;
  }

  @Nullable
  public SVNChecksumInputStream getChecksumStream() {
    // The wrapper is built once over getStream(); if that yields null, nothing is cached and the
    // next call tries again.
    if (checksumStream == null) {
      final InputStream content = getStream();
      if (content != null) {
        checksumStream = new SVNChecksumInputStream(content, null);
      }
    }
    return checksumStream;
  }

  /**
   * Null until getChecksumStream or openStream has been called.
   */
  public String getDigest() {
    return checksumStream != null ? checksumStream.getDigest() : null;
  }

  @Override
  @SneakyThrows
  public void close() {
    // Only one of the two streams is closed here: the checksum wrapper when it exists, otherwise
    // the raw stream. @SneakyThrows lets an IOException escape undeclared.
    if (checksumStream != null) {
      checksumStream.close();
    } else if (stream != null) {
      stream.close();
    }
  }

  // The content's parts under the names FileDeltaEditor uses.

  @Nullable
  public CommitId getBlobId() {
    return getBlob();
  }

  /**
   * The content read through the checksum stream, so getChecksum afterwards covers what was read.
   */
  @Nullable
  public InputStream openStream() {
    return getChecksumStream();
  }

  public String getChecksum() {
    return getDigest();
  }
}
