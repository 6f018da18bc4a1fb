/*
 * Fixed-size record file: each 24-byte record holds a 4-byte int value followed by a 20-byte raw
 * object id, and the record count is the file length divided by 24. Opening a file also drops
 * trailing records whose id equals CommitId.zeroId() from the count, keeping at least one record.
 * The read and write methods work at the current file position, so callers must call seekRecord or
 * seekRecordId before using them.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.CommitId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class RecordFile {

  // Each record holds a 4-byte value followed by a 20-byte object id.
  private static final int RECORD_SIZE = 24;

  private final RandomAccessFile file;

  /**
   * Number of usable records. After trimming it can be less than the records physically in the
   * file, whose length is not changed.
   */
  private long count;

  public static RecordFile openForReading(File file) {
    return new RecordFile(file, true);
  }

  public static RecordFile openForWriting(File file) {
    return new RecordFile(file, false);
  }

  private RecordFile(File file, boolean forReading) {
    // When a missing file is opened for reading, the file is null and count stays 0, and no file
    // is created.
    this.file = openFile(file, forReading);
    try {
      updateCount();
      trimTrailingEmpty();
    } catch (GitKitException2 e) {
      // If counting or trimming fails, the file is closed and the object is left holding a closed
      // file.
      close();
    }
  }

  public long getCount() {
    return count;
  }

  @SneakyThrows
  public void close() {
    if (file == null) {
      return;
    }
    try {
      file.close();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public void seekRecord(long number) {
    try {
      // Moves to a record's value; for example, record 3 starts at byte 72.
      file.seek(number * RECORD_SIZE);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public void seekRecordId(long number) throws GitKitException2 {
    try {
      // Moves past the 4-byte value to the id; for example, record 3's id starts at byte 76.
      file.seek(number * RECORD_SIZE + /* commitId */0x04);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public void updateCount() throws GitKitException2 {
    if (file == null) {
      count = 0;
      return;
    }
    try {
      count = file.length() / RECORD_SIZE;
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public CommitId readId() {
    final byte[] buffer = new byte[20];
    try {
      file.readFully(buffer, 0, 20);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
    return CommitId.fromRaw(buffer);
  }

  @SneakyThrows
  public long readValue() {
    try {
      return file.readInt();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public void writeId(CommitId id) {
    final byte[] buffer = new byte[20];
    id.copyRawTo(buffer, 0);
    try {
      file.write(buffer);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public void writeValue(long value) {
    try {
      // Stored as a 4-byte big-endian int, so only the low 32 bits of value are kept.
      file.writeInt((int) value);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  private void trimTrailingEmpty() throws GitKitException2 {
    if (file == null) {
      return;
    }
    if (count == 0) {
      return;
    }
    seekRecordId(count - 1);
    CommitId commitId = readId();
    // Steps back one record at a time while the last id is zero, never taking count below 1.
    while (commitId.equals(CommitId.zeroId()) && count > 1) {
      count--;
      seekRecordId(count - 1);
      commitId = readId();
    }
  }

  @SneakyThrows
  private RandomAccessFile openFile(File file, boolean forReading) {
    try {
      // Do not create if opening for reading
      if (forReading && !file.exists()) {
        return null;
      }
      return forReading ? SVNFileUtil.openRAFileForReading(file) : SVNFileUtil.openRAFileForWriting(file, false);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }
}
