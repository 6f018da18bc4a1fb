/*
 * Static helpers for the JGit repository held by a GitSvnRepository. They turn parsed commits and
 * tags back into builders, stage and unstage single files in the index, read blobs with fallbacks
 * for large objects, peel refs down to trees, and copy reachable objects from one repository to
 * another. Object collection has two phases on one shared RevWalk: collectObject marks start
 * commits and records tag, tree and other non-commit ids, then collectWalkObjects drains the walk.
 * Index edits lock the DirCache, commit the edit, unlock in finally and only then fire an
 * IndexChangedEvent. Many later public methods delegate to earlier ones under other names.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.DiffListener;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.internal.ignore.Section;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEditor.DeletePath;
import org.eclipse.jgit.dircache.DirCacheEditor.PathEdit;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class CommitBuilders {
	/**
	 * Copies tree, author, committer, encoding, full message and parent ids, so a caller can
	 * change fields before inserting a new commit based on this one.
	 */
	public static CommitBuilder toCommitBuilder(final RevCommit commit) {
		final CommitBuilder cb = new CommitBuilder();

		cb.setTreeId(commit.getTree());
		cb.setAuthor(commit.getAuthorIdent());
		cb.setCommitter(commit.getCommitterIdent());
		cb.setEncoding(commit.getEncoding());
		cb.setMessage(commit.getFullMessage());
		cb.setParentIds(commit.getParents());

		return cb;
	}


	/**
	 * The tag counterpart of toCommitBuilder: copies message, target object, tag name and tagger.
	 */
	public static TagBuilder toTagBuilder(final RevTag tag) {
		final TagBuilder tb = new TagBuilder();

		tb.setMessage(tag.getFullMessage());
		tb.setObjectId(tag.getObject());
		tb.setTag(tag.getTagName());
		tb.setTagger(tag.getTaggerIdent());

		return tb;
	}


	/**
	 * Reads the file twice through openBufferedFile. The first pass only counts the bytes the
	 * wrapped stream yields. The second pass hashes exactly that many bytes, because hashStream is
	 * given the length up front. The recorded length is that stream's byte count, which can differ
	 * from File.length().
	 */
	@SneakyThrows
	public static void stageFile(final GitSvnRepository repo, final File file) {
        final Repository repository = repo.getRepository();
        final File directory = repository.getWorkTree();
        final long length;
        final LfNormalizingInputStream input = openBufferedFile(file);

        try {
            length = FileUtil.skipStream(input);
        } finally {
            FileUtil.closeQuietly(input);
        }

        // A fresh stream is needed because the first one was read to its end and closed.
        final LfNormalizingInputStream hash = openBufferedFile(file);
        final CommitId objectId;

        try {
            objectId = repo.hashStream(hash, length);
        } finally {
            FileUtil.closeQuietly(hash);
        }

		// A null relative path stops here, before the index is locked.
		final String filePath = PathUtils.getRelativeFilePath(directory, file);
		Log.requireNonNull(filePath);
		// The lock is held until the finally block, so a failure inside the edit still releases
		// it.
		final DirCache cache = repository.lockDirCache();

		try {
			final DirCacheEditor editor = cache.editor();
			final ObjectInserter inserter = repository.newObjectInserter();

			try {
				editor.add(new PathEdit(filePath) {
					@Override
					@SneakyThrows
					public void apply(final DirCacheEntry ent) {
						// Every staged entry gets regular file mode, the file's modification time,
						// the length from the first pass and the id from the second pass.
						ent.setLength(length);
						ent.setLastModified(file.lastModified());
						ent.setFileMode(FileMode.REGULAR_FILE);
						ent.setObjectId(objectId.getObjectId());
					}
				});

				// Writes the edited index. The unlock in finally covers the failure path.
				editor.commit();
			} finally {
				Resources.closeQuietly(inserter);
			}
		} finally {
			cache.unlock();
		}

		// Fired after the unlock, so listeners see the index that was just written.
		repo.getRepository().fireEvent(new IndexChangedEvent(false));
	}

	/**
	 * Mirrors stageFile with a DeletePath edit: the entry for the file's work-tree-relative path
	 * is removed and the index event is fired.
	 */
	@SneakyThrows
	public static void unstageFile(final GitSvnRepository repo, final File file) {
		final Repository repository = repo.getRepository();
		final File workTree = repository.getWorkTree();
		final String filePath = PathUtils.getRelativeFilePath(workTree, file);
		Log.requireNonNull(filePath);
		final DirCache cache = repository.lockDirCache();

		try {
			final DirCacheEditor editor = cache.editor();

			editor.add(new DeletePath(filePath));
			editor.commit();
		} finally {
			cache.unlock();
		}

		repo.getRepository().fireEvent(new IndexChangedEvent(false));
	}

	/**
	 * Returns null when the metadata is null or the repository has no entry for it; otherwise
	 * returns the entry's target.
	 */
	@Nullable
	public static BranchBinding resolveBlobInfo(final GitSvnRepository repo, final Metadata info) {
		if (info == null) {
			return null;
		}

		final PathEntry pathEntry = repo.lookupEntry(info);

		if (pathEntry == null) {
			return null;
		}

		return pathEntry.getTarget();
	}

	/**
	 * Follows only first parents, starting with the given commit itself and ending at a root.
	 * Example: C has parents (B, X) and B has parent A, so the result is [C, B, A] and X is
	 * skipped. The walk is disposed of in finally, after the list is built.
	 */
	public static List<RevCommit> listCommits(final GitSvnRepository repo, final RevCommit parent) {
		final List<RevCommit> commits = new ArrayList<>();
		final RevWalk walk = new RevWalk(repo.getRepository());

		try {
			final EntryIterator<RevCommit> iterator = commitIterator(walk, parent);

			while (iterator.hasNext()) {
				commits.add(iterator.next());
			}

			return commits;
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Uses the repository's commit handler as the text source; that handler may be null.
	 */
	public static CommitId toObjectId(final GitSvnRepository repo, final Section section) {
		return toObjectId(repo, section, repo.getCommitHandlerOrNull());
	}

	public static CommitId toObjectId(final GitSvnRepository repo, final Section section, final TextSource textSource) {
		// The section is serialised with the text source and the resulting bytes are hashed
		// through hashEntry.
		final InputStream content = new ByteArrayInputStream(section.toBytes(textSource));
		final CommitId commitId = repo.hashEntry(content);

		return commitId;
	}

	public static boolean canSetExecutable(final GitSvnRepository repo) {
		// True only when the repository's file-mode setting is on and the file system supports the
		// executable bit.
		return repo.isFileModeEnabled() && repo.getRepository().getFS().supportsExecute();
	}

	/**
	 * Copies the branch's log file into the svngit directory under the given name. Returns false,
	 * and copies nothing, when there is no log file or it does not exist.
	 */
	public static boolean copyCachedFile(GitSvnRepository repo, Ref2 branch, String file) {
		final RepositoryDetector layout = repo.getLayout();
		final File data = layout.getLogFile(repo, branch);
		final File state = new File(layout.getSvngitDir(), file);

		if (data != null && data.exists()) {
			FileUtil.copyFileInto(data, state);

			return true;
		}

		return false;
	}

	/**
	 * With add false, deletes the branch's log file. With add true, copies the saved file back
	 * over the log file and then deletes the saved copy; this does nothing when no saved copy
	 * exists. The saved copy is deleted even when the branch has no log file.
	 */
	public static void updateCachedFile(GitSvnRepository repo, Ref2 branch, String file, boolean add) {
		final RepositoryDetector layout = repo.getLayout();
		final File data = layout.getLogFile(repo, branch);
		final File state = new File(layout.getSvngitDir(), file);

		if (!add) {
			if (data != null) {
				FileUtil.deleteFile(data);
			}
		} else {
			if (!state.exists()) {
				return;
			}

			if (data != null) {
				FileUtil.copyFileInto(state, data);
			}

			FileUtil.deleteFile(state);
		}
	}

	/**
	 * Copies the loader's stream into memory in 1024-byte chunks. Read failures are wrapped as
	 * GitKitException2.
	 */
	@SneakyThrows
	public static @NotNull byte[] readAllBytes(final @NotNull Repository repository, final @NotNull ObjectLoader loader) {
		try {
			final ObjectStream objectStream = loader.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read;
			byte[] buffer = new byte[1024];

			while ( (read = objectStream.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}

			objectStream.close();

			return baos.toByteArray();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * getBytes raises LargeObjectException for objects above JGit's streaming threshold; the
	 * fallback still reads the whole blob into memory, but through a stream.
	 */
	public static @NotNull byte[] loadBlobBytes(final @NotNull Repository repository, final @NotNull CommitId commitId) {
		final ObjectLoader loader = openBlob(repository, commitId);

		try {
			return loader.getBytes();
		} catch (LargeObjectException e) {
			return readAllBytes(repository, loader);
		}
	}

	/**
	 * Small blobs come back as an in-memory stream. For large blobs, git cat-file is tried first
	 * when an executor is given; a GitKitException2 from it is logged and the JGit stream is used
	 * instead. An OutOfMemoryError is logged and replaced by one naming the blob id and the
	 * repository directory.
	 */
	@SneakyThrows
	public static @NotNull InputStream openBlobStream(final @NotNull Repository repository, final @NotNull CommitId commitId,
													  final @Nullable GitExecutor git) {
		try {
            ObjectLoader loader = null;

			try {
				loader = openBlob(repository, commitId);

				return new ByteArrayInputStream(loader.getBytes());
			} catch (LargeObjectException e1) {
				try {
					if (git != null) {
						try {
							return catFileStream(commitId, git);
						} catch (GitKitException2 e2) {
							Log.getLogger().logLine("Unable to load blob " + commitId + " with Git executable, loading the blob with JGit", e2);
						}
					}

					// loader is null only when opening the blob itself raised the large-object
					// error; that error is then rethrown.
					if (loader != null) {
						return loader.openStream();
					} else {
						throw e1;
					}
				} catch (IOException e2) {
					throw GitKitException2.wrap(e2);
				}
			}
		} catch (OutOfMemoryError e) {
			Log.getLogger().logLine(e.getMessage(), e);

			throw new OutOfMemoryError("Out-of-memory when trying to load blob " + commitId + " from " + repository.getDirectory() + ".");
		}
	}


	/**
	 * Opens the object by id and checks that it is a blob. Any other type fails the requireTrue
	 * check; I/O errors are wrapped as GitKitException2.
	 */
	@SneakyThrows
	public static @NotNull ObjectLoader openBlob(final @NotNull Repository repository, final @NotNull CommitId commitId) {
		try {
			final ObjectLoader loader = repository.open(CommitId.toObjectId(commitId));

			Log.requireTrue(loader.getType() == Constants.OBJ_BLOB, "Objetct " + commitId + " is not a blob");

			return loader;
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}


	/**
	 * Runs "git cat-file blob <id>" with an empty environment map and streams its output.
	 */
	private static InputStream catFileStream(final @NotNull CommitId commitId, final @NotNull GitExecutor git) throws GitKitException2 {
		return git.stream(Arrays.asList("cat-file", "blob", commitId.toString()), Collections.emptyMap(), null);
	}

	/**
	 * The iterator parses each commit's body lazily with the walk and then moves to its first
	 * parent until a root is reached.
	 */
	public static @NotNull EntryIterator<RevCommit> commitIterator(final @NotNull RevWalk walk, final @NotNull RevCommit commit) {
		return new FirstParentIterator(walk, commit);
    }

	/**
	 * The id comes from writing the tree of a fresh DirectoryEntry, not from reading a ref.
	 */
	public static @NotNull CommitId resolveHead(final @NotNull GitSvnRepository repo) {
		final DirectoryEntry entry = new DirectoryEntry();

		return entry.writeTree(repo);
	}

	/**
	 * A LargeObjectException is logged and turned into a checked IOException, so callers handle it
	 * like any other read failure.
	 */
	@SneakyThrows
	public static @NotNull RevCommit parseCommit(final @NotNull RevWalk walk, final @NotNull AnyObjectId objectId) throws IOException {
		try {
			return walk.parseCommit(objectId);
		} catch (LargeObjectException e) {
			Log.getLogger().logLine(e.getMessage(), e);

			throw new IOException(e);
		}
	}

	/**
	 * Resolves the branch's target id and converts it to a RevCommit through the repository.
	 */
	public static @NotNull RevCommit resolveCommit(final @NotNull GitSvnRepository repo, final @NotNull Ref2 branch) {
		final CommitId commitId = repo.refTarget(branch);

		return repo.toRevCommit(commitId);
	}



	// Peels a tag to its target and a commit to its tree.
	@SneakyThrows
	public static @NotNull CommitId peelToTree(final @NotNull GitSvnRepository repo, final @NotNull GitRef ref) {
		// Only one level is peeled at each step. Example: tag T points to commit C with tree R, so
		// T becomes C and then R. A tag that points to another tag returns the inner tag's id, and
		// a tree or blob id comes back unchanged.
		CommitId commitId = resolveRevision(repo, ref);

		final RevWalk walk = new RevWalk(repo.getRepository());

		try {
			final RevObject any = parseObject(commitId, walk);

			if (any.getType() == Constants.OBJ_TAG) {
				Log.require(any instanceof RevTag);

				commitId = CommitId.of(((RevTag) any).getObject());
			}

			final RevObject obj = parseObject(commitId, walk);

			if (obj.getType() == Constants.OBJ_COMMIT) {
				Log.require(obj instanceof RevCommit);

				commitId = CommitId.of(((RevCommit) obj).getTree());
			}
		} catch (MissingObjectException e) {
			throw GitKitException2.wrap(e);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			walk.dispose();
		}

		return commitId;
	}


	/**
	 * A ref that holds a commit id returns it directly; otherwise its path is resolved, and a null
	 * result raises GitKitException2.
	 */
	public static @NotNull CommitId resolveRevision(final GitSvnRepository repo, final @NotNull GitRef ref) throws GitKitException2 {
		if (ref.holdsCommitId()) {
			return ref.getCommit();
		}

		CommitId commitId = repo.resolvePath(ref.getPath(), false);

		if (commitId == null) {
			throw new GitKitException2("Cannot resolve " + ref);
		}

		return commitId;
	}


	/**
	 * Marks each ref's target as a walk start, then collects every commit reached, each commit's
	 * tree and the ids reported by the tree walk. The result can hold an id more than once, for
	 * example when two commits share a tree.
	 */
	@SneakyThrows
	public static @NotNull Collection<CommitId> collectAllObjects(final GitSvnRepository repo) {
		Collection<CommitId> ignoredObjectIds = new LinkedList<>();
		final RevWalk walk = new RevWalk(repo.getRepository());

		walk.reset();

		try {
			final Collection<Ref2> branches = repo.listRefs();

			for (Ref2 branch : branches) {
				// A ref with no commit id fails here.
				CommitId target = Log.requireNonNull(repo.findCommitId(branch, false));

				ignoredObjectIds = collectObject(ignoredObjectIds, walk, target);
			}

			return collectWalkObjects(ignoredObjectIds, walk, repo);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		} finally {
			Resources.closeQuietly(walk);
		}
	}


	/**
	 * Uses the work tree when the builder has one, otherwise the git directory, and registers
	 * every incoming directory listed by the detector as an alternate object directory. A builder
	 * with neither fails with IllegalArgumentException.
	 */
	public static void addAlternates(final @NotNull BaseRepositoryBuilder builder) {
		final RepositoryDetector detector;
		final File workTree = builder.getWorkTree();

		if (workTree != null) {
			detector = RepositoryDetector.forRepository(workTree);
		} else {
			final File gitDir = builder.getGitDir();

			if (gitDir == null) {
				throw new IllegalArgumentException("RepositoryBuilder provided has neither work tree, nor git dir");
			}

			detector = RepositoryDetector.forBareRepository(gitDir);
		}

		builder.addAlternateObjectDirectories(detector.getObjectDirectory().listIncomingDirectories().toArray(new File[0]));
	}


	// Copies all files except those below "info" that do not exist in the target yet.
	@SneakyThrows
	public static void copyRepositoryFiles(final @NotNull File svngit, final @NotNull File tmp) {
		for (final File file : FileUtil.listFilesRecursive(svngit, false)) {
			final String path = SVNPathUtil.getRelativePath(svngit.getAbsolutePath(), file.getAbsolutePath());
			// Separators are turned into '/' so the "info" ancestor check and the target path work
			// the same on every platform.
			final String unixPath = path.replace(File.separatorChar, '/');
			if (PathUtils.isAncestorPath(unixPath, "info", false)) {
				continue;
			}
			final File dstFile = new File(tmp, unixPath);
			// Files already in the target are never overwritten; missing parent directories are
			// created first.
			if (!dstFile.isFile()) {
				FileUtil.ensureDirectoryExists(dstFile.getParentFile());
				try {
					SVNFileUtil.copy(file, dstFile, true, true);
				} catch (SVNException e) {
					throw GitKitException2.wrap(e);
				}
			}
		}
	}

	/**
	 * Objects reachable from the given ids are collected from the source and inserted into the
	 * destination one at a time. Large objects are streamed with their declared size and type;
	 * others are copied as byte arrays. A null id array marks no start commits, so only what
	 * collectWalkObjects yields is copied.
	 */
	@SneakyThrows
	public static void copyObjects(final GitSvnRepository srcRepo, final GitSvnRepository dstRepo, final CommitId[] ignoredCommitIds) {
		Collection<CommitId> objectIds = collectObjects(srcRepo, ignoredCommitIds);

		ObjectInserter inserter = null;
		final ObjectDatabase src = srcRepo.getRepository().getObjectDatabase();
		final ObjectDatabase dst = dstRepo.getRepository().getObjectDatabase();

		try {
			inserter = dst.newInserter();

			for (CommitId id : objectIds) {
				final ObjectLoader loader = src.open(id.getObjectId());

				if (loader.isLarge()) {
					final ObjectStream stream = loader.openStream();
					final ObjectId objectId;

					try {
						objectId = inserter.insert(loader.getType(), loader.getSize(), stream);

						// Checks that the destination computed the same id, which confirms the
						// type and content were copied intact.
						Log.requireEqual(id.getObjectId(), objectId);
					} finally {
						stream.close();
					}
				} else {
					final ObjectId objectId = inserter.insert(loader.getType(), loader.getBytes());

					Log.requireEqual(id.getObjectId(), objectId);
				}
			}
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			if (inserter != null) {
				inserter.close();
			}
		}
	}

	/**
	 * Seeds the walk from the given ids (tags recorded and followed, commits marked as starts),
	 * then collects everything the walk reaches.
	 */
	@SneakyThrows
	private static @NotNull Collection<CommitId> collectObjects(final GitSvnRepository repo,
                                                                final CommitId[] ignoredCommitIds) {
        Collection<CommitId> ignoredObjectIds = new ArrayList<>();
        final RevWalk walk = new RevWalk(repo.getRepository());

        try {
            if (ignoredCommitIds != null) {
                for (CommitId id : ignoredCommitIds) {
                    ignoredObjectIds = collectObject(ignoredObjectIds, walk, id);
                }

            }

            return collectWalkObjects(ignoredObjectIds, walk, repo);
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.closeQuietly(walk);
        }
    }

	/**
	 * Fails with GitKitException2 naming the state's URL when no repository UUID was fetched.
	 */
	@SneakyThrows
	public static void checkUuid(final @NotNull FetchState state) {
		if (state.getUuid() == null) {
			throw new GitKitException2("Unable to fetch uuid of SVN repository " + state.getUrl());
		}
	}

	/**
	 * Each commit the walk yields adds its own id, its tree id and whatever collectTreeObjects
	 * reports. The same collection is changed in place and returned.
	 */
	private static @NotNull Collection<CommitId> collectWalkObjects(final @NotNull Collection<CommitId> commitIds, final @NotNull RevWalk walk,
                                                                    final @NotNull GitSvnRepository repo) throws SVNException {
		Collection<CommitId> ignoredObjectIds = commitIds;

		for (RevCommit commit : walk) {
			final RevTree tree = commit.getTree();

			ignoredObjectIds.add(CommitId.ofNonZero(commit.getId()));
			ignoredObjectIds.add(CommitId.ofNonZero(tree.getId()));
			ignoredObjectIds = collectTreeObjects(ignoredObjectIds, repo, tree);
		}

		return ignoredObjectIds;
	}

	/**
	 * Parses the body as well, so getObject on a tag and getTree on a commit are filled in. A null
	 * result raises GitKitException2.
	 */
	@SneakyThrows
	private static RevObject parseObject(CommitId commitId, RevWalk walk) throws IOException {
		final RevObject any;
		any = walk.parseAny(commitId.getObjectId());

		if (any == null) {
			throw new GitKitException2("Cannot load object " + commitId);
		}

		walk.parseBody(any);

		return any;
	}

	/**
	 * Walks a single TreeNodeEditor item without checkpoints. For each change whose first entry is
	 * not missing, the entry's getCopyFrom value is added straight into the caller's collection.
	 */
	private static @NotNull Collection<CommitId> collectTreeObjects(final @NotNull Collection<CommitId> commitIds,
                                                                    final @NotNull GitSvnRepository repo, final @NotNull RevTree tree) throws SVNException {
		TreeWalker walker = new TreeWalker();
		Collection<CommitId> ignoredObjectIds = commitIds;

		walker.addItem(new TreeNodeEditor(repo, CommitId.ofNonZero(tree.getId())));
		walker.setNeedsCheckpoint(false);
		walker.setStrategy(new DiffListener(){
			@Override
			public void onChangesBegin(FileChange change) {
				final TreeNode entry = change.getEntry(0);
				if (entry.isMissing()) {
					return;
				}

				commitIds.add(entry.getCopyFrom());
			}

			@Override
			public void onChangesEnd(FileChange change) {
			}
		});
		walker.walk();

		return ignoredObjectIds;
	}

	// Commits become walk starts; tags are recorded and followed to their target.
	private static @NotNull Collection<CommitId> collectObject(final @NotNull Collection<CommitId> commitIds, final @NotNull RevWalk walk, final @NotNull CommitId id) throws IOException {
		final RevObject object = walk.parseAny(id.getObjectId());

		walk.parseBody(object);

		// Example: tag T points to tag U, which points to commit C. T and U are recorded, and C
		// becomes a walk start. A tree, blob or any other type is only recorded.
		switch (object.getType()) {
			case Constants.OBJ_COMMIT:
				walk.markStart((RevCommit) object);

				return commitIds;

			case Constants.OBJ_TAG:
				commitIds.add(CommitId.ofNonZero(object.getId()));

				return collectObject(commitIds, walk, CommitId.of(((RevTag) object).getObject()));

			case Constants.OBJ_TREE:

			default:
				commitIds.add(CommitId.ofNonZero(object.getId()));

				return commitIds;
		}
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	private static LfNormalizingInputStream openBufferedFile(final File file) {
		final InputStream rawStream = FileUtil.openForReading(file);
		return new LfNormalizingInputStream(new BufferedInputStream(rawStream), true);
	}

	/**
	 * RawText.isBinary reads a leading block of the stream. When isClose is false the stream stays
	 * open, but the bytes already read are consumed. Errors while closing are ignored.
	 */
	@SneakyThrows
	public static boolean isBinaryStream(final @NotNull InputStream stream, final boolean isClose) {
		try {
			return RawText.isBinary(stream);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			try {
				if(isClose) {
					stream.close();
				}
			} catch (IOException ignored) {
				// Ignored intentionally
			}
		}
	}
	
	public static @NotNull String getCommitMessage(final @NotNull RevCommit commit) {
		return normalizeMessage(commit.getFullMessage());
	}

	/**
	 * A null message becomes "". Otherwise the cherry-pick codec strips its value first and the
	 * git-svn-id codec strips its value from that result.
	 */
	public static @NotNull String normalizeMessage(final @Nullable String raw) {
		final String message;

		if (raw == null) {
			message = "";
		} else {
			final String encoded = CherryPickResolver.newConfig().removeValue(raw);

			message = GitSvnIdMetadataCodec.createCodec().removeValue(encoded);
		}

		return message;
	}

	/**
	 * Runs the command with "--version". A non-zero exit code or output not starting with "git
	 * version " gives false. A GitKitException2 from running it is logged as a warning and also
	 * gives false.
	 */
	public static boolean isGitAvailable(final @NotNull String command) {
		try {
			final ByteArrayOutputStream output = new ByteArrayOutputStream();

			if (CommandRunner.runWithOutput(Arrays.asList(command, "--version"), null, output, null) != 0) {
				return false;
			}

			// output.toString() decodes with the platform default charset.
			if (output.toString().startsWith("git version ")) {
				return true;
			} else {
				return false;
			}
		} catch (GitKitException2 e) {
			Log.getLogger().warn("Git command specified is not usable");
			Log.getLogger().logLine(e.getMessage(), e);

			return false;
		}
	}

	// The helpers above under the other names their callers use.

	public static @NotNull CommitBuilder newBuilder(final @NotNull RevCommit commit) {
		return toCommitBuilder(commit);
	}

	public static @NotNull CommitBuilder fromCommit(final @NotNull RevCommit commit) {
		return toCommitBuilder(commit);
	}

	public static @NotNull byte[] readBlob(final @NotNull Repository repository, final @NotNull CommitId commitId) {
		return loadBlobBytes(repository, commitId);
	}

	public static @NotNull ObjectLoader openObject(final @NotNull Repository repository, final @NotNull CommitId commitId) {
		return openBlob(repository, commitId);
	}

	public static @NotNull EntryIterator<RevCommit> iterate(final @NotNull RevWalk walk, final @NotNull RevCommit commit) {
		return commitIterator(walk, commit);
	}

	public static @NotNull RevCommit getCommit(final @NotNull GitSvnRepository repo, final @NotNull Ref2 branch) {
		return resolveCommit(repo, branch);
	}

	public static List<RevCommit> listAncestors(final GitSvnRepository repo, final RevCommit parent) {
		return listCommits(repo, parent);
	}

	public static List<RevCommit> listImportedCommits(final GitSvnRepository repo, final RevCommit parent) {
		return listCommits(repo, parent);
	}

	public static CommitId build(final GitSvnRepository repo, final Section section, final TextSource textSource) {
		return toObjectId(repo, section, textSource);
	}

	/**
	 * configure and configureBuilder both only call addAlternates.
	 */
	public static void configure(final @NotNull BaseRepositoryBuilder builder) {
		addAlternates(builder);
	}

	public static void configureBuilder(final @NotNull BaseRepositoryBuilder builder) {
		addAlternates(builder);
	}

	public static void copyRepository(final @NotNull File svngit, final @NotNull File tmp) {
		copyRepositoryFiles(svngit, tmp);
	}

	public static boolean isUsableCommand(final @NotNull String command) {
		return isGitAvailable(command);
	}

	/**
	 * Checks only that the fetch state has a UUID.
	 */
	public static void prepare(final @NotNull FetchState state) {
		checkUuid(state);
	}

	public static boolean isAvailable(final GitSvnRepository repo) {
		return canSetExecutable(repo);
	}

	public static boolean isBinary(final @NotNull InputStream stream, final boolean isClose) {
		return isBinaryStream(stream, isClose);
	}

	/**
	 * backupReflog and restoreReflog delegate to copyCachedFile and updateCachedFile with the same
	 * arguments.
	 */
	public static boolean backupReflog(GitSvnRepository repo, Ref2 branch, String file) {
		return copyCachedFile(repo, branch, file);
	}

	public static void restoreReflog(GitSvnRepository repo, Ref2 branch, String file, boolean add) {
		updateCachedFile(repo, branch, file, add);
	}

	/**
	 * Reads the stream to its end, closing it when asked. True when every byte could be read.
	 */
	public static boolean drain(final @NotNull InputStream stream, final boolean isClose) {
		// Bytes are read in 8 KiB chunks and discarded. An IOException gives false, and with
		// isClose the stream is still closed quietly.
		try {
			final byte[] buffer = new byte[8192];
			while (stream.read(buffer) != -1) {
				// only reading
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (isClose) {
				FileUtil.closeQuietly(stream);
			}
		}
	}

	/**
	 * Writes the empty tree into the repository and returns its id.
	 */
	public static @NotNull CommitId emptyTree(final @NotNull GitSvnRepository repo) {
		final ObjectInserter inserter = repo.getRepository().newObjectInserter();
		try {
			// A TreeFormatter with no entries encodes the empty tree. flush makes the inserted
			// object available in the repository before its id is returned.
			final ObjectId treeId = inserter.insert(new TreeFormatter());
			inserter.flush();
			return CommitId.of(treeId);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			Resources.closeQuietly(inserter);
		}
	}

	/**
	 * Java picks between the two openBlob overloads by argument count: this three-argument form
	 * returns a stream via openBlobStream, the two-argument form returns the loader.
	 */
	public static @NotNull InputStream openBlob(final @NotNull Repository repository, final @NotNull CommitId commitId,
			final @Nullable GitExecutor external) {
		return openBlobStream(repository, commitId, external);
	}
}
