/*
 * Persists the state of a replace-commit operation to a text file so it can be resumed. Loading
 * reads commit mappings, processed and pending id sets, a merge flag and a target ref into fields
 * inherited from DefaultMergeState; flush writes them back in the same order, one block per
 * section, blocks split by blank lines. The constructor taking start, end and commits begins a new
 * operation and fails if saved state exists, while the one-argument constructor only resumes.
 * clearPending deletes the operation's directory, after which loading finds nothing in progress.
 */
package com.miratra.svngitkit.core.fetch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

public class ReplaceCommitState extends DefaultMergeState {

  /**
   * Section indexes in file order; the reader advances one per blank line, so these must match the
   * write order in writeState.
   */
  private static final byte SECTION_MAPPINGS = 0;
  private static final byte SECTION_ADDED = 1;
  private static final byte SECTION_REMOVED = 2;
  private static final byte SECTION_MERGE = 3;
  private static final byte SECTION_TARGET = 4;
  private static final byte SECTION_END = 5;

  private final boolean replaceInProgress;
  protected final GitSvnRepository repository;

  /**
   * Resume path: nothing is read when the state directory or file is absent.
   */
  public ReplaceCommitState(final GitSvnRepository context) {
    this.repository = context;

    try {
      replaceInProgress = loadState();
    } catch (final IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Fields are set by super first, then loadState may add saved values from disk before the
   * in-progress check throws.
   */
  public ReplaceCommitState(final GitSvnRepository context, final CommitId start, final CommitId end, final Collection<CommitId> commits) {
    super(start, end, commits);

    this.repository = context;

    try {
      replaceInProgress = loadState();
    } catch (final IOException e) {
      throw GitKitException2.wrap(e);
    }

    if (replaceInProgress) {
      throw new GitKitException2("Cannot perform new replace commmit operation: you should continue or abort current replace commit operation");
    }
  }

  @Override
  public void flush() {
    // Parent state is flushed before the file is rewritten; the whole file is replaced each time,
    // using FileWriter's platform default charset.
    super.flush();

    final File file = repository.getLayout().getReplaceStateFile();
    FileUtil.ensureDirectory(file.getParentFile());

    try {
      final FileWriter writer = new FileWriter(file);
      try {
        writeState(writer);
      } finally {
        writer.close();
      }
    } catch (final IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @Override
  public void clearPending() {
    super.clearPending();

    final File refsDir = repository.getLayout().getReplaceCommitDir();
    FileUtil.deleteRecursively(refsDir);
  }

  /**
   * Each section ends with a blank line even when empty, so an empty section is a lone blank line
   * and the reader still advances; e.g. with no mappings the file begins with a blank line and
   * reading moves straight to the added section.
   */
  private void writeState(final Writer writer) throws IOException {
    writeMappings(writer);
    writer.write('\n');

    writeAdded(writer);
    writer.write('\n');

    writeRemoved(writer);
    writer.write('\n');

    writeMergeFlag(writer);
    writer.write('\n');

    writeTarget(writer);
    writer.write('\n');
  }

  private void writeMappings(final Writer writer) throws IOException {
    for (final CommitId key : forwardMap.keySet()) {
      final CommitId value = forwardMap.get(key);
      writer.write(key.toString());
      writer.write(' ');
      writer.write(value.toString());
      writer.write('\n');
    }
  }

  private void writeAdded(final Writer writer) throws IOException {
    for (final CommitId id : processed) {
      writer.write(id.toString());
      writer.write('\n');
    }
  }

  private void writeRemoved(final Writer writer) throws IOException {
    for (final CommitId id : pending) {
      writer.write(id.toString());
      writer.write('\n');
    }
  }

  private void writeMergeFlag(final Writer writer) throws IOException {
    if (interrupted) {
      writer.write("state=merge");
    } else {
      writer.write("state=ok");
    }
    writer.write('\n');
  }

  /**
   * A null target is stored as the zero commit id's text, which readTarget maps back to null; a
   * ref that is neither symbolic nor a commit id cannot be written.
   */
  private void writeTarget(final Writer writer) throws IOException {
    if (context != null) {
      if (context.isSymbolic()) {
        writer.write("symbolic ");
        writer.write(context.getPath().getName());
      } else if (context.isCommitId()) {
        writer.write("id ");
        writer.write(context.getCommit().toString());
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      writer.write(CommitId.zero().toString());
    }
    writer.write('\n');
  }

  /**
   * Reports an operation in progress only when both the replace-commit directory and the state
   * file exist; the directory is checked first.
   */
  private boolean loadState() throws IOException {
    final RepositoryDetector layout = repository.getLayout();
    final File pushDir = layout.getReplaceCommitDir();
    if (!pushDir.exists()) {
      return false;
    }

    final File file = layout.getReplaceStateFile();
    if (!file.exists()) {
      return false;
    }

    final FileReader fileReader = new FileReader(file);
    try {
      final BufferedReader reader = new BufferedReader(fileReader);
      try {
        readSections(reader);
      } finally {
        FileUtil.closeQuietly(reader);
      }
    } finally {
      FileUtil.closeQuietly(fileReader);
    }

    return true;
  }

  /**
   * Lines after the target section's closing blank line are ignored, because the default case
   * returns.
   */
  private void readSections(final BufferedReader reader) throws IOException {
    byte section = SECTION_MAPPINGS;

    while (true) {
      final String line = reader.readLine();
      if (line == null) {
        break;
      }

      if (line.length() == 0) {
        ++section;
        continue;
      }

      switch (section) {
        case SECTION_MAPPINGS:
          readMapping(line);
          break;

        case SECTION_ADDED:
          readAdded(line);
          break;

        case SECTION_REMOVED:
          readRemoved(line);
          break;

        case SECTION_MERGE:
          readMergeFlag(line);
          break;

        case SECTION_TARGET:
          readTarget(line);
          break;

        default:
          return;
      }
    }
  }

  /**
   * The 'symbolic ' prefix is tested before 'id ', and any other line except the zero id text is
   * rejected.
   */
  private void readTarget(final String line) {
    if (line.startsWith("symbolic ")) {
      final BranchName branchName = BranchName.of(line.substring("symbolic ".length()));
      context = new GitRef(branchName);
    } else if (line.startsWith("id ")) {
      final CommitId contextId = new CommitId(line.substring("id ".length()));
      context = new GitRef(contextId);
    } else if (line.equals(CommitId.zero().toString())) {
      context = null;
    } else {
      throw new PatternException("Bad line " + line + " in " + repository.getLayout().getReplaceStateFile());
    }
  }

  /**
   * Splits at the first space, so the new id takes the rest of the line; e.g. 'a b' maps a to b.
   */
  private void readMapping(final String line) {
    final int separator = line.indexOf(' ');
    if (separator == -1) {
      throw new PatternException("Bad line " + line + " in " + repository.getLayout().getReplaceStateFile());
    }
    final String oldId = line.substring(0, separator);
    final String newId = line.substring(separator + 1);
    forwardMap.put(CommitId.parse(oldId), CommitId.parse(newId));
  }

  private void readAdded(final String line) {
    processed.add(CommitId.parse(line));
  }

  private void readRemoved(final String line) {
    pending.add(CommitId.parse(line));
  }

  private void readMergeFlag(final String line) {
    if (!line.startsWith("state=")) {
      throw new PatternException("Bad line " + line + " in " + repository.getLayout().getReplaceStateFile());
    }
    // Any value other than "merge", including "ok", clears the interrupted flag.
    interrupted = line.substring("state=".length()).equals("merge");
  }
}
