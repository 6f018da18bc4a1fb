/*
 * Base for a file of rule lines at a path, holding its Line objects in order. toString joins the
 * lines with a newline after each one. toBytes does the same with each line's encode output for
 * the given TextSource.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.encoding.TextSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public abstract class Section {
  /**
   * Filters change this list directly; IgnoreFilter.addFile, for example, removes emptied lines
   * from it.
   */
  protected final List<Line> entries;
  protected final String path;

  {
    entries = new ArrayList<Line>();
  }

  protected Section() {
    this("");
  }

  protected Section(@NotNull String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Line entry : entries) {
      sb.append(entry).append('\n');
    }
    return sb.toString();
  }

  @SneakyThrows
  public byte[] toBytes(TextSource source) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (Line entry : entries) {
      try {
        bytes.write(entry.encode(source));
      } catch (IOException e) {
        // An IOException from encode is wrapped in GitKitException2, and @SneakyThrows lets
        // checked exceptions escape without a throws clause.
        throw GitKitException2.wrap(e);
      }
      bytes.write('\n');
    }
    return bytes.toByteArray();
  }

  @NotNull
  public String getPath() {
    return path;
  }

  public List<Line> getEntries() {
    return entries;
  }

  public void addEntry(Line entry) {
    this.entries.add(entry);
  }

  /**
   * addLine and getLines are aliases for addEntry and getEntries.
   */
  public void addLine(Line entry) {
    addEntry(entry);
  }

  public List<Line> getLines() {
    return getEntries();
  }
}
