/*
 * Extends the in-memory rewrite tracker with a plain-text state file. Both constructors read the
 * state file when the state directory and file exist, which marks a replace as in progress; the
 * seeding constructor then refuses to start. flush rewrites the replace-state file from the
 * forward map, skipped set, pending stack, merge flag and current ref, and clear deletes the
 * replace-commit directory. writeAll and readAll share one layout: five sections in a fixed order,
 * each ended by an empty line.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

public class FileStateTracker extends MemoryStateTracker {

  /**
   * Indexes follow writeAll's order; the blank line written after the ref section moves the reader
   * to SECTION_END.
   */
  private static final byte SECTION_MAPPINGS = 0;
  private static final byte SECTION_SKIPPED = 1;
  private static final byte SECTION_PENDING = 2;
  private static final byte SECTION_STATE = 3;
  private static final byte SECTION_REF = 4;
  private static final byte SECTION_END = 5;

  /**
   * True when an existing state file was loaded at construction.
   */
  private final boolean replaceInProgress;
  protected final GitContext context;

  @SneakyThrows
  public FileStateTracker(GitContext context) {
    this.context = context;
    try {
      replaceInProgress = loadFile();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public FileStateTracker(
      GitContext context, final CommitId from, final CommitId to, final Collection pending) {
    // The super constructor seeds the maps first; loadFile then reads any saved state on top, and
    // the check below rejects the call when saved state exists.
    super(from, to, pending);
    this.context = context;
    try {
      replaceInProgress = loadFile();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
    if (replaceInProgress) {
      throw new GitKitException2(
          "Cannot perform new replace commmit operation: you should continue or abort current replace commit operation");
    }
  }

  @Override
  @SneakyThrows
  public void flush() {
    super.flush();
    final File file = context.getMetadataPaths().getReplaceStateFile();
    // The parent directory is created first so FileWriter can open the file, which is overwritten
    // as a whole on each flush.
    FileUtil.mkdirs(file.getParentFile());
    try {
      final FileWriter writer = new FileWriter(file);
      try {
        writeAll(writer);
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @Override
  public void clear() {
    // super.clear empties only the in-memory pending stack; the replace-commit directory is then
    // deleted from disk.
    super.clear();
    final File stateDir = context.getMetadataPaths().getReplaceCommitDir();
    FileUtil.delete(stateDir);
  }

  // Sections are separated by empty lines, in the order readAll expects them.
  private void writeAll(Writer writer) throws IOException {
    writeMappings(writer);
    writer.write('\n');
    writeSkipped(writer);
    writer.write('\n');
    writePending(writer);
    writer.write('\n');
    writeState(writer);
    writer.write('\n');
    writeRef(writer);
    writer.write('\n');
  }

  /**
   * Writes only forwardMap, one key-space-value pair per line in HashMap order; reverseMap and
   * mergeSources have no section, so they are empty after loading.
   */
  private void writeMappings(final Writer writer) throws IOException {
    final Set keys = forwardMap.keySet();
    for (Iterator i = keys.iterator(); i.hasNext(); ) {
      final CommitId key = (CommitId) i.next();
      final CommitId value = (CommitId) forwardMap.get(key);
      writer.write(key.toString());
      writer.write(' ');
      writer.write(value.toString());
      writer.write('\n');
    }
  }

  private void writeSkipped(Writer writer) throws IOException {
    for (Iterator i = skipped.iterator(); i.hasNext(); ) {
      final CommitId id = (CommitId) i.next();
      writer.write(id.toString());
      writer.write('\n');
    }
  }

  /**
   * Stack iteration runs bottom to top and readPending appends with add, so the top of the stack
   * is the same after a write and a read.
   */
  private void writePending(Writer writer) throws IOException {
    for (Iterator i = pending.iterator(); i.hasNext(); ) {
      final CommitId id = (CommitId) i.next();
      writer.write(id.toString());
      writer.write('\n');
    }
  }

  private void writeState(Writer writer) throws IOException {
    if (merging) {
      writer.write("state=merge");
    } else {
      writer.write("state=ok");
    }
    writer.write("\n");
  }

  /**
   * A null ref is written as the none id's string, which readRef turns back into null; a target
   * that is neither symbolic nor an id cannot be saved.
   */
  private void writeRef(Writer writer) throws IOException {
    if (currentRef != null) {
      if (currentRef.isSymbolic()) {
        writer.write("symbolic ");
        writer.write(currentRef.getSymbolic().getName());
      } else if (currentRef.isId()) {
        writer.write("id ");
        writer.write(currentRef.getId().toString());
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      writer.write(CommitId.none().toString());
    }
    writer.write('\n');
  }

  /**
   * Returns false without reading when the state directory or state file is missing; true means a
   * file was parsed into the maps.
   */
  private boolean loadFile() throws IOException {
    final RepositoryDetector paths = context.getMetadataPaths();
    if (!paths.getStateDir().exists()) {
      return false;
    }

    final File file = paths.getStateFile();
    if (!file.exists()) {
      return false;
    }
    final FileReader reader = new FileReader(file);
    try {
      final BufferedReader buffer = new BufferedReader(reader);
      try {
        readAll(buffer);
      } finally {
        FileUtil.closeQuietly(buffer);
      }
    } finally {
      FileUtil.closeQuietly(reader);
    }
    return true;
  }

  // An empty line advances to the next section.
  private void readAll(BufferedReader reader) throws IOException {
    // Past SECTION_REF the default case returns, so any non-empty line after the final blank ends
    // reading.
    byte section = SECTION_MAPPINGS;
    String line = "";
    while ((line = reader.readLine()) != null) {
      if (line.length() == 0) {
        section++;
      } else {
        switch (section) {
          case SECTION_MAPPINGS:
            readMapping(line);
            break;
          case SECTION_SKIPPED:
            readSkipped(line);
            break;
          case SECTION_PENDING:
            readPending(line);
            break;
          case SECTION_STATE:
            readState(line);
            break;
          case SECTION_REF:
            readRef(line);
            break;
          default:
            return;
        }
      }
    }
  }

  @SneakyThrows
  private void readRef(String line) {
    // Prefixes are tried before the none-id comparison; a line matching none of the three forms is
    // a PatternException.
    if (line.startsWith("symbolic ")) {
      final String name = line.substring("symbolic ".length());
      final RefName symbolicRef = RefName.of(name);
      currentRef = new RefTarget(symbolicRef);
    } else if (line.startsWith("id ")) {
      final String id = line.substring("id ".length());
      final CommitId cid = new CommitId(id);
      currentRef = new RefTarget(cid);
    } else if (line.equals(CommitId.none().toString())) {
      currentRef = null;
    } else {
      throw new PatternException("Bad line " + line + " in " + context.getMetadataPaths().getReplaceStateFile());
    }
  }

  @SneakyThrows
  private void readMapping(String line) {
    // Splits at the first space, so everything after it, spaces included, goes to CommitId.parse
    // as the value.
    final int space = line.indexOf(' ');
    if (space == -1) {
      throw new PatternException("Bad line " + line + " in " + context.getMetadataPaths().getReplaceStateFile());
    }
    final String key = line.substring(0, space);
    final String value = line.substring(space + 1);
    final CommitId keyId = CommitId.parse(key);
    final CommitId valueId = CommitId.parse(value);
    forwardMap.put(keyId, valueId);
  }

  private void readSkipped(String line) {
    final CommitId id = CommitId.parse(line);
    skipped.add(id);
  }

  private void readPending(String line) {
    final CommitId id = CommitId.parse(line);
    pending.add(id);
  }

  @SneakyThrows
  private void readState(String s) {
    if (!s.startsWith("state=")) {
      throw new PatternException("Bad line " + s + " in " + context.getMetadataPaths().getReplaceStateFile());
    }
    final String state = s.substring("state=".length());
    // Any value other than exactly merge, including ok, leaves merging false.
    merging = state.equals("merge");
  }
}
