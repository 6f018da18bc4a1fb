/*
 * Holds the lines of a text file in memory: load reads them, callers append with addLine or
 * addPath, and save rewrites the whole file. A missing file loads as an empty list.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TextListFile {
  private final List<String> lines;
  private final File file;

  public static TextListFile load(File metaFile) throws GitKitException2 {
    TextListFile result = new TextListFile(metaFile);
    result.readLines();

    return result;
  }

  private TextListFile(File file) {
    this.file = file;
    this.lines = new ArrayList<String>();
  }

  public List<String> getLines() {
    return lines;
  }

  public void addPath(File filePath) {
    // Paths are stored as absolute paths with forward slashes, whatever the platform separator is.
    String line = filePath.getAbsolutePath().replace(File.separatorChar, '/');
    lines.add(line);
  }

  public void addLine(String line) {
    lines.add(line);
  }

  public void save() {
    // A missing file with no lines is not created, while an existing file with no lines is
    // truncated to empty.
    if (!file.exists() && lines.size() == 0) {
      return;
    }

    FileUtil.ensureDirectoryExists(file.getParentFile());

    OutputStream outputStream = null;
    PrintWriter printWriter = null;
    try {
      outputStream = FileUtil.openForWriting(file, false);
      printWriter = new PrintWriter(outputStream);
      for (String line : lines) {
        printWriter.print(line);
        // Every line ends in a bare newline on every platform, which readLine splits on when the
        // file is read back.
        printWriter.print('\n');
      }
      // PrintWriter does not throw on write failures, so checkError is the only way to notice one.
      if (printWriter.checkError()) {
        throw new GitKitException2("Could not write " + file);
      }
    } finally {
      FileUtil.closeQuietly(printWriter);
      FileUtil.closeQuietly(outputStream);
    }
  }

  private void readLines() throws GitKitException2 {
    if (!file.exists()) {
      return;
    }

    InputStream stream = null;
    BufferedReader reader = null;
    InputStreamReader inputStreamReader = null;
    try {
      stream = FileUtil.openForReading(file);
      // InputStreamReader without a charset decodes with the platform default, the same charset
      // PrintWriter encodes with in save.
      inputStreamReader = new InputStreamReader(stream);
      reader = new BufferedReader(inputStreamReader);

      while (true) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }

        lines.add(line);
      }
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      FileUtil.closeQuietly(reader);
      FileUtil.closeQuietly(inputStreamReader);
      FileUtil.closeQuietly(stream);
    }
  }
}
