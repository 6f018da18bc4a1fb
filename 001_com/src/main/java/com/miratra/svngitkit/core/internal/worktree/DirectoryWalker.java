/*
 * Walks one work-tree directory on disk and serves its entries as TreeNode values through
 * WorkItem. begin lists the files, drops a top-level .git, sorts them by TreeNode.PATH_ORDER and
 * opens an iterator. Each prepare then moves current to the next entry, or to TreeNode.NULL_ENTRY
 * at the end. update makes the walker report its own directory, and getChild opens a new walker
 * one level down. Writes, commits and property changes are dropped.
 */
package com.miratra.svngitkit.core.internal.worktree;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class DirectoryWalker implements WorkItem {

	private final GitSvnRepository repository;
	private final File root;
	/**
	 * Entries of the directory, cleared, refilled and re-sorted by each begin.
	 */
	private List<TreeNode> children;
	private Iterator<TreeNode> childIterator;
	private String path;
	/**
	 * Entry the walker points at; begin sets it to the directory itself until the first prepare.
	 */
	private TreeNode current;
	/**
	 * When true, getResult and getName report the walker's own directory, with an empty name,
	 * instead of current.
	 */
	private boolean inDirectory;
	/**
	 * Name stored by setPath and returned by getName; begin and prepare clear it to null.
	 */
	private String value;

	public DirectoryWalker(GitSvnRepository repository) {
		this(repository, "");
	}

	public DirectoryWalker(GitSvnRepository repository, String startPath) {
		this.repository = repository;
		this.root = repository.getLayout().getWorkTreeDirectory();
		this.children = new ArrayList<>();

		this.path = startPath;
		begin();
	}

	@Override
	public void begin() {
		final File file = new File(root, path);
		children.clear();
		addChildren(file);
		reset();

		// Taken after the sort in reset, since sorting the ArrayList afterwards would invalidate
		// this iterator.
		childIterator = children.iterator();
		value = null;
		current = new FileNode(file);
		inDirectory = false;
	}

	@Override
	public void finish() {
	}

	@Override
	public void setValue(TreeNode node) {

	}

	@Override
	public void commit() {
	}

	@Override
	public void setProperty(String propertyName, SVNPropertyValue value) {

	}

	@Override
	public CommitId getConflict() {
		return null;
	}

	@Override
	public void setPath(String path) {
		this.value = path;
		this.inDirectory = false;
	}

	@Override
	public String getName() {
		if (inDirectory) {
			return "";
		} else {
			return value;
		}
	}

	@Override
	public void prepare() {
		inDirectory = false;
		this.current = childIterator.hasNext() ? childIterator.next() : TreeNode.NULL_ENTRY;
		value = null;
	}

	@Override
	public void update() {
		inDirectory = true;
		this.current = new FileNode(new File(root, path));
	}

	@Override
	public void stop() {

	}

	@NotNull
	@Override
	public WorkItem getChild() {
		// The new walker starts at this path joined with getResult's file name; e.g. a walker at
		// src whose current entry is main lists src joined with main.
		return new DirectoryWalker(repository, PathUtils.join(path, getResult().getPath()));
	}

	@NotNull
	@Override
	public WorkItem getSibling() {
		return NO_OP;
	}

	@NotNull
	@Override
	public TreeNode getResult() {
		if (inDirectory) {
			return new FileNode(new File(root, path));
		} else {
			return current;
		}
	}

	@Override
	public Comparator<TreeNode> getComparator() {
		return TreeNode.PATH_ORDER;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void reset() {
		Collections.sort(children, getComparator());
	}

	@NotNull
	@Override
	public WorkItem skip() {
		return this;
	}

	@Override
	@SneakyThrows
	public BlobContent getContent() {
		try {
			return BlobContent.of(new BufferedInputStream(new FileInputStream(new File(root, PathUtils.join(path, current.getPath())))));
		} catch (FileNotFoundException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void addChildren(File directory) {
		for (File child : FileUtil.listSortedFiles(directory)) {
			// the repository metadata directory at the top level is not part of the work tree
			if (path.length() == 0 && ".git".equals(child.getName())) {
				continue;
			}

			FileNode fileNode = new FileNode(child);
			children.add(fileNode);
		}
	}
}
