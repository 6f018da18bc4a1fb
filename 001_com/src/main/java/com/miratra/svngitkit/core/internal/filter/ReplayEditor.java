/*
 * Turns delta-editor callbacks into EditorContext calls. Directory and file adds, opens, deletes
 * and closes reach the context by base name only, property changes go to whatever the context has
 * entered, and branch binding passes the stored target revision. targetRevision must come before
 * bindCopy or bindPath, because both hand that revision to the context. When a directory is added
 * with a copy path, a FileEditorFactory builds the copied tree and passes it to the context under
 * the new name before the directory is entered.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Direct editor that replays changes from a received editor into git tree.
 */

public class ReplayEditor extends AbstractEditor {
	private final GitSvnRepository repository;
	private final FetchState revisions;
	/**
	 * Like useCopy, strict and ignoreAncestry, this flag is only passed to the FileEditorFactory
	 * in applyCopy.
	 */
	private final boolean recurse;
	private final boolean strict;
	private final boolean ignoreAncestry;
	private final boolean useCopy;
	private final EditorContext handler;

	/**
	 * Target revision recorded by targetRevision; it stays 0 until that call.
	 */
	private long revision;
	/**
	 * Passed only to the FileEditorFactory in applyCopy.
	 */
	private final PathFilter parentMapper;

	public ReplayEditor(EditorContext handler,
	                    GitSvnRepository repository,
	                    FetchState revisions,
	                    PathFilter parentMapper,
	                    final boolean useCopy,
	                    final boolean recurse,
	                    final boolean strict,
	                    final boolean ignoreAncestry) {
		this.repository = repository;
		this.revisions = revisions;
		this.parentMapper = parentMapper;
		this.handler = handler;
		this.useCopy = useCopy;
		this.recurse = recurse;
		this.strict = strict;
		this.ignoreAncestry = ignoreAncestry;
	}

	public void targetRevision(final long revision) {
		this.revision = revision;
	}

	public void bindCopy(@NotNull BranchBinding binding, @Nullable String copyPath, final long copyRevision) {
		// Without a copy path, the copy revision is replaced by -1 before it reaches the context.
		this.handler.bindCopy(binding, this.revision, copyPath, copyPath == null ? -1 : copyRevision);
	}

	public void bindPath(@NotNull BranchBinding binding, final long sourceRevision) {
		// Looks up the commit the range records for the binding at sourceRevision. When there is
		// one, the context also receives the commit that resolveCommit maps it to.
		final CommitId commit = this.revisions.getRange(binding.getGitReference()).getCommit(sourceRevision);
		// Unlike bindCopy, sourceRevision is passed as it is, even though the copy path is null.
		this.handler.bindCopy(binding, this.revision, null, sourceRevision);
		if (commit != null) {
			final CommitId mapped = this.repository.resolveCommit(commit);
			this.handler.addCommit(mapped);
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void bind(@NotNull final BranchBinding binding) {
		super.bind(binding);
	}

	@Override
	public void deleteEntry(@NotNull String path, final long rev) {
		// Only the last path segment reaches the context, so the delete applies inside whatever
		// directory the context has entered.
		final String name = PathUtils.getBaseName(path);
		this.handler.deleteEntry(name);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyPath, final long rev) {
		final String name = PathUtils.getBaseName(path);
		// applyCopy runs first, so any copied tree node reaches the context before enterDir
		// creates the directory.
		applyCopy(name, copyPath, rev);
		this.handler.enterDir(name, false, true);
	}

	@Override
	public void openDir(@NotNull String path, final long rev) {
		final String name = PathUtils.getBaseName(path);
		// Passes exists=false and created=false; openFile below passes exists=true.
		this.handler.enterDir(name, false, false);
	}

	@Override
	public void closeDir() {
		this.handler.closeDirectory();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyPath, final long rev) {
		final String name = PathUtils.getBaseName(path);
		// For files the copy path and revision are not applied; the context gets exists=false and
		// created=true.
		this.handler.enterFile(name, false, true);

	}

	@Override
	public void openFile(@NotNull String path, final long rev) {
		final String name = PathUtils.getBaseName(path);
		this.handler.enterFile(name, true, false);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		// The path argument is dropped, so the property goes to the file the context has entered.
		this.handler.setFileProperty(name, value);
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
		// The first parameter is the property name, and it is passed with its value to the
		// context.
		this.handler.setDirProperty(name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String checksum) {
		// The checksum is not forwarded; the context is only told to leave the current file.
		this.handler.closeFileEntry();
	}

	/**
	 * Does nothing without a copy path. Otherwise it builds the copied tree through a
	 * FileEditorFactory set up with this editor's repository, state, filter and flags, with no
	 * target path and revision -1. It then runs the work item, takes its result and clears the
	 * item's path. Finally it renames the result to the new directory's base name and passes it to
	 * addNode.
	 */
	private void applyCopy(final String path, final String copyPath, final long copyRevision) {
		if (copyPath != null) {
			FileEditorFactory factory = new FileEditorFactory(this.repository, this.revisions, this.parentMapper, this.useCopy, this.recurse, this.strict, this.ignoreAncestry);
			WorkItem item = factory.openBranch(null, -1, copyPath, copyRevision);

			item.update();
			TreeNode copy = item.getResult();
			item.setPath((String) null);

			copy.setName(path);
			this.handler.addNode(copy);
		}
	}
}
