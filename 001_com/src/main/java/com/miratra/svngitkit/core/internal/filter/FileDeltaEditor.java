/*
 * Builds the content of one file at a time from the edit stream and stores it through the
 * EditorContext. addFile or openFile chooses the starting content (empty, the base content, or
 * that of a copy source) and a fresh SpillBuffer. The text delta calls run an SVNDeltaProcessor
 * from that starting content into the buffer. closeFile verifies checksums, writes either the
 * buffer or an existing blob id, commits the entry and reports progress. An opened file with no
 * base entry is skipped up to its close, and a system property can name one path whose calls are
 * logged and whose delta output is dumped.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.error.ChecksumException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.fetch.PositionTracker;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.DumpOutputStream;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SpillBuffer;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class FileDeltaEditor extends AbstractEditor {

	/**
	 * System property naming one file path that gets debug logs and a dump of its delta output; it
	 * is read on every check.
	 */
	private static final String DUMP_FILE_PROPERTY = "svngitkit.debug.dump.file";

	private final EditorContext editorContext;
	private final GitSvnRepository repository;
	private final FetchState fetchState;
	/**
	 * One processor is reused for every file: applyTextDelta starts a new delta, and textDeltaEnd
	 * returns the checksum of the produced content.
	 */
	private final SVNDeltaProcessor deltaProcessor;
	private final boolean verifyDelta;
	private final boolean useCompression;
	private final boolean useCache;
	private final boolean allowSkip;
	private final CommitOption reporter;
	private final PositionTracker progress;

	/**
	 * Starting content of the current file, which any delta is applied against.
	 */
	private BlobContent currentFile;
	private SpillBuffer buffer;
	/**
	 * hasContent and copied together drive isTextDelta, which is true only when a delta was
	 * applied or the file was added without a copy source.
	 */
	private boolean hasContent;
	private boolean copied;
	/**
	 * Set when an opened file has no base entry; the close is then ignored, and the delta and
	 * property calls assert that it is not set.
	 */
	private boolean skipped;
	/**
	 * checksum holds the delta result's checksum, baseChecksum the one sent with the delta, and
	 * resultChecksum that of the starting content, read at close.
	 */
	private String checksum;
	private String baseChecksum;
	/**
	 * Target revision of the edit, used in progress reports and dump logs and when reading a copy
	 * source.
	 */
	private long revision;
	private String resultChecksum;
	private final PathFilter context;

	public FileDeltaEditor(
			EditorContext editorContext,
			GitSvnRepository repository,
			FetchState fetchState,
			PathFilter context,
			CommitOption reporter,
			PositionTracker progress,
			boolean allowSkip,
			boolean verifyDelta,
			boolean useCompression,
			boolean useCache) {
		this.editorContext = editorContext;
		this.repository = repository;
		this.fetchState = fetchState;
		this.context = context;
		this.reporter = reporter;
		this.progress = progress;
		this.allowSkip = allowSkip;
		this.verifyDelta = verifyDelta;
		this.useCompression = useCompression;
		this.useCache = useCache;

		deltaProcessor = new SVNDeltaProcessor();
		checksum = null;
		baseChecksum = null;
	}

	@Override
	public void targetRevision(long revision) {
		this.revision = revision;
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		// Per-file checksum state is cleared so that values from the previous file cannot reach
		// verification.
		checksum = null;
		baseChecksum = null;
		resultChecksum = null;
		// With a copy source, the starting content is read from that path and revision, and a node
		// for it is added to the context under the new name; otherwise the file starts empty.
		if (isPresent(copyFromPath)) {
			copyFromPath = Log.requireNonNull(copyFromPath);

			currentFile = createFileState(
					fetchState.getConfig().getLayout().findEnclosingBranch(path),
					PathUtils.getBaseName(path),
					copyFromPath,
					copyFromRevision);
			copied = true;
		} else {
			currentFile = emptyFileState();
			copied = false;
		}
		buffer = new SpillBuffer();
		// An added file counts as having content: a plain add takes the text-delta path even
		// without a delta, while a copy stays outside it until a delta arrives.
		hasContent = true;

		logAdded(path, copyFromPath, copyFromRevision);
		progress.increment();

		skipped = false;
	}

	@Override
	public void openFile(@NotNull String path, long revision) {
		baseChecksum = null;
		resultChecksum = null;
		// without a base entry all further edits of this file are ignored
		skipped = editorContext.getBaseEntry() == null;
		if (skipped) {
			return;
		}

		// hasContent stays false until a delta arrives, so an unchanged base file is taken over at
		// close rather than rebuilt from a delta.
		currentFile = loadFileState();
		buffer = new SpillBuffer();
		hasContent = false;
		copied = false;

		logOpened(path);
		progress.increment();
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String expectedChecksum) {
		if (skipped) {
			return;
		}

		logClosed(path, expectedChecksum);

		try {
			// content not changed by a delta may be taken over as an existing blob
			final boolean useLazyContent = !isTextDelta() && currentFile.isLazy();
			// Content that was neither changed by a delta nor available as a blob is copied into
			// the buffer, so every non-lazy case ends with the result in the buffer.
			final boolean needCopyContent = !isTextDelta() && !useLazyContent;

			if (needCopyContent) {
				FileUtil.copy(currentFile.openStream(), buffer);
			}
			FileUtil.close(currentFile);
			FileUtil.close(buffer);

			// For a text delta this is the checksum of the starting content, compared with
			// baseChecksum; otherwise it is the checksum of the content being written.
			resultChecksum = currentFile.getChecksum();
			if (needCopyContent) {
				checksum = resultChecksum;
			}

			// A lazy file is stored by its existing blob id, without reading the data or verifying
			// checksums.
			if (useLazyContent) {
				Log.getLogger().info("successfully received '" + path + "'");
				writeContent(Log.requireNonNull(currentFile.getBlobId()));
			} else {
				verifyChecksums(path, expectedChecksum);
				Log.getLogger().info("successfully received '" + path + "' with size=" + buffer.getSize());
				writeBuffer(buffer);
			}

			finishFile(path);
		} finally {
			// The buffer is disposed even when verification or writing throws.
			buffer.dispose();
		}
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		// Property changes are not stored here; they are only logged for the dump target.
		logProperty(path, name, value);
		Log.check(!skipped);
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) {
		Log.check(!skipped);
		this.baseChecksum = baseChecksum;
		// Output goes into the buffer, wrapped in the dump stream for the dump target, and the
		// third argument asks the processor to compute the result checksum.
		deltaProcessor.applyTextDelta(currentFile.openStream(), createWrapper(buffer, path, revision), true);

		hasContent = true;
		// A delta replaces copied content, so the file takes the text-delta path at close.
		copied = false;
	}

	@Override
	public void textDeltaEnd(@NotNull String path) {
		Log.check(!skipped);
		checksum = deltaProcessor.textDeltaEnd();
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window) {
		Log.check(!skipped);
		OutputStream stream = deltaProcessor.textDeltaChunk(window);
		// Progress is reported after each window, using the buffer size reached so far.
		reportDelta(path);
		return stream;
	}

	@Override
	public void finish() {
		// Releases the buffer of the last file; it is null until a file has been added or opened.
		if (buffer != null) {
			buffer.dispose();
			buffer = null;
		}
	}

	private void logAdded(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		if (!isDumpTarget(path)) {
			return;
		}
		Log.getLogger().debug("Added " + path + (copyFromPath != null ? ", copy-from-path=" + copyFromPath + ", copy-from-revision=" + copyFromRevision : ""));
	}

	private void logOpened(@NotNull String path) {
		if (!isDumpTarget(path)) {
			return;
		}
		Log.getLogger().debug("Opened " + path);
	}

	private void logClosed(@NotNull String path, @Nullable String expectedChecksum) {
		if (!isDumpTarget(path)) {
			return;
		}
		Log.getLogger().debug("Closed " + path + ", expectedChecksum=" + expectedChecksum);
	}

	private void logProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) {
		if (!isDumpTarget(path)) {
			return;
		}
		// Internal properties are left out of the dump log.
		if (!PropertiesManager.isNotInternalProperty(name)) {
			return;
		}
		if (value == null) {
			Log.getLogger().debug("Property " + name + " is removed from " + path + " near r" + revision);
		} else if (value.isString()) {
			Log.getLogger().debug("Property " + name + " is set to \"" + value.getString() + "\" on " + path + " near r" + revision);
		} else if (value.isBinary()) {
			Log.getLogger().debug("Property " + name + " is set to some binary value on " + path + " near r" + revision);
		}
	}

	@NotNull
	private OutputStream createWrapper(@NotNull OutputStream stream, @NotNull String path, long revision) {
		if (!isDumpTarget(path)) {
			return stream;
		}
		return new DumpOutputStream(stream, path, revision, Log.getLogger());
	}

	private boolean isDumpTarget(@NotNull String path) {
		final String dumpFilePath = getDumpFilePath();
		return dumpFilePath != null && dumpFilePath.equals(path);
	}

	@Nullable
	private String getDumpFilePath() {
		// A leading slash is stripped, so both "/a/b" and "a/b" match the editor path "a/b".
		String property = System.getProperty(DUMP_FILE_PROPERTY);
		if (property == null) {
			return null;
		}
		if (property.startsWith("/")) {
			return PathUtils.stripLeadingSlash(property);
		} else {
			return property;
		}
	}

	private boolean isPresent(final String copyFromPath) {
		return copyFromPath != null;
	}

	private void verifyChecksums(final String path, final String expectedChecksum) {
		// For a text delta, two checks run: the expected checksum against the processor's result,
		// and the checksum sent with the delta against the starting content. Otherwise only the
		// expected checksum against the starting content is checked.
		if (isTextDelta()) {
			verifyChecksum(path, expectedChecksum, checksum);
			verifyChecksum(path, baseChecksum, resultChecksum);
		} else {
			verifyChecksum(path, expectedChecksum, resultChecksum);
		}
	}

	private void writeBuffer(@NotNull final SpillBuffer spill) {
		long size = spill.getSize();
		// A buffer still in memory is passed as a byte array; otherwise it is read back as a
		// stream with its known length.
		if (spill.isInMemory()) {
			writeBytes(spill.getBytes(), (int) size);
		} else {
			InputStream mem = spill.openInputStream(false);
			try {
				writeInput(mem, size);
			} finally {
				FileUtil.close((Closeable) mem);
			}
		}
	}

	private void writeContent(@NotNull CommitId blobSha) {
		editorContext.putBlobId(blobSha);
		// Every write path ends by committing the entry, so each closed file commits one entry.
		editorContext.commitEntry();
	}

	private void writeBytes(final byte[] bytes, final int length) {
		editorContext.putBytes(bytes, 0, length);
		editorContext.commitEntry();
	}

	private void writeInput(final InputStream content, final long length) {
		editorContext.putStream(content, length);
		editorContext.commitEntry();
	}

	private void finishFile(@NotNull String path) {
		reportDelta(path);
		// The final report uses the full size, after which progress moves on by that many bytes.
		progress.advance(buffer.getSize());
	}

	private void reportDelta(final String path) {
		final long offset = progress.offsetBy(buffer.getSize());
		reporter.report(
				revision,
				path,
				true,
				NotificationMessage.receiveDelta,
				offset);
	}

	private boolean isTextDelta() {
		return !copied && hasContent;
	}

	@NotNull
	private BlobContent createFileState(final BranchBinding branch, final String name, final @NotNull String directoryPath, final long directoryRevision) {
		// A separate FileEditorFactory with this editor's settings reads the copy source: an
		// editor for the source's parent directory at the copy revision, narrowed to the source's
		// base name.
		final FileEditorFactory editor = new FileEditorFactory(repository, fetchState, context, allowSkip, verifyDelta, useCompression, useCache);

		final String parentPath = PathUtils.getParent(directoryPath);
		final WorkItem item = editor.createEditor(
				branch,
				revision,
				parentPath,
				directoryRevision);

		item.setPath(PathUtils.getBaseName(directoryPath));

		final TreeNode result = item.getResult();
		final BlobContent content = item.getContent();

		// The node is renamed to the new file's name before it is added to the context, and the
		// work item's path is then cleared.
		result.setName(name);
		editorContext.addNode(result);
		item.setPath((String) null);
		return content;
	}

	private BlobContent loadFileState() {
		return editorContext.getBaseContent();
	}

	private BlobContent emptyFileState() {
		return BlobContent.EMPTY;
	}

	@SneakyThrows
	private void verifyChecksum(@NotNull String path, @Nullable String expected, @NotNull String actual) {
		// A null or empty expected checksum is not checked; @SneakyThrows lets the wrapped
		// exception propagate without a throws clause.
		if (expected != null && expected.length() > 0 && !expected.equals(actual)) {
			throw GitKitException.wrap(
					ErrorCode.MAYBE_ISSUE4129,
					new ChecksumException("Checksum mismatch in " + path + ": expected " + expected + " but found " + actual));
		}
	}
}
