/*
 * Immutable pairing of a File with a text string, both set once in the constructor.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;

/**
 A file together with a text.
 */
public class FileRecord {

  private final File file;
  private final String text;

  public FileRecord(File file, String text) {
    this.file = file;
    this.text = text;
  }

  public File getFile() {
    return file;
  }

  public String getText() {
    return text;
  }
}
