/*
 * Copies the git objects introduced by a set of pushed ref ranges from one repository into
 * another, copying only those the target lacks. copyMissingObjects resolves the range ends with a
 * JGit RevWalk, rewrites unresolved bases to the zero id, and lists new commits with rev-list. It
 * then gathers their trees and blobs with diff-tree and cat-file, asks the target with cat-file
 * --batch-check which objects are absent, and inserts each absent one through a JGit
 * ObjectInserter. transferViaFastExport is a separate route that pipes fast-export output through
 * a spool file into fast-import, and verifyObjectsPresent checks that every pushed tip exists in a
 * repository. Large objects and the export stream are spooled to files in workDir that are deleted
 * when their stream is closed.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.cli.GitRepository;
import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.util.TranslatorException;

public class ObjectCopier {
  private static final boolean traceEnabled = false;

  private static final boolean verbose = false;

  public static void copyMissingObjects(@NotNull GitExecutor gitClient,
      @NotNull GitRepository repo,
      @NotNull GitExecutor hookEnvironmentGit,
      @NotNull GitRepository hookEnvironmentRepo,
      @NotNull Collection<CommitRecord> pushedRanges,
      @Nullable File workDir) {
    // workDir is declared nullable, but this path needs it because copyObjects spools large
    // objects into it.
    Log.assertNotNull(workDir);

    Log2.getInstance().info("Getting new commits list...");

    ArrayList<CommitId> reachableCommits = new ArrayList<CommitId>();
    ArrayList<CommitId> reachableTaggedCommits = new ArrayList<CommitId>();
    // Only the commit and tagged-commit lists are read afterward; the tree, tree-element and blob
    // results go into fresh lists that nothing keeps.
    collectReachableObjects(repo,
        pushedRanges,
        reachableCommits,
        reachableTaggedCommits,
        new ArrayList<CommitId>(),
        new ArrayList<CommitId>(),
        new ArrayList<CommitId>()
    );

    // A range survives only if its new id resolved to a commit, directly or through tags. A ref
    // deletion, whose new id is zero, is therefore dropped, as is a tag that ends at a tree or
    // blob.
    final Collection<CommitRecord> finalRanges = filterResolvableRanges(pushedRanges,
        reachableCommits,
        reachableTaggedCommits);

    // When every range was dropped, no git command runs and nothing is copied.
    if (finalRanges.isEmpty()) {
      return; // Nothing to do
    }

    final List<CommitId> newCommitIds = listNewCommits(gitClient,
        finalRanges);

    Log2.getInstance().info("...done (" + newCommitIds.size() + " commits)");

    final List<CommitId> nonRootTreeIds = new ArrayList<CommitId>();
    final List<CommitId> blobIds = new ArrayList<CommitId>();

    Log2.getInstance().info("Getting new non-root trees and blobs...");
    collectTreesAndBlobs(newCommitIds,
        gitClient,
        nonRootTreeIds,
        blobIds);
    Log2.getInstance().info("...done (" + nonRootTreeIds.size() + " trees, "
        + blobIds.size() + " blobs)");

    Log2.getInstance().info("Getting new root trees...");
    final List<CommitId> rootTreeIds = listRootTrees(newCommitIds,
        gitClient);

    // Root trees join the same list, so the missing-object check and the copy treat all trees
    // alike.
    nonRootTreeIds.addAll(rootTreeIds);

    Log2.getInstance().info("...done (" + rootTreeIds.size() + ")");

    // Now filter the list of all objects,
    // to include only the new ones

    final Set<CommitId> allObjects = new HashSet<CommitId>();
    // The set removes duplicates, so a blob shared by several commits is checked and copied once.
    // Tag objects are added here because rev-list reports only commits.
    allObjects.addAll(newCommitIds);
    allObjects.addAll(nonRootTreeIds);
    allObjects.addAll(blobIds);
    allObjects.addAll(reachableTaggedCommits);

    Log2.getInstance().info("Checking which objects are absent in the target repository...");

    // The check runs in the target repository, so anything already present there is never copied
    // again.
    final Collection<CommitId> missingObjectIds = findMissingObjects(hookEnvironmentGit,
        allObjects);

    Log2.getInstance().info("...done (" + missingObjectIds.size() + ")");

    Log2.getInstance().info("Copying objects...");
    copyObjects(repo,
        hookEnvironmentRepo,
        missingObjectIds,
        workDir);

    Log2.getInstance().info("...done");
  }

  /**
   * Keeps each range whose tip is a known commit or tag. When the base is unknown or zero, the
   * range is rebuilt with a zero base so rev-list lists the tip's whole history. For example, a
   * range (X→C) with unresolved X becomes (zero→C), while (A→C) with a resolved A stays as is.
   */
  @NotNull
  private static Collection<CommitRecord> filterResolvableRanges(@NotNull Collection<CommitRecord> pushedRanges,
      final @NotNull Collection<CommitId> reachableCommits,
      final @NotNull Collection<CommitId> reachableTaggedCommits) {
    final Collection<CommitRecord> finalRanges = new ArrayList<CommitRecord>();

    for (CommitRecord refRange : pushedRanges) {
      final CommitId rangeTip = refRange.getNewId();
      final CommitId rangeBase = refRange.getOldId();

      if (!isKnownCommit(rangeTip,
          reachableCommits,
          reachableTaggedCommits)) {
        continue;
      }

      if (!isKnownCommit(rangeBase,
          reachableCommits,
          reachableTaggedCommits)) {
        final CommitRecord newRefRange = new CommitRecord(refRange.getRef(),
            CommitId.zero(),
            rangeTip);
        finalRanges.add(newRefRange);
      } else {
        finalRanges.add(refRange);
      }
    }
    return finalRanges;
  }

  private static boolean isKnownCommit(@NotNull CommitId rangeTip,
      @NotNull Collection<CommitId> reachableCommits,
      @NotNull Collection<CommitId> reachableTaggedCommits) {
    // Both lists are ArrayLists, so each check is a linear scan.
    return reachableCommits.contains(rangeTip) || reachableTaggedCommits.contains(rangeTip);
  }

  /**
   * Builds one rev-list --stdin line per range: "old..new" when old is non-zero, else "new" alone.
   * Ranges (A→B) and (zero→C) give "A..B\nC\n". Git merges all lines into one revision set, so a
   * base excluded on one line also hides its history from every other tip. The output holds one
   * commit id per line.
   */
  @NotNull
  @SneakyThrows
  private static List<CommitId> listNewCommits(
      @NotNull GitExecutor gitClient,
      @NotNull Collection<CommitRecord> finalRanges) {
    final List<CommitId> newCommitIds;
    final StringBuilder rangesForInput = new StringBuilder();

    for (CommitRecord refRange : finalRanges) {
      final CommitId newID = refRange.getNewId();
      final CommitId oldID = refRange.getOldId();

      // A zero base means the ref is new, so nothing is excluded and all ancestors of the tip
      // count.
      if (!oldID.equals(CommitId.zero())) {
        rangesForInput.append(oldID);
        rangesForInput.append("..");
      }
      rangesForInput.append(newID);
      rangesForInput.append('\n');
    }

    try {
      // The checked UnsupportedEncodingException can only come from naming the charset here and
      // when decoding the output.
      final ByteArrayInputStream ranges = new ByteArrayInputStream(rangesForInput.toString().getBytes("UTF-8"));

      final List<String> cmdLine = Arrays.asList("rev-list", "--stdin");

      final byte[] output = gitClient.run(cmdLine,
          null,
          ranges);

      final String strOutput = new String(output, "UTF-8");
      final String[] lines = strOutput.split("\n");
      newCommitIds = new ArrayList<CommitId>(lines.length);

      for (String line : lines) {
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        newCommitIds.add(new CommitId(line));
      }

    } catch (UnsupportedEncodingException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitCommandException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }
    return newCommitIds;
  }

  /**
   * For each non-zero end of each range, parses the object and follows tag chains until a non-tag
   * object appears. The tag ids met on the way are filed by the type at the end of the chain. For
   * example, tag T1 → tag T2 → commit C adds C to reachableCommits and T1 and T2 to
   * reachableTaggedCommits. Chains ending at a tree or at a blob add their tags to
   * reachableTaggedTrees. A missing object makes parseAny throw, which is wrapped and aborts the
   * whole copy.
   */
  @SneakyThrows
  private static void collectReachableObjects(@NotNull GitRepository hookEnvironmentRepo,
      @NotNull Collection<CommitRecord> pushedRanges,
      @NotNull Collection<CommitId> reachableCommits,
      @NotNull Collection<CommitId> reachableTaggedCommits,
      @NotNull Collection<CommitId> reachableTaggedTrees,
      @NotNull Collection<CommitId> reachableTaggedTreeElements,
      @NotNull Collection<CommitId> reachableTaggedBlobs) {
    final ArrayList<CommitId> tagIds = new ArrayList<CommitId>();

    // Collect commits and tagged commits, as defined by the pushed ranges

    final RevWalk walk = new RevWalk(hookEnvironmentRepo);
    try {
      for (CommitRecord pushedRange : pushedRanges) {
        for (CommitId rangeTip : new CommitId[]{pushedRange.getOldId(), pushedRange.getNewId()}) {

          // A range is specified as [ <base_commit>..<commit_to_push> ];
          // either end may be the null id, which is skipped
          if (CommitId.zero().equals(rangeTip)) {
            continue;
          }

          ObjectId objectId = rangeTip.toObjectId();

          // Cleared for each range end so that tags from one chain are not credited to the next
          // object.
          tagIds.clear();

          boolean processingTag;
          do {
            final RevObject revObject = walk.parseAny(objectId);
            final int type = revObject.getType();
            switch (type) {
              case Constants.OBJ_COMMIT: {
                // copy() stores a plain ObjectId rather than the RevObject held by the walk.
                reachableCommits.add(CommitId.of(objectId.copy()));
                reachableTaggedCommits.addAll(tagIds);
                break;
              }
              case Constants.OBJ_TREE: {
                reachableTaggedTreeElements.add(CommitId.of(objectId.copy()));
                reachableTaggedTrees.addAll(tagIds);
                break;
              }
              case Constants.OBJ_BLOB: {
                reachableTaggedBlobs.add(CommitId.of(objectId.copy()));
                reachableTaggedTrees.addAll(tagIds);
                break;
              }
              case Constants.OBJ_TAG: {
                tagIds.add(CommitId.of(objectId.copy()));
                break;
              }
              default: {

              }
            }

            // The loop repeats only while the current object is a tag, moving to the object the
            // tag points at.
            processingTag = (type == Constants.OBJ_TAG);
            if (processingTag) {
              final RevTag revTag = (RevTag) revObject;
              objectId = revTag.getObject();
            }
          } while (processingTag);
        }

      }

    } catch (MissingObjectException e) {
      throw TranslatorException.wrapCause(e);
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    } finally {
      // The walk is closed whether parsing succeeded or threw.
      Resources.closeQuietly(walk);
    }
  }

  /**
   * Feeds the new commit ids to diff-tree, which prints one raw line per changed entry, including
   * trees because of -t and root commits because of --root. Each line is parsed for the entry's
   * new mode and new id. Trees are sorted into nonRootTreeIds and everything else with an object
   * into blobIds. Root trees never appear as diff entries, which is why listRootTrees exists.
   */
  @SneakyThrows
  private static void collectTreesAndBlobs(@NotNull List<CommitId> newCommitIds,
      final @NotNull GitExecutor gitClient,
      @NotNull List<CommitId> nonRootTreeIds,
      @NotNull List<CommitId> blobIds) {
    String commitIdsAsInput = joinObjectIds(newCommitIds);

    try {
      final ByteArrayInputStream newCommitIdsIS = new ByteArrayInputStream(commitIdsAsInput.getBytes("UTF-8"));

      final String[] cmdLine = new String[]{
          "diff-tree",
          "--stdin",

          "-c",

          // Show tree entries themselves
          "-t",

          // Diff a commit without parents against an empty tree
          "--root",

          // Do not print the id of the commit itself
          "--no-commit-id",
      };

      final byte[] diff_treeOutput = gitClient.run(Arrays
          .asList(cmdLine),
          null,
          newCommitIdsIS
      );

      final String strDiff_TreeOutput = new String(diff_treeOutput, "UTF-8");
      final String[] treeDiffLines = strDiff_TreeOutput.split("\n");

      for (String diffLine : treeDiffLines) {
        diffLine = diffLine.trim();
        if (diffLine.length() == 0) {
          continue;
        }

        // A line starts with one ':' per parent; the new mode follows the parent modes,
        // and the new object id follows the parent object ids

        final String[] diffElems = diffLine.split(" ");
        int parentCount = 0;
        // The number of leading colons equals the number of parents. A merge's combined line
        // starts with "::", and an ordinary commit's line starts with ":".
        while (diffLine.charAt(parentCount) == ':') {
          parentCount++;
        }
        // In ":100644 100644 a b M\tpath" the split gives [":100644", "100644", "a", "b",
        // "M\tpath"], so index parentCount=1 holds the new mode 100644.
        final FileMode newMode = parseFileMode(diffElems[parentCount]);

        // A deleted entry has mode 000000, whose object type is OBJ_BAD. A gitlink names a commit
        // in another repository, so there is nothing to copy from here.
        if (newMode.getObjectType() == Constants.OBJ_BAD
            || newMode == FileMode.GITLINK) {
          // Skip entries without an object and submodules
          continue;
        }

        // After the new mode come one id per parent and then the new id, giving index
        // 2*parentCount+1. That is 3 ("b") for one parent, or 5 for a two-parent line "::m1 m2 m3
        // p1 p2 new MM\tpath".
        final CommitId objectId = new CommitId(diffElems[2 * parentCount + 1]);
        if (newMode == FileMode.TREE) {
          nonRootTreeIds.add(objectId);
        } else {
          blobIds.add(objectId);
        }
      }

    } catch (UnsupportedEncodingException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitCommandException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }

  }

  /**
   * Streams cat-file --batch over the new commits and, for each one, reads the header line "<hash>
   * <type> <size>" and then content lines until "tree <id>". It records that id and drains the
   * rest of the object before the next header. Results come back in the order of newCommitIds,
   * with exactly one per commit.
   */
  @NotNull
  @SneakyThrows
  private static List<CommitId> listRootTrees(@NotNull List<CommitId> newCommitIds,
      @NotNull GitExecutor gitClient) {
    final List<CommitId> rootTreeIds = new ArrayList<CommitId>();
    String commitIdsAsInput = joinObjectIds(newCommitIds);

    Log2.getInstance().info("Running 'cat-file --batch'");
    Log2.getInstance().info("Feeding " + commitIdsAsInput + " as input");

    // Root trees can be found by parsing the commit contents.
    // They appear in the commit in lines "tree <hash>".

    BufferedInputStream reader = null;
    try {
      try {
        // The input is only hex ids and newlines, so the platform default charset gives the same
        // bytes.
        final ByteArrayInputStream objectIdsIS = new ByteArrayInputStream(commitIdsAsInput.getBytes());

        final InputStream objectIdsIn = gitClient
            .stream(Arrays.asList("cat-file", "--batch"),
                null,
                objectIdsIS
            );

        // Each object information line looks like:
        // <hash> SP <type> SP <size> LF

        reader = new BufferedInputStream(objectIdsIn);

        // cat-file answers each input line with exactly one header, so reading newCommitIds.size()
        // headers keeps the stream in step.
        for (int i = 0; i < newCommitIds.size(); i++) {
        final String objectInfoLine = readLine(reader);
        final String[] objectInfo = objectInfoLine.split(" ");
        final String objectType = objectInfo[1];

        // A non-commit or missing header, for example "<hash> missing", aborts the listing.
        if (!"commit".equals(objectType)) {
          throw new GitKitException2("The object was expected to be a commit but is " + objectType + " instead");
        }

        final long objectSize = Long.parseLong(objectInfo[2]);

        Log2.getInstance().info("objectSize = " + objectSize);

        long objectSizeRemaining = objectSize;

        // Now read the commit object line by line, noting its size as it's consumed,
        // until a root tree id is found

        while (true) {
          final String line = readLine(reader);

          Log2.getInstance().info("Line = '" + line + "'");
          Log2.getInstance().info("Line length = " + line.length());

          // readLine also consumes the LF, which is not subtracted. A commit's tree line comes
          // first, so one line is read. With size 200 and the 45-character "tree <40 hex>" line,
          // 155 remain: 154 content bytes plus the LF that cat-file prints after each object.
          objectSizeRemaining = objectSizeRemaining - line.length();

          Log2.getInstance().info("objectSizeRemaining = " + objectSizeRemaining);

          if (line.startsWith("tree ")) {
            final String[] treeLine = line.split(" ");
            final CommitId treeId = new CommitId(treeLine[1]);
            rootTreeIds.add(treeId);
            break;
          }
        }

        // Drain the rest of the commit object

        final long bytesDrained = drainStream(reader, objectSizeRemaining);
        // Reading fewer bytes than expected means the stream ended mid-object, and the next header
        // could not be found.
        if (bytesDrained < objectSizeRemaining) {
          throw new GitKitException2("Premature end of input: " + bytesDrained + " < " + objectSizeRemaining);
        }
        }

      } catch (IOException e) {
        throw TranslatorException.wrapCause(e);
      } catch (GitCommandException e) {
        throw TranslatorException.wrapCause(e);
      } catch (GitKitException2 e) {
        throw TranslatorException.wrapCause(e);
      }

    } finally {
      FileUtil.closeQuietly(reader);
    }
    return rootTreeIds;
  }

  /**
   * Reads and discards up to bytesCount bytes in chunks of at most 64 KiB, returning how many were
   * read. That number is smaller than bytesCount only if the stream ended first, and a count of 0
   * returns 0 without reading.
   */
  @SneakyThrows
  private static long drainStream(InputStream objectIdsIn,
      long bytesCount) {
    Log.assertTrue(bytesCount >= 0);

    final byte[] buffer = new byte[65536];
    long totalCount = 0;
    long remaining = bytesCount;

    while (remaining != 0) {
      final long chunk = objectIdsIn.read(buffer,
          0,
          (int) Math.min(remaining,
              buffer.length));

      if (chunk < 0) { // EOF
        break;
      }

      totalCount = totalCount + chunk;
      remaining = remaining - chunk;

      if (totalCount >= bytesCount) {
        break;
      }
    }
    return totalCount;
  }

  /**
   * Determines the list of objects from the set that are
   * missing in the repository.
   *
   * @param gitClient    runner for commands in the repository to check
   * @param objectsToGet the set of objects to get info about
   * @return the subset of the input set that
   * is missing in the repository
   */
  @NotNull
  @SneakyThrows
  private static Collection<CommitId> findMissingObjects(@NotNull GitExecutor gitClient,
      @NotNull Collection<CommitId> objectsToGet) {

    // Use the 'git cat-file --batch-check' command, feed ids in,
    // and get a list of "<hash> SP 'missing'" lines back
    // The input for the command is just the list of object ids,
    // one per line.

    final List<CommitId> missingObjects = new ArrayList<CommitId>();

    // An empty collection yields empty input, so cat-file prints nothing and the result is empty.
    String objectIdsAsInput = joinObjectIds(objectsToGet);

    Log2.getInstance().info("Feeding " + objectIdsAsInput + " as input");

    try {
      final byte[] catFileOutput = gitClient.run(Arrays
          .asList("cat-file", "--batch-check"),
          null,
          new ByteArrayInputStream(objectIdsAsInput.getBytes("UTF-8"))
      );

      final String strCatFileOutput = new String(catFileOutput, "UTF-8");
      final String[] catFileLines = strCatFileOutput.split("\n");

      Log2.getInstance().info("output lines count = " + catFileLines.length);

      for (String catFileLine : catFileLines) {
        catFileLine = catFileLine.trim();
        if (catFileLine.length() == 0) {
          continue;
        }

        Log2.getInstance().info("output line " + catFileLine);

        final String[] lineElems = catFileLine.split(" ");

        // --batch-check prints "<id> missing" for an absent object and "<id> <type> <size>"
        // otherwise, so the second field separates the two cases.
        if ("missing".equals(lineElems[1])) {
          // First elem in this line is the hash
          final CommitId absentObjectId = new CommitId(lineElems[0]);
          missingObjects.add(absentObjectId);
        }
      }

    } catch (UnsupportedEncodingException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitCommandException e) {
      throw TranslatorException.wrapCause(e);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }

    return missingObjects;
  }

  /**
   * Opens each requested id in the source object database and inserts the same type and content
   * into the destination. Small objects go through as a byte array, and large ones as a stream
   * spooled to workDir. The inserter recomputes the id from the content, and the assertions check
   * that it matches the requested id. flush() runs once after all objects, and the inserter is
   * closed in every case.
   */
  @SneakyThrows
  private static void copyObjects(@NotNull Repository repoToCopyFrom,
      @NotNull Repository repoToCopyTo,
      @NotNull Collection<CommitId> objectIdsToCopy,
      @Nullable File workDir) {

    final ObjectDatabase sourceObjectDatabase = repoToCopyFrom.getObjectDatabase();
    final ObjectDatabase destinationObjectDatabase = repoToCopyTo.getObjectDatabase();
    ObjectInserter destinationInserter = null;

    try {

      destinationInserter = destinationObjectDatabase.newInserter();
      for (CommitId objectId : objectIdsToCopy) {

        Log2.getInstance().info("Processing object " + objectId);

        final ObjectLoader sourceObjectLoader = sourceObjectDatabase.open(objectId.toObjectId());
        // isLarge() marks objects that JGit will not load whole into memory, so they are streamed
        // instead.
        if (sourceObjectLoader.isLarge()) {
          Log2.getInstance().info("The object is large");

          ObjectStream objectStream = sourceObjectLoader.openStream();
          try {

            // Java assert statements only run when assertions are enabled.
            assert workDir != null;
            objectStream = wrapWithSpool(objectStream,
                workDir);

            final ObjectId newObjectId = destinationInserter.insert(sourceObjectLoader.getType(),
                sourceObjectLoader.getSize(),
                objectStream
            );

            Log.assertEquals(objectId.toObjectId(), newObjectId);

          } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
          } finally {
            // This closes the spool stream returned by wrapWithSpool, which also deletes its
            // temporary file.
            objectStream.close();
          }
        } else {
          final ObjectId newObjectId = destinationInserter.insert(sourceObjectLoader.getType(),
              sourceObjectLoader.getBytes());

          Log.assertEquals(objectId.toObjectId(), newObjectId);
        }

        Log2.getInstance().info("Done");
      }
      destinationInserter.flush();

    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    } finally {
      if (destinationInserter != null) {
        destinationInserter.close();
      }
    }
  }

  /**
   * Writes one id per line, each followed by a newline, which is the input form that rev-list,
   * diff-tree and cat-file read with --stdin or --batch.
   */
  @NotNull
  private static String joinObjectIds(@NotNull Collection<CommitId> objectIds) {
    final StringBuilder inputBuilder = new StringBuilder();

    for (CommitId objectId : objectIds) {
      inputBuilder.append(objectId);
      inputBuilder.append('\n');
    }

    return inputBuilder.toString();
  }

  @NotNull
  private static FileMode parseFileMode(@NotNull String str) {
    // Tree modes are octal: "100644" is a regular file, "040000" a tree and "160000" a gitlink.
    final int bits = Integer.parseInt(str, 8);
    return FileMode.fromBits(bits);
  }

  @NotNull
  private static String readLine(@NotNull InputStream is) throws IOException, TranslatorException {
    final StringBuilder builder = new StringBuilder();

    while (true) {
      final int chr = is.read();
      if (chr < 0) {
        throw TranslatorException.of("Premature end of input while parsing command output");
      }

      final char ch = (char) chr;
      if (ch == '\n') {
        break;
      }
      builder.append(ch);
    }
    return builder.toString();
  }

  /**
   * Returns true only when every range has a zero old id, which includes an empty collection.
   */
  private static boolean startsFromEmptyBase(@NotNull Collection<CommitRecord> pushRanges) {
    for (CommitRecord refRange : pushRanges) {
      if (!refRange.getOldId().equals(CommitId.zero())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the git fast-export/git fast-import commands to copy all objects of
   * the pushed ranges from one repository into another.
   *
   * @param gitClient          runs fast-export in the repository the objects come from
   * @param hookEnvironmentGit runs fast-import in the repository the objects go to
   * @param pushRanges         the ranges to get contents for
   * @param workDir            directory for the temporary spool file
   */
  @SneakyThrows
  public static void transferViaFastExport(@NotNull GitExecutor gitClient,
      @NotNull GitRepository hookEnvironmentRepo,
      @NotNull GitExecutor hookEnvironmentGit,
      @NotNull GitRepository hookEnvironmentD,
      @NotNull Collection<CommitRecord> pushRanges,
      @Nullable File workDir) {
    try {
      Log2.getInstance().info("Collecting object from quarantine using fast-export/fast-import commands.");

      final List<String> requiredRefs = new ArrayList<String>();
      requiredRefs.add("fast-export");
      // With this flag, commits whose parents fall outside the range name those parents by id
      // instead of being exported as root commits.
      requiredRefs.add("--reference-excluded-parents");

      for (CommitRecord refRange : pushRanges) {
        final CommitId base = refRange.getOldId();
        final CommitId tip = refRange.getNewId();

        // Deleted refs have nothing to export.
        if (CommitId.zero().equals(tip)) {
          continue;
        }

        // A new ref exports the tip's full history; otherwise only commits after the base are
        // exported.
        if (CommitId.zero().equals(base)) {
          requiredRefs.add(tip.toString());
        } else {
          requiredRefs.add(base.toString() + ".." + tip.toString());
        }
      }

      InputStream fastExportStream = gitClient
          .stream(requiredRefs,
              Collections.emptyMap(),
              null
          );

      try {

        assert workDir != null;
        // The whole export is written to a file before fast-import starts. Closing the returned
        // stream deletes that file.
        fastExportStream = spoolToTempFile(fastExportStream,
            workDir);

        List<String> fastImportArgs = new ArrayList<String>();
        fastImportArgs.add("fast-import");

        // fast-import runs in the target repository and reads the spooled export as its standard
        // input.
        hookEnvironmentGit.run(fastImportArgs,
            Collections.<String, String>emptyMap(),
            fastExportStream
        );

      } finally {
        FileUtil.closeQuietly(fastExportStream);
      }

    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  /**
   * Type and size are read before spooling, because spooling consumes and closes the original
   * stream. The returned Filter exposes them again over the spool file.
   */
  @NotNull
  private static ObjectStream wrapWithSpool(@NotNull ObjectStream objectStream,
      @NotNull File workDir) {
    final long objectSize = objectStream.getSize();
    final int objectType = objectStream.getType();

    final InputStream spoolStream = spoolToTempFile((InputStream) objectStream,
        workDir);

    return new ObjectStream.Filter(objectType,
        objectSize,
        spoolStream);
  }

  /**
   * Copies all of the input into a uniquely named file in workDir and closes the input on success.
   * The returned stream is opened with DELETE_ON_CLOSE, so the caller must close it to remove the
   * file.
   */
  @NotNull
  private static InputStream spoolToTempFile(@NotNull InputStream objectStream,
      @NotNull File workDir) {
    OutputStream spoolOutput = null;

    final File spoolFile;

    try {
      spoolFile = SVNFileUtil.createUniqueFile(workDir,
          "collect-from-quarantine",
          "pipe",
          false
      );

      spoolOutput = FileUtil.openForWriting(spoolFile, false);
      FileUtil.copy(objectStream, spoolOutput);

      FileUtil.closeQuietly(objectStream);

    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    } finally {
      FileUtil.closeQuietly(spoolOutput);
    }

    try {
      return Files.newInputStream(Paths.get(spoolFile.getAbsolutePath()), StandardOpenOption.DELETE_ON_CLOSE);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Gathers the distinct non-zero tips and returns at once if there are none, without opening
   * anything. It then opens the repository, which must exist, and throws MissingObjectException
   * for the first tip it lacks. The repository is closed by try-with-resources.
   */
  @SneakyThrows
  public static void verifyObjectsPresent(@NotNull GitRepositoryAccess gitRepositoryAccess,
      @NotNull RepositoryKey repositoryKey,
      @NotNull List<CommitRecord> pushedRanges) {
    final Set<CommitId> tips = new HashSet<CommitId>();
    for (CommitRecord range : pushedRanges) {
      final CommitId tip = range.getNewId();
      if (CommitId.zero().equals(tip)) {
        continue;
      }

      tips.add(tip);
    }

    if (tips.isEmpty()) {
      return;
    }

    try (final Repository repo = gitRepositoryAccess.openRepository(repositoryKey,
        true
    )) {

      for (CommitId tip : tips) {
        if (!repo.hasObject(tip.toObjectId())) {
          throw new MissingObjectException(tip.toObjectId(),
              JGitText.get().unknownObjectType2);
        }
      }
    }
  }
}
