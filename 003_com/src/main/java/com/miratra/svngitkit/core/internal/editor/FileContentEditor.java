/*
 * Receives one file at a time from an SVN update drive and turns it into content for a
 * WorkspaceEditor. addFile or openFile picks a base ContentStream (empty, a copy source resolved
 * through NodeSession, or the writer's current content) and resets the per-file fields.
 * applyTextDelta and textDeltaChunk then feed SVNKit's delta processor, which writes the rebuilt
 * text into a SpillBuffer. closeFile either reuses the base's content id or verifies checksums and
 * writes the buffer. Because window, buffer and the checksum fields are shared between these
 * calls, each file's calls must arrive in that order, one file at a time.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.ChangeAction;
import com.miratra.svngitkit.core.commit.Counter;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.commit.SyncListener;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.ChecksumException;
import com.miratra.svngitkit.core.internal.DumpOutputStream;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.SpillBuffer;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class FileContentEditor extends EditorBase
{
  /**
   * Name of the system property that picks one repository path whose events and delta output are
   * logged at debug level; assigned in the static block at the end.
   */
  private static final String DUMP_FILE_PROPERTY;

  private final WorkspaceEditor contentWriter;
  private final GitContext fileFactory;
  private final SvnSession session;
  private final SVNDeltaProcessor deltaProcessor;
  private final boolean deltaEnabled;
  private final boolean compareContent;
  private final boolean normalizeEol;
  private final boolean trackNodes;
  private final SyncListener tracker;
  private final Counter progress;
  /**
   * Base content for the current file: ContentStream.EMPTY for a plain add, the copy source for a
   * copied add, or the writer's current content for an opened file.
   */
  private ContentStream window;
  /**
   * Collects the rebuilt file bytes; it may keep them in memory or not, which writeBuffer handles,
   * and it is disposed in closeFile and finish.
   */
  private SpillBuffer buffer;
  /**
   * Together with hasBase this decides isFullReplacement: new content arrived with no base to
   * build on.
   */
  private boolean hasContent;
  private boolean hasBase;
  /**
   * True when openFile found no current file in the writer; later calls for that file then return
   * early or assert.
   */
  private boolean skipped;
  /**
   * Checksum of the rebuilt text, taken from textDeltaEnd or, when the base is copied verbatim,
   * from the window.
   */
  private String resultChecksum;
  /**
   * Expected checksum of the base, as given to applyTextDelta.
   */
  private String baseChecksum;
  private long revision;
  private String checksum;
  private final PathFilter pathFilter;

  public FileContentEditor(final WorkspaceEditor contentWriter, final GitContext fileFactory, final SvnSession session, final PathFilter pathFilter, final SyncListener tracker, final Counter progress, final boolean trackNodes, final boolean deltaEnabled, final boolean compareContent, final boolean normalizeEol) {
    this.contentWriter = contentWriter;
    this.fileFactory = fileFactory;
    this.session = session;
    this.pathFilter = pathFilter;
    this.tracker = tracker;
    this.progress = progress;
    this.trackNodes = trackNodes;
    this.deltaEnabled = deltaEnabled;
    this.compareContent = compareContent;
    this.normalizeEol = normalizeEol;
    this.deltaProcessor = new SVNDeltaProcessor();
    this.resultChecksum = null;
    this.baseChecksum = null;
  }

  @Override
  public void targetRevision(final long revision) {
    this.revision = revision;
  }

  @Override
  public void addFile(final String path, String baseFile, final long baseRevision) {
    this.baseChecksum = null;
    this.checksum = null;
    this.resultChecksum = null;

    // A null copy source means a plain add, so the file starts from empty content and counts as a
    // full replacement.
    if (!hasValue(baseFile)) {
      window = getEmptyWindow();
      hasBase = false;
    } else {
      baseFile = (String) Log.assertNotNull((Object)baseFile);
      // The copy source is resolved against the branch that contains the destination path, and the
      // new node is named with the destination's base name.
      window = openWindow(session.getConfig().getBranchSpec().findBranchByPath(path), PathUtils.getBaseName(path), baseFile, baseRevision);
      hasBase = true;
    }
    buffer = new SpillBuffer();
    hasContent = true;

    logAdded(path, baseFile, baseRevision);

    progress.startItem();

    skipped = false;
  }

  @Override
  public void openFile(final String path, final long revision) {
    baseChecksum = null;
    checksum = null;
    // With no current file in the writer, every call for this file is ignored until closeFile.
    skipped = contentWriter.getCurrentFile() == null;
    if (skipped) {
      return;
    }
    window = getExistingWindow();
    buffer = new SpillBuffer();
    // Until applyTextDelta arrives the opened file counts as unchanged, so closeFile can reuse its
    // existing content id.
    hasContent = false;
    hasBase = false;

    logOpened(path);
    progress.startItem();
  }

  @Override
  public void closeFile(final String path, final String textChecksum) {
    if (skipped) {
      return;
    }
    logClosed(path, textChecksum);
    try {

      // Plain add: hasBase false, hasContent true, so full replacement and the buffer already
      // holds the delta output. Copied add or opened file with no delta and an unchanged window:
      // merged, only the stored content id is recorded. The same with a changed window: deltaize,
      // and the base stream is copied into the buffer as the new text.
      final boolean merged = !isFullReplacement() && window.isUnchanged();
      final boolean deltaize = !isFullReplacement() && !merged;

      if (deltaize) {
        FileUtil.copy(window.getBaseStream(), buffer);
      }
      // The window is closed only after its base stream has been fully copied, and before its
      // checksum is read below.
      FileUtil.close(window);

      FileUtil.close(buffer);

      checksum = window.getChecksum();
      if (deltaize) {
        // A verbatim copy makes the result equal to the base, so the window checksum also serves
        // as the result checksum.
        resultChecksum = checksum;
      }

      if (merged) {
        Log.getLogger().info("successfully received \'" + path + "\'");
        writeEntry((CommitId) Log.assertNotNull(window.getContentId()));
      } else {
        dumpResults(path, textChecksum);

        Log.getLogger().info("successfully received \'" + path + "\' with size=" + buffer.getSize());
        writeBuffer(buffer);
      }

      finishFile(path);
    } finally {
      // The buffer is disposed even when checksum verification or writing throws.
      buffer.dispose();
    }
  }

  @Override
  public void changeFileProperty(final String path, final String name, final SVNPropertyValue prop) {
    logProperty(path, name, prop);
    Log.assertTrue(!skipped);

  }

  @Override
  public void applyTextDelta(final String path, final String baseChecksum) {
    Log.assertTrue(!skipped);
    this.baseChecksum = baseChecksum;
    // The true flag asks SVNKit to compute a checksum of the target, which textDeltaEnd returns.
    // Setting hasBase false makes closeFile treat the buffer as the complete new text.
    deltaProcessor.applyTextDelta(window.getBaseStream(), wrapDump(buffer, path, revision), true);
    hasContent = true;
    hasBase = false;
  }

  @Override
  public void textDeltaEnd(final String path) {
    Log.assertTrue(!skipped);
    resultChecksum = deltaProcessor.textDeltaEnd();
  }

  @Override
  public OutputStream textDeltaChunk(final String path, final SVNDiffWindow diffWindow) {
    Log.assertTrue(!skipped);

    final OutputStream os = deltaProcessor.textDeltaChunk(diffWindow);
    // Progress is reported after every window using the bytes written so far.
    reportDelta(path);
    return os;
  }

  @Override
  public void finish() {
    // Releases a buffer left over when a file was never closed.
    if (buffer != null) {
      buffer.dispose();
      buffer = null;
    }
  }

  private void logAdded(final String path, final String baseFile, final long baseRevision) {
    if (!isDumpTarget(path)) {
      return;
    }
    Log.getLogger().debug("Added " + path + (baseFile != null ? ", copy-from-path=" + baseFile + ", copy-from-revision=" + baseRevision : ""));
  }

  private void logOpened(final String path) {
    if (!isDumpTarget(path)) {
      return;
    }

    Log.getLogger().debug("Opened " + path);
  }

  private void logClosed(final String path, final String textChecksum) {
    if (!isDumpTarget(path)) {
      return;
    }
    Log.getLogger().debug("Closed " + path + ", expectedChecksum=" + textChecksum);
  }

  private void logProperty(final String path, final String name, final SVNPropertyValue prop) {
    if (!isDumpTarget(path)) {
      return;
    }
    // Only properties that PropertiesManager persists are logged.
    if (!PropertiesManager.isPersistedProperty(name)) {
      return;
    }

    if (prop == null) {
      Log.getLogger().debug("Property " + name + " is removed from " + path + " near r" + revision);
    } else if (prop.isString()) {
      Log.getLogger().debug("Property " + name + " is set to \"" + prop.getString() + "\" on " + path + " near r" + revision);
    } else if (prop.isBinary()) {
      Log.getLogger().debug("Property " + name + " is set to some binary value on " + path + " near r" + revision);
    }
  }

  private OutputStream wrapDump(final OutputStream os, final String path, final long revision) {
    if (!isDumpTarget(path)) {
      return os;
    }

    return new DumpOutputStream(os, path, revision, Log.getLogger());
  }

  private boolean isDumpTarget(final String path) {

    final String dumpFilePath = getDumpFilePath();
    return dumpFilePath != null && dumpFilePath.equals(path);
  }

  private String getDumpFilePath() {
    // Read on every call, so the debug path can be changed while running.
    final String path = System.getProperty(DUMP_FILE_PROPERTY);
    if (path == null) {
      return null;
    }

    // The slash is stripped so a value such as /trunk/a.txt compares equal to the relative path
    // trunk/a.txt.
    if (path.startsWith("/")) {

      return PathUtils.stripLeadingSlash(path);
    }
    return path;
  }

  private boolean hasValue(final String value) {
    return value != null;
  }

  private void dumpResults(final String path, final String expectedChecksum) {
    // A full replacement is checked twice: the expected text against the delta result, and the
    // delta's base checksum against the window checksum.
    if (isFullReplacement()) {

      verifyChecksum(path, expectedChecksum, resultChecksum);
      verifyChecksum(path, baseChecksum, checksum);
    } else {
      verifyChecksum(path, expectedChecksum, checksum);
    }
  }

  private void writeBuffer(final SpillBuffer bytes) {
    final long byteCount = bytes.getSize();
    if (bytes.isInMemory()) {

      final byte[] bytesBuffer = bytes.getBytes();
      // The cast to int is only taken when the buffer reports its bytes are in memory.
      writeBytes(bytesBuffer, (int)byteCount);
    } else {

      final InputStream is = bytes.openInputStream(false);
      try {
        writeStream(is, byteCount);
      } finally {

        FileUtil.close((Closeable) is);
      }
    }
  }

  private void writeEntry(final CommitId hash) {
    contentWriter.setContentId(hash);
    // Each write path ends with dispose, so exactly one of these three is called per closed file.
    contentWriter.dispose();
  }

  private void writeBytes(final byte[] bytes, final int length) {

    contentWriter.writeBytes(bytes, 0, length);
    contentWriter.dispose();
  }

  private void writeStream(final InputStream is, final long byteCount) {

    contentWriter.writeStream(is, byteCount);
    contentWriter.dispose();
  }

  private void finishFile(final String path) {
    reportDelta(path);
    progress.completeItem(buffer.getSize());
  }

  private void reportDelta(final String path) {
    // Converts the current buffer size into the progress value passed to the listener.
    final long progress = this.progress.valueFor(buffer.getSize());
    tracker.onRevision(revision, path, true, ChangeAction.RECEIVE_DELTA, progress);
  }

  private boolean isFullReplacement() {
    return !hasBase && hasContent;
  }

  private ContentStream openWindow(final Branch root, final String dstPath, final String baseFile, final long baseRevision) {
    // A fresh NodeSession is built for each copied file, configured with this editor's options.
    final NodeSession builder = new NodeSession(fileFactory, session, pathFilter, trackNodes, deltaEnabled, compareContent, normalizeEol);

    final String baseReference = PathUtils.getParent(baseFile);
    // The entry is started at the copy source's parent directory and named with its base name, so
    // the node and content stream describe the copy source itself.
    final NodeEntry entry = builder.startFromPath(root, revision, baseReference, baseRevision);
    entry.setName(PathUtils.getBaseName(baseFile));

    final SvnNode node = entry.getNode();
    final ContentStream result = entry.getContentStream();
    node.setPath(dstPath);

    contentWriter.addNode(node);
    // The name is cleared once the node has been handed to the writer under its destination name.
    entry.setName(null);

    return result;
  }

  private ContentStream getExistingWindow() {
    return contentWriter.getCurrentContent();
  }

  private ContentStream getEmptyWindow() {
    return ContentStream.EMPTY;
  }

  private void verifyChecksum(final String path, final String expectedChecksum, final String actualChecksum) {
    try {
      // A missing or empty expected checksum skips verification.
      if (expectedChecksum == null || expectedChecksum.length() <= 0) {
        return;
      }

      if (!expectedChecksum.equals(actualChecksum)) {
        throw GitKitException.wrap(ErrorCode.MAYBE_ISSUE4129, new ChecksumException("Checksum mismatch in " + path + ": expected " + expectedChecksum + " but found " + actualChecksum));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    DUMP_FILE_PROPERTY = "svngitkit.debug.dump.file";
  }
}
