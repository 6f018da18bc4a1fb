/*
 * A named entry that also carries a File and a text string, both fixed at construction and read
 * through getters.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;

public class FileItem extends NamedEntry {

  private final File file;
  private final String text;

  public FileItem(String item, File file, String text) {
    super(item);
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
