/*
 * Reads and writes a file of fixed 24-byte records, each a 4-byte int and a 20-byte commit hash,
 * through one RandomAccessFile. Callers position with seekRecord or seekValue and then call the
 * read and write methods, which advance the file pointer, so the order of seek and read/write
 * calls sets which bytes are touched. The record count comes from the file length at open time or
 * at the last updateCount, and trailing all-zero hashes are left out of it on open.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class FixedRecordFile {
  private static final int HASH_SIZE = Constants.OBJECT_ID_LENGTH;
  private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
  /**
   * Four int bytes plus a 20-byte hash.
   */
  private static final int RECORD_SIZE = 24;

  /**
   * Number of whole records; writes do not change it, so updateCount must run after writing.
   */
  private long count;

  @Nullable
  private final RandomAccessFile randomAccessFile;

  @NotNull
  public static FixedRecordFile openForReading(final File file) {
    return new FixedRecordFile(file, true);
  }

  @NotNull
  public static FixedRecordFile openForWriting(final File file) {
    return new FixedRecordFile(file, false);
  }

  private FixedRecordFile(final File file, final boolean forReading) {
    // A missing file opened for reading gives a null file, which updateCount and trimEmptyRecords
    // treat as zero records.
    randomAccessFile = openFile(file, forReading);

    try {
      updateCount();
      trimEmptyRecords();
    }
    catch (GitKitException2 e) {
      // If counting or trimming fails, the file is closed and the exception is not passed on,
      // leaving an object whose file is closed.
      close();
    }
  }

  public long getCount() {
    return count;
  }

  @SneakyThrows
  public void close() {
    if (randomAccessFile == null) {
      return;
    }

    try {
      randomAccessFile.close();
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  @SneakyThrows
  public void seekRecord(final long pos) {
    try {
      // Record pos starts at byte 24 * pos, so record 3 starts at byte 72.
      randomAccessFile.seek(RECORD_SIZE * pos);
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  public void seekValue(final long pos) throws GitKitException2 {
    try {
      // Skips the 4 int bytes, so record 3 gives byte 76; trimEmptyRecords reads the hash from
      // here.
      randomAccessFile.seek(RECORD_SIZE * pos + INT_SIZE);
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  public void updateCount() throws GitKitException2 {
    if (randomAccessFile == null) {
      count = 0;
      return;
    }

    try {
      // Partial trailing bytes are dropped by integer division, so 50 bytes give 2 records.
      count = randomAccessFile.length() / RECORD_SIZE;
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  @SneakyThrows
  public CommitId readHash() {
    final byte[] commitObjectId = new byte[HASH_SIZE];
    try {
      randomAccessFile.readFully(commitObjectId, 0, HASH_SIZE);
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }

    return CommitId.fromRaw(commitObjectId);
  }

  @SneakyThrows
  public long readValue() {
    try {
      return randomAccessFile.readInt();
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  @SneakyThrows
  public void writeHash(final CommitId hash) {
    final byte[] hashRaw = new byte[HASH_SIZE];
    hash.copyRawTo(hashRaw, 0);

    try {
      randomAccessFile.write(hashRaw);
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  @SneakyThrows
  public void writeValue(final long value) {
    try {
      // Only the low 32 bits of value are written.
      randomAccessFile.writeInt((int) value);
    }
    catch (IOException e) {
      throw GitKitException2.fromIOException(e);
    }
  }

  // Drops trailing records whose hash is zero, keeping at least one record.
  private void trimEmptyRecords() throws GitKitException2 {
    if (randomAccessFile == null) {
      return;
    }

    if (count == 0) {
      return;
    }

    seekValue(count - 1);
    CommitId lastHash = readHash();
    // Only count shrinks; the file keeps its length. Three records whose last two hashes are zero
    // end with count 1.
    while (lastHash.equals(CommitId.zero()) && count > 1) {
      --count;
      seekValue(count - 1);
      lastHash = readHash();
    }
  }

  @Nullable
  @SneakyThrows
  private RandomAccessFile openFile(final File file, final boolean forReading) {
    try {
      if (forReading) {
        // A missing file is not an error when reading and yields null.
        if (!file.exists()) {
          return null;
        }

        return SVNFileUtil.openRAFileForReading(file);
      }
      else {
        return SVNFileUtil.openRAFileForWriting(file, false);
      }
    }
    catch (SVNException e) {
      throw GitKitException2.fromSvnException(e);
    }
  }
}
