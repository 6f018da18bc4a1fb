/*
 * Static helpers that connect a GitContext to JGit. They copy commits and tags into builders,
 * stage or unstage one file in the index, read blobs into memory or as streams, peel refs down to
 * trees, gather the object ids reachable from every listed ref, and strip headers from commit
 * messages. No state is kept between calls: each method works only from the context, repository or
 * walk it is handed, and every method that opens a RevWalk or an index lock releases it in a
 * finally block. Most methods wrap checked IO and SVN errors in GitKitException2. Most of the
 * short methods after the alias comment just forward to the helpers above them.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.attributes2.TreeSource;
import com.miratra.svngitkit.core.internal.attributes2.TreeWalker;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.encoding.TextSource;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEditor.DeletePath;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

import static org.eclipse.jgit.lib.Constants.OBJ_BLOB;
import static org.eclipse.jgit.lib.Constants.OBJ_COMMIT;
import static org.eclipse.jgit.lib.Constants.OBJ_TAG;

public class ExecutableSupport {

  /**
   * Extracts a {@link CommitBuilder} from a {@link RevCommit}.
   *
   * @param commit the source commit.
   * @return a new builder populated with commit data.
   */
  public static CommitBuilder toCommitBuilder(RevCommit commit) {
    // Copies every field a commit object carries: tree, author, committer, encoding, full message
    // and parent ids. A caller can change one field, say the message, and insert a commit that
    // keeps all the others.
    CommitBuilder builder = new CommitBuilder();
    builder.setTreeId(commit.getTree());
    builder.setAuthor(commit.getAuthorIdent());
    builder.setCommitter(commit.getCommitterIdent());
    builder.setEncoding(commit.getEncoding());
    builder.setMessage(commit.getFullMessage());
    builder.setParentIds(commit.getParents());
    return builder;
  }

  /**
   * Extracts a {@link TagBuilder} from a {@link RevTag}.
   *
   * @param tag the source annotated tag.
   * @return a new builder populated with tag data.
   */
  public static TagBuilder tagBuilder(RevTag tag) {
    return toTagBuilder(tag);
  }

  public static TagBuilder toTagBuilder(RevTag tag) {
    // The tag target comes from getObject(), which is a RevObject, so JGit takes the target's type
    // from it along with its id.
    TagBuilder builder = new TagBuilder();
    builder.setMessage(tag.getFullMessage());
    builder.setObjectId(tag.getObject());
    builder.setTag(tag.getTagName());
    builder.setTagger(tag.getTaggerIdent());
    return builder;
  }

  @SneakyThrows
  public static void stageFile(GitContext context, File file) {
    final Repository repository = context.getGitRepository();
    final File workTree = repository.getWorkTree();

    // First pass: reads the LF-normalized stream to its end only to learn its length. That length
    // can be smaller than the file size, e.g. a text file "a\r\nb\r\n" of 6 bytes normalizes to 4
    // bytes. The stream cannot be rewound, so it is closed and a second one is opened.
    final LfNormalizingInputStream in1 = openEolStream(file);
    final long length;
    try {
      length = FileUtil.skipStream(in1);
    } finally {
      FileUtil.closeQuietly(in1);
    }

    // Second pass over a fresh stream. writeBlob is handed the length measured above, so the blob
    // it writes is the normalized content, not the raw file bytes.
    final LfNormalizingInputStream in2 = openEolStream(file);
    final CommitId objectId;
    try {
      objectId = context.writeBlob(in2, length);
    } finally {
      FileUtil.closeQuietly(in2);
    }

    // The index path is relative to the work tree; a null result stops here, before the index is
    // locked.
    final String path = PathUtils.getRelativeFilePath(workTree, file);
    Log.requireNonNull(path);
    // lockDirCache reads the index and holds its lock until unlock in the finally block. So a
    // failing edit still releases the lock, and editor.commit() is what writes the change.
    final DirCache dirCache = repository.lockDirCache();
    try {
      final DirCacheEditor editor = dirCache.editor();
      final ObjectInserter inserter = repository.newObjectInserter();
      try {
        // The entry is built from the normalized length and the blob id, so it matches the blob
        // just written rather than the file's raw size.
        editor.add(new IndexEntryEdit(path, length, file, objectId));
        editor.commit();
      } finally {
        RevWalkUtils.close(inserter);
      }
    } finally {
      dirCache.unlock();
    }

    // Fired only after the lock is released, so listeners that reread the index see the written
    // state.
    context.getGitRepository().fireEvent(new IndexChangedEvent(false));
  }

  @SneakyThrows
  public static void unstageFile(GitContext context, File file) {
    final Repository repository = context.getGitRepository();

    // Removes only the index entry at the file's work-tree-relative path; the file on disk is not
    // touched.
    final String path = PathUtils.getRelativeFilePath(repository.getWorkTree(), file);
    Log.requireNonNull(path);
    final DirCache dirCache = repository.lockDirCache();
    try {
      final DirCacheEditor editor = dirCache.editor();
      editor.add(new DeletePath(path));
      editor.commit();
    } finally {
      dirCache.unlock();
    }

    context.getGitRepository().fireEvent(new IndexChangedEvent(false));
  }

  /**
   * Returns null in two cases: no binding was given, or the context has no remote commit/branch
   * pair for it. Otherwise it returns that pair's branch.
   */
  public static Branch resolveTreeEntry(GitContext context, RepoBinding repoBinding) {
    if (repoBinding == null) {
      return null;
    }
    final CommitBranchPair commitBranchPair = context.findRemoteFor(repoBinding);
    if (commitBranchPair == null) {
      return null;
    }
    return commitBranchPair.getBranch();
  }

  /**
   * Gathers the first-parent chain from startCommit, newest first, using the iterator from
   * newCommitIterator. The walk is disposed in finally even if parsing a commit fails partway.
   */
  public static List listCommits(GitContext context, RevCommit startCommit) {
    final List result = new ArrayList<RevCommit>();
    final RevWalk revWalk = new RevWalk(context.getGitRepository());
    try {
      final Iterator iterator = newCommitIterator(revWalk, startCommit);
      while (iterator.hasNext()) {
        result.add(iterator.next());
      }
    } finally {
      revWalk.dispose();
    }
    return result;
  }

  /**
   * Uses the context's own EOL policy as the codec; resolveBlobIdFor lets a caller choose another
   * one.
   */
  public static CommitId resolveBlobId(GitContext context, Section entryInfo) {
    final TextSource eolPolicy = context.getEolPolicy();
    return resolveBlobIdFor(context, entryInfo, eolPolicy);
  }

  public static CommitId resolveBlobIdFor(GitContext context, Section entryInfo, TextSource codec) {
    // The section's content is written as a blob, since the tree entry that gets this id must
    // point at an existing object.
    return context.writeBlob(entryInfo.toBytes(codec));
  }

  /**
   * Both must hold: the context has file modes turned on, and the repository's file system can
   * store the execute bit.
   */
  public static boolean supportsExecutable(GitContext context) {
    return context.isFileModeSupported()
        && context.getGitRepository().getFS().supportsExecute();
  }

  /**
   * Copies the ref's file into the svngit directory under the given name. It returns false,
   * copying nothing, when the detector gives no file for the ref or that file does not exist.
   */
  public static boolean restoreCachedFile(GitContext context, RefSpec2 landmarkRef, String name) {
    final RepositoryDetector repoLocation = context.getRepoLocation();
    final File refFile = repoLocation.refFile(landmarkRef);
    final File file = new File(repoLocation.getSvngitDir(), name);

    if (refFile == null || !refFile.exists()) {
      return false;
    }

    FileUtil.copyFileInto(refFile, file);
    return true;
  }

  /**
   * Works in the opposite direction from restoreCachedFile. When success is false, it deletes the
   * ref's file and leaves the saved copy in place. When success is true, it copies the saved copy
   * back over the ref's file and then deletes the copy. A missing copy means nothing is done.
   */
  public static void moveCachedFile(GitContext context, RefSpec2 landmarkRef, String name, boolean success) {
    final RepositoryDetector repoLocation = context.getRepoLocation();
    final File refFile = repoLocation.refFile(landmarkRef);
    final File file = new File(repoLocation.getSvngitDir(), name);

    if (!success) {
      if (refFile != null) {
        FileUtil.deleteFile(refFile);
      }
      return;
    }

    if (!file.exists()) {
      return;
    }
    if (refFile != null) {
      FileUtil.copyFileInto(file, refFile);
    }

    FileUtil.deleteFile(file);
  }

  /**
   * Reads the loader's stream in 1024-byte chunks into memory; readBlobBytes falls back to this
   * when getBytes refuses a large object.
   */
  @SneakyThrows
  public static byte[] readLoaderBytes(Repository repository, ObjectLoader loader) {
    try {
      final ObjectStream in = loader.openStream();

      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      while (true) {
        final int read = in.read(buffer);
        if (read == -1) {
          break;
        }
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * getBytes is tried first. A LargeObjectException sends the read through the streaming copy,
   * which still returns the whole blob as one array.
   */
  public static byte[] readBlobBytes(Repository repository, CommitId blobId) {
    final ObjectLoader loader = openBlobLoader(repository, blobId);

    try {
      return loader.getBytes();
    } catch (LargeObjectException e) {
      return readLoaderBytes(repository, loader);
    }
  }

  @SneakyThrows
  public static InputStream openBlobStream(Repository repository, CommitId blobId, String gitExecutable) {
    try {
      final ObjectLoader loader = openBlobLoader(repository, blobId);
      try {
        final byte[] bytesFromLoader = loader.getBytes();
        return new ByteArrayInputStream(bytesFromLoader);
      } catch (LargeObjectException ignored) {
        // handle through "Git executable available" and "Git executable not-available" code path
      }
      try {
        if (gitExecutable != null) {
          try {
            // CATFILE
            return catBlobWithGit(blobId, gitExecutable, repository.getDirectory());
          } catch (GitKitException2 e) {
            // A failing executable only costs a logged error; the same loader then streams the
            // blob through JGit.
            Log.logger().error("Unable to load blob " + blobId + " with Git executable at \"" + gitExecutable + "\", loading the blob with JGit", e);
          }
        }

        return loader.openStream();
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      }
    } catch (OutOfMemoryError error) {
      Log.logger().error(error.getMessage(), error);
      throw new OutOfMemoryError("Out-of-memory when trying to load blob " + blobId + " from " + repository.getDirectory() + ".");
    }
  }

  @SneakyThrows
  public static ObjectLoader openBlobLoader(Repository repository, CommitId blobId) {
    try {
      final ObjectLoader result = repository.open(CommitId.toObjectId(blobId));
      Log.requireTrue(result.getType() == OBJ_BLOB, "Objetct " + blobId + " is not a blob");
      return result;
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Runs "git cat-file blob <id>" in the git directory with an empty extra environment and returns
   * the stream that CommandRunner.start gives back.
   */
  private static InputStream catBlobWithGit(CommitId blobId, String gitExecutable, File gitDir) throws GitKitException2 {
    final List<String> arguments = Arrays.asList(
        gitExecutable,
        "cat-file",
        "blob",
        blobId.toString()
    );
    final Map<String, String> env = Collections.emptyMap();
    return CommandRunner.start(arguments, env, null, gitDir);
  }

  /**
   * RetryPolicy follows only first parents, so merged-in side branches are not visited.
   */
  public static Iterator newCommitIterator(RevWalk revWalk, RevCommit startCommit) {
    return new RetryPolicy(revWalk, startCommit);
  }

  /**
   * Returns the id that writeTree gives for a newly created TreeDirectory.
   */
  public static CommitId resolveHeadId(GitContext context) {
    TreeDirectory treeDir = new TreeDirectory();
    return treeDir.writeTree(context);
  }

  @SneakyThrows
  public static RevCommit parseCommitSafe(RevWalk rw, AnyObjectId objectId) throws IOException {
    try {
      return rw.parseCommit(objectId);
    } catch (LargeObjectException e) {
      Log.logger().error(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The ref is first turned into a commit id by the context, then parsed into a RevCommit by the
   * context.
   */
  public static RevCommit resolveCommit(GitContext context, RefSpec2 ref) {
    final CommitId refCommit = context.getRefCommit(ref);
    return context.parseCommit(refCommit);
  }

  @SneakyThrows
  public static CommitId peelToTree(GitContext context, RefTarget refTarget) {
    CommitId objectId = resolveRevision(context, refTarget);

    final RevWalk revWalk = new RevWalk(context.getGitRepository());
    try {
      RevObject object = parseObject(objectId, revWalk);

      if (object.getType() == OBJ_TAG) {
        Log.require(object instanceof RevTag);
        objectId = CommitId.wrap(((RevTag) object).getObject());
      }

      // Parsed again because objectId may now be the tag's target rather than the original object.
      object = parseObject(objectId, revWalk);
      if (object.getType() == OBJ_COMMIT) {
        Log.require(object instanceof RevCommit);
        objectId = CommitId.wrap(((RevCommit) object).getTree());
      }
    } catch (MissingObjectException e) {
      throw GitKitException2.wrap(e);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      revWalk.dispose();
    }
    return objectId;
  }

  /**
   * A resolved target supplies its commit id directly. Otherwise its ref is resolved through the
   * context, and a null result throws an exception naming the target.
   */
  public static CommitId resolveRevision(GitContext context, RefTarget refTarget) throws GitKitException2 {
    final CommitId objectId;
    if (refTarget.isResolved()) {
      objectId = refTarget.getCommitId();
    } else {
      final RefSpec2 ref = refTarget.getRef();
      objectId = context.resolveCommit(ref, false);
      if (objectId == null) {
        throw new GitKitException2("Cannot resolve " + refTarget);
      }
    }
    return objectId;
  }

  @SneakyThrows
  public static Collection collectReachableObjects(GitContext context) {
    Collection result = new LinkedList<CommitId>();
    final RevWalk revWalk = new RevWalk(context.getGitRepository());
    // The walk is reset before any start is marked, so all marks come from the refs listed below.
    revWalk.reset();
    try {
      for (RefSpec2 ref : (Collection<RefSpec2>) context.listRefs()) {
        // Every listed ref must resolve; a null id stops the whole collection.
        final CommitId refId = Log.requireNonNull(context.resolveCommit(ref, false));
        result = collectStartObjects(result, revWalk, refId);
      }
      return collectCommitObjects(result, revWalk, context);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } catch (SVNException  e) {
      throw GitKitException2.wrap(e);
    } finally {
      RevWalkUtils.close(revWalk);
    }
  }

  private static Collection collectCommitObjects(Collection result, RevWalk revWalk, GitContext context) throws SVNException {
    // The commits come in the RevWalk's default order, from the starts marked in
    // collectStartObjects.
    for (Iterator iterator = revWalk.iterator(); iterator.hasNext(); ) {
      final RevCommit revCommit = (RevCommit) iterator.next();
      final RevTree revTree = revCommit.getTree();
      result.add(CommitId.fromNonZeroId(revCommit.getId()));
      result.add(CommitId.fromNonZeroId(revTree.getId()));
      // The tree is walked with recursion turned off, and CollectingVisitor adds the commit id of
      // each node that is not marked replaced.
      result = collectTreeObjects(result, context, revTree);
    }
    return result;
  }

  /**
   * Parses the object denoted by objectId, as well as its contents, if necessary
   *
   * @param objectId The SHA1 of the object to parse
   * @param revWalk the revWalk the parse the object with
   * @return The parsed object
   */
  @SneakyThrows
  private static RevObject parseObject(CommitId objectId, RevWalk revWalk) throws IOException {
    // parseAny resolves the id to a typed object; parseBody then loads its content, which fails
    // when the object is absent from the repository.
    final RevObject object = revWalk.parseAny(objectId.getObjectId());
    if (object == null) {
      throw new GitKitException2("Cannot load object " + objectId);
    }

    /*
     Parse the object's content, if the object is in the repo.
     This will produce an exception otherwise.
    */
    revWalk.parseBody(object);
    return object;
  }

  private static Collection collectTreeObjects(Collection result, GitContext context, RevTree revTree) {
    final TreeWalker treeWalker = new TreeWalker();
    final TreeSource source = new TreeSource(context, CommitId.fromNonZeroId(revTree.getId()));
    treeWalker.setSource(source);
    treeWalker.setRecursive(false);
    treeWalker.setVisitor(new CollectingVisitor(result));
    treeWalker.walk();
    return result;
  }

  private static Collection collectStartObjects(Collection result, RevWalk revWalk, CommitId refId) throws IOException {
    // Tags are added and then followed into their target, so each tag in a chain of tags is
    // recorded. Commits are not added here; they are marked as walk starts, and
    // collectCommitObjects adds them. Trees and blobs are added as they are.
    final RevObject start = revWalk.parseAny(refId.getObjectId());
    revWalk.parseBody(start);
    switch (start.getType()) {
      case OBJ_TAG: {
        result.add(CommitId.fromNonZeroId(start.getId()));
        return collectStartObjects(result, revWalk, CommitId.wrap(((RevTag) start).getObject()));
      }
      case OBJ_COMMIT:
        revWalk.markStart((RevCommit) start);
        return result;
      default:
        result.add(CommitId.fromNonZeroId(start.getId()));
        return result;
    }
  }

  private static LfNormalizingInputStream openEolStream(File file) {
    final InputStream openInputStream = FileUtil.openForReading(file);
    // Passing true turns on binary detection, so CRLF is converted to LF only in text files and
    // binary content is left as it is.
    return new LfNormalizingInputStream(new BufferedInputStream(openInputStream), true);
  }

  @SneakyThrows
  public static boolean isBinaryStream(InputStream inputStream, boolean closeStream) {
    try {
      return RawText.isBinary(inputStream);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      try {
        if (closeStream) {
          inputStream.close();
        }
      } catch (IOException ignored) {
      }
    }
  }

  public static String getCommitMessage(RevCommit commit) {
    // Returns the full message with the headers removed by normalizeMessage.
    final String message = commit.getFullMessage();
    return normalizeMessage(message);
  }

  public static String normalizeMessage(String message) {
    // A null message becomes an empty string, so callers never receive null.
    if (message == null) {
      return "";
    }
    // Two passes: the value handled by the cherry-pick config is removed first, then the value
    // handled by the git-svn-id parser.
    MessageHeader cherryPickResolver = CherryPickResolver.newConfig();
    message = cherryPickResolver.removeValue(message);
    message = GitSvnIdCodec.createParser().removeValue(message);
    return message;
  }

  /**
   * Runs "<executable> --version" and returns true only when it exits with 0 and its output starts
   * with "git version ". A command that cannot be run is logged and gives false instead of an
   * exception.
   */
  public static boolean isGitAvailable(String gitExecutable) {
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      {
        final List<String> arguments = Arrays.asList(gitExecutable, "--version");
        final int exitCode = CommandRunner.runWithOutput(arguments, null, out, null);
        if (exitCode != 0) {
          return false;
        }
      }
      final String versionOutput = out.toString();
      if (!versionOutput.startsWith("git version ")) {
        return false;
      }
      return true;
    } catch (GitKitException2 ex) {
      Log.logger().warn("Git command specified is not usable");
      Log.logger().error(ex.getMessage(), ex);
      return false;
    }
  }

  /**
   * A work tree takes precedence over a git dir when locating the repository metadata. A builder
   * with neither is rejected. The alternate object directories found there are added to the
   * builder.
   */
  public static void addAlternateObjects(BaseRepositoryBuilder builder) {
    RepositoryDetector metaPaths;
    File workTree = builder.getWorkTree();
    if (workTree != null) {
      metaPaths = RepositoryDetector.forRepository(workTree);
    }
    else {
      File gitDir = builder.getGitDir();
      if (gitDir != null) {
        metaPaths = RepositoryDetector.forBareRepository(gitDir);
      }
      else {
        throw new IllegalArgumentException("RepositoryBuilder provided has neither work tree, nor git dir");
      }
    }
    builder.addAlternateObjectDirectories(metaPaths.getObjectDirectory().getAlternateDirs());
  }

  @SneakyThrows
  public static void copyAdminFiles(File common, File local) {
    for (File file : FileUtil.listFilesRecursive(common, false)) {
      String path = SVNPathUtil.getRelativePath(common.getAbsolutePath(), file.getAbsolutePath());
      // Separators are turned into '/' so that the "info" prefix check matches on every platform.
      path = path.replace(File.separatorChar, '/');

      // Skip paths under 'info'
      if (PathUtils.isAncestorPath(path, "info", false)) {
        continue;
      }

      // Import new repository metadata
      File newFile = new File(local, path);
      // Only missing files are copied, and their parent directories are created first.
      if (!newFile.isFile()) {
        FileUtil.ensureDirectory(newFile.getParentFile());
        try {
          SVNFileUtil.copy(file, newFile, true, true);
        } catch (SVNException e) {
          throw GitKitException2.wrap(e);
        }
      }
    }
  }

  @SneakyThrows
  public static void checkRepositoryUuid(SvnSession svn) {
    if (svn.getUuid() == null) {
      throw new GitKitException2("Unable to fetch uuid of SVN repository " + svn.getUrl());
    }
  }

  // The helpers above under the names other callers use.

  public static InputStream openBlob(Repository repository, CommitId blobId, String gitExecutable) {
    return openBlobStream(repository, blobId, gitExecutable);
  }

  public static byte[] readBlob(Repository repository, CommitId blobId) {
    return readBlobBytes(repository, blobId);
  }

  public static RevCommit parseCommit(RevWalk rw, AnyObjectId objectId) throws IOException {
    return parseCommitSafe(rw, objectId);
  }

  public static boolean isBinary(InputStream inputStream, boolean closeStream) {
    return isBinaryStream(inputStream, closeStream);
  }

  public static List getHistory(GitContext context, RevCommit startCommit) {
    return listCommits(context, startCommit);
  }

  public static Iterator iterateHistory(RevWalk revWalk, RevCommit startCommit) {
    return newCommitIterator(revWalk, startCommit);
  }

  public static CommitBuilder toBuilder(RevCommit commit) {
    return toCommitBuilder(commit);
  }

  /**
   * Delegates to restoreCachedFile, which copies the ref's file into the svngit directory.
   */
  public static boolean backupReflog(GitContext context, RefSpec2 landmarkRef, String name) {
    return restoreCachedFile(context, landmarkRef, name);
  }

  /**
   * Delegates to moveCachedFile, which either copies the saved file back or deletes the ref's
   * file, depending on success.
   */
  public static void restoreReflog(GitContext context, RefSpec2 landmarkRef, String name, boolean success) {
    moveCachedFile(context, landmarkRef, name, success);
  }

  /**
   * Writes the empty tree into the repository and returns its id.
   */
  @SneakyThrows
  public static CommitId writeEmptyTree(GitContext context) {
    // An empty TreeFormatter encodes a tree with no entries. flush makes the inserted tree
    // readable, and the inserter is closed quietly in finally.
    final ObjectInserter inserter = context.getGitRepository().newObjectInserter();
    try {
      final org.eclipse.jgit.lib.ObjectId treeId = inserter.insert(new org.eclipse.jgit.lib.TreeFormatter());
      inserter.flush();
      return CommitId.of(treeId);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      Resources.closeQuietly(inserter);
    }
  }
}
