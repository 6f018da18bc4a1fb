/*
 * Keeps a Git notes tree under MAPPING_REF that maps each translated Git commit to the SVN
 * revision and branch path it stands for, stored as note text of the form "r<revision> <path>".
 * Writes go through recordMapping: writeNotes adds a note to the tree at the current tip,
 * updateMappingRef commits that tree with the old tip as parent and a "Translated-from" message,
 * and then the listener is told. Reads (findRef, getMappings) load the note tree at the tip and
 * turn each note back into Metadata with parseMetadata. resetToRevision and sortAndRewrite walk
 * the history of the mapping ref, comparing each commit with the next to find the one note it
 * added. Most operations need exactly one visible remote, and the SVN repository root path is
 * fetched once and cached.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.SyncDirection;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.EditSession;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.model.MappingRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class NoteMetadataStorage extends EditSession {

  /**
   * Ref whose commits carry the notes tree; each recorded mapping adds one commit on top of its
   * tip.
   */
  public static final Ref2 MAPPING_REF = Ref2.fromName("refs/svn/map");

  private static final String AUTHOR_NAME = "translator";
  private static final String AUTHOR_EMAIL = "translator@support.example";

  private static final String TRANSLATED_FROM_PREFIX = "Translated-from: ";

  /**
   * Builds the mapping commit message that parseDirection reads back; any direction other than
   * GIT_TO_SVN, null included, is written as SVN.
   */
  public static String formatTranslatedFrom(SyncDirection direction) {
    return TRANSLATED_FROM_PREFIX + (direction == SyncDirection.GIT_TO_SVN ? "GIT" : "SVN");
  }

  /**
   * Scans the message line by line for the first "Translated-from:" line whose value is git or svn
   * in any case, so "Translated-from: Git" gives GIT_TO_SVN. A null or blank message, or one with
   * no such line, gives null; a line with any other value is skipped and the scan goes on.
   */
  public static SyncDirection parseDirection(String message) {
    if (message == null) {
      return null;
    }

    message = message.trim();
    if ("".equals(message)) {
      return null;
    }

    final BufferedReader reader = new BufferedReader(new StringReader(message));

    while (true) {
      String line;

      try {
        line = reader.readLine();
      } catch (IOException ignore) {
        // A failed read is treated as end of input, which ends the loop and gives null.
        line = null;
      }

      if (line == null) {
        break;
      }

      line = line.trim();
      if (line.length() == 0) {
        continue;
      }

      if (!line.startsWith(TRANSLATED_FROM_PREFIX)) {
        continue;
      }

      final String value = line.substring(TRANSLATED_FROM_PREFIX.length()).trim();
      if ("git".equalsIgnoreCase(value)) {
        return SyncDirection.GIT_TO_SVN;
      }

      if ("svn".equalsIgnoreCase(value)) {
        return SyncDirection.SVN_TO_GIT;
      }
    }

    return null;
  }

  private final Ref2 mappingRef;
  private final EditorSink listener;

  /**
   * Repository root path without its leading slash, filled on first use by getRepositoryPath and
   * then kept for the life of this object.
   */
  private String repositoryPath;

  public NoteMetadataStorage(GitSvnRepository aiRepository, EditorSink listener) {
    this(aiRepository, listener, MAPPING_REF);
  }

  private NoteMetadataStorage(GitSvnRepository aiRepository, EditorSink listener, Ref2 mappingRef) {
    super(aiRepository);
    this.mappingRef = mappingRef;
    this.listener = listener;
  }

  private GitSvnRepository getRepository() {
    return getContext();
  }

  private Ref2 getMappingRef() {
    return mappingRef;
  }

  private EditorSink getListener() {
    // A null listener is replaced by EditorSink.NOOP, so notification needs no null check.
    return listener == null ? EditorSink.NOOP : listener;
  }

  /**
   * Throws GitKitException2 unless exactly one visible remote is configured; note text and paths
   * are resolved against that remote.
   */
  private RemoteInfo getSingleRemote() {
    Collection<RemoteInfo> remotes = getRepository().getRemoteConfig().getVisibleRemotes();
    if (remotes.size() != 1) {
      throw new GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
    }
    return getFirst(remotes);
  }

  /**
   * Log.checkState guards the empty case, which the size check in getSingleRemote already
   * excludes.
   */
  private RemoteInfo getFirst(Collection<RemoteInfo> remotes) {
    final Iterator<RemoteInfo> iterator = remotes.iterator();
    Log.checkState(iterator.hasNext());
    return iterator.next();
  }

  /**
   * Reports one recorded mapping to the listener, tagged with the Git directory of the repository
   * layout.
   */
  private void notifyTranslated(SyncDirection direction, MappingRecord commit, long revision, CommitId tree) {
    getListener().onEntry(new RepositoryEvent(getRepository().getLayout().getGitDir(), direction, commit, revision, tree));
  }

  /**
   * Looks up the note for the given commit in the tree at the mapping tip; gives null when the ref
   * is absent, when there is no tree id, or when the commit has no note.
   */
  @Override
  public Metadata findRef(CommitId tree) {
    final CommitId mappingTree = getMappingTree();

    if (mappingTree == null) {
      return null;
    }
    return readMapping(tree, mappingTree);
  }

  private CommitId getMappingTree() {
    final CommitId tip = getRepository().findCommitIdOrNull(getMappingRef());
    if (tip == null) {
      return null;
    }
    // A null from ofNonZero is reported as no mapping tree, the same as a missing ref.
    CommitId mappingTree = CommitId.ofNonZero(getRepository().parseCommit(tip).getTree());
    if (mappingTree == null) {
      return null;
    }
    return mappingTree;
  }

  /**
   * SVN-to-Git path: the commit is inserted first so that its new id can key the note, then it is
   * recorded with direction SVN_TO_GIT.
   */
  @Override
  public CommitId createCommit(CommitBuilder commitBuilder, String message, Metadata metadata) {
    commitBuilder.setMessage(message);
    CommitId commitObjectId = getRepository().insertCommit(commitBuilder);
    recordMapping(commitObjectId, metadata, SyncDirection.SVN_TO_GIT);

    return commitObjectId;
  }

  /**
   * Git-to-SVN path: the commit already exists, so only its mapping is recorded, with direction
   * GIT_TO_SVN.
   */
  @Override
  public void setRef(CommitId tree, Metadata metadata) {
    recordMapping(tree, metadata, SyncDirection.GIT_TO_SVN);
  }

  /**
   * Adds or replaces the note for tree and moves the mapping ref to a new commit on top of the old
   * tip. metadata.getAuthor must give a branch binding of the single remote; both
   * buildMetadataString and the notification step cast and null-check it.
   */
  public void recordMapping(CommitId tree, Metadata metadata, SyncDirection direction) {
    final CommitId mappingTip = getRepository().findCommitIdOrNull(getMappingRef());
    RevCommit oldMapping = null;
    CommitId mappingTree = null;
    if (mappingTip == null) {
      mappingTree = null;
    } else {
      oldMapping = getRepository().parseCommit(mappingTip);
      mappingTree = CommitId.ofNonZero(oldMapping.getTree());
    }

    // The notes tree is written before the ref moves, so the tree exists when the new mapping
    // commit points to it.
    CommitId noteTree = writeNotes(getRepository(), tree, mappingTree, metadata);

    // The old tip becomes the parent, so each recorded mapping is one commit in the ref's history;
    // resetToRevision and sortAndRewrite find each commit's note by comparing it with its
    // neighbour.
    updateMappingRef(getRepository(), oldMapping, noteTree, direction);

    final long revision = metadata.getRevision();
    // The notified path is the branch's SVN path from the binding, not the path text stored in the
    // note.
    final BranchBinding binding = (BranchBinding) Log.requireNonNull(metadata.getAuthor(getSingleRemote()), "Unknown mapping");
    final MappingRecord commit = new MappingRecord(binding.getSvnPath(), revision, tree);

    notifyTranslated(direction, commit, revision, tree);
  }

  public MappingRecord createTranslatedCommit(String uuid, String path, long revision, CommitId tree) {
    return addMapping(uuid, path, revision, tree);
  }

  /**
   * Records tree as the commit of the given revision of the branch at path (relative to the
   * remote) in the revision map of that branch's ref, kept per repository uuid. A path that maps
   * to no branch of the single remote records nothing and gives null.
   */
  public MappingRecord addMapping(String uuid, String path, long revision, CommitId tree) {
    final BranchBinding binding = getSingleRemote().getBranchInfo().findBranchForPath(path);
    if (binding == null) {
      return null;
    }
    storeRevision(uuid, binding.getGitReference(), revision, tree);
    return new MappingRecord(path, revision, tree);
  }

  /**
   * Loads the note map from mappingTree, or starts an empty one when there is none, sets the note
   * for tree to the "r<revision> <path>" text and writes the whole map as a new tree; an existing
   * note for the same commit is replaced. Reader and inserter are closed on every exit.
   */
  private CommitId writeNotes(GitSvnRepository repository, CommitId tree, CommitId mappingTree, Metadata metadata) {
    final ObjectReader reader = repository.getRepository().newObjectReader();
    final ObjectInserter inserter;

    try {
      inserter = repository.getRepository().newObjectInserter();
    } catch (IllegalArgumentException e) {
      throw GitKitException2.wrap(e);
    }

    try {
      final NoteMap noteMap;
      if (mappingTree != null) {
        noteMap = NoteMap.readTree(reader, mappingTree.toObjectId());
      } else {
        noteMap = NoteMap.newEmptyMap();
      }

      noteMap.set(tree.toObjectId(), buildMetadataString(metadata), inserter);

      final ObjectId resultTree = noteMap.writeTree(inserter);
      return CommitId.of(resultTree);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      Resources.closeQuietly(reader);
      Resources.closeQuietly(inserter);
    }
  }

  /**
   * Reads the note attached to tree in the map at mappingTree; null when there is no such note or
   * its blob is not in the object database, otherwise the note text parsed by parseMetadata.
   */
  private Metadata readMapping(CommitId tree, CommitId mappingTree) {
    final ObjectReader reader = getRepository().getRepository().newObjectReader();
    final ObjectInserter inserter;

    try {
      inserter = getRepository().getRepository().newObjectInserter();
    } catch (IllegalArgumentException e) {
      throw GitKitException2.wrap(e);
    }

    try {
      if (mappingTree == null) {
        return null;
      }

      final NoteMap noteMap = NoteMap.readTree(reader, mappingTree.toObjectId());

      if (noteMap == null) {
        return null;
      }

      final ObjectId noteId = noteMap.get(tree.toObjectId());
      if (noteId == null || !reader.has(noteId)) {
        return null;
      }

      final byte[] content = reader.open(noteId).getBytes();
      final String commitMessage = new String(content, "UTF-8");

      return parseMetadata(commitMessage);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      Resources.closeQuietly(reader);
      Resources.closeQuietly(inserter);
    }
  }

  /**
   * Formats metadata as "r<revision> <path>", with the branch path made relative to the SVN
   * repository root. For a top path /repos/proj/trunk and root path repos, the leading slash goes,
   * then the five characters of "repos", then the next slash, giving "r42 proj/trunk" for revision
   * 42.
   */
  private String buildMetadataString(Metadata metadata) {
    final RemoteInfo remote = getSingleRemote();
    final BranchBinding mapping = (BranchBinding) Log.checkNotNull(metadata.getAuthor(remote));

    final RepositoryLocation topPath = remote.getUrl().appendPathWithFlag(mapping.getSvnPath(), false);
    final String repositoryPath = getRepositoryPath();
    String topPathString = topPath.getPath();
    final String rootString = "/";
    if (topPathString.startsWith(rootString)) {
      topPathString = topPathString.substring(rootString.length());
    }
    // The top path is expected to begin with the repository root path; the prefix is cut by its
    // length without being compared.
    topPathString = topPathString.substring(repositoryPath.length());
    if (topPathString.startsWith(rootString)) {
      topPathString = topPathString.substring(rootString.length());
    }

    final long revision = metadata.getRevision();

    final String metadataString = "r" + revision + " " + topPathString;

    return metadataString;
  }

  /**
   * Opens an SVN session once, reads the repository root URL's path and drops its leading slash;
   * the session is closed in finally whether or not the read succeeds, and SVN errors are wrapped
   * in GitKitException2.
   */
  private String getRepositoryPath() {
    if (repositoryPath == null) {
      final RemoteInfo remote = getSingleRemote();
      final SVNRepository remoteRepository = getRepository().getFetchState(remote).openRepository();
      try {
        repositoryPath = remoteRepository.getRepositoryRoot(true).getPath();
        String rootString = "/";
        if (repositoryPath.startsWith(rootString)) {
          repositoryPath = repositoryPath.substring(rootString.length());
        }
      } catch (SVNException e) {
        throw GitKitException2.wrap(e);
      } finally {
        remoteRepository.closeSession();
      }
    }
    return repositoryPath;
  }

  /**
   * Parses "r<revision> <path>": the first character is skipped unchecked, the digits up to the
   * first space are the revision and the rest is the path, so "r42 proj/trunk" gives 42 and
   * proj/trunk. No space, a space at index 0, or a non-numeric or negative revision throws
   * PatternException. The path is joined to the remote's root URL and the result carries its uuid.
   */
  private Metadata parseMetadata(String metadata) {
    final int spaceIndex = metadata.indexOf(' ');
    if (spaceIndex == -1 || spaceIndex == 0) {
      throwBadMetadata(metadata);
    }

    final String path = metadata.substring(spaceIndex + 1);
    String revisionString = metadata.substring("r".length(), spaceIndex);

    long revision = -1;
    try {
      revision = Long.parseLong(revisionString);
    } catch (NumberFormatException e) {
      throwBadMetadata(metadata);
    }
    if (revision < 0) {
      throwBadMetadata(metadata);
    }

    final RemoteInfo remote = getSingleRemote();
    final FetchState remoteRepository = getRepository().getFetchState(remote);

    final RepositoryLocation repositoryPath = remoteRepository.getRootUrl();
    return new Metadata(
      repositoryPath.appendPath(path), revision, remoteRepository.resolveUuid(true));
  }

  private void throwBadMetadata(String metadata) {
    throw new PatternException("Bad metadata string " + metadata + "; the format should be \"r<revision> <path>\"");
  }

  /**
   * Commits tree as the new mapping tip and moves the ref to it through setRefKeepLog.
   */
  private void updateMappingRef(GitSvnRepository repository, RevCommit oldMapping, CommitId tree, SyncDirection direction) {
    final CommitId mappingCommitId = repository.insertCommit(createMappingCommit(oldMapping, tree, direction));
    RefUpdate2.setRefKeepLog(repository, mappingRef, mappingCommitId, true);
  }

  /**
   * Author and committer are the same fixed identity stamped with the current time; the message
   * records the direction so parseDirection can recover it, and the first mapping commit has no
   * parent.
   */
  private CommitBuilder createMappingCommit(RevCommit oldMapping, CommitId tree, SyncDirection direction) {
    final CommitBuilder commit = new CommitBuilder();

    final PersonIdent personIdent = createPersonIdent();
    commit.setAuthor(personIdent);
    commit.setCommitter(personIdent);
    commit.setTreeId(tree.toObjectId());

    final String message = formatTranslatedFrom(direction);
    commit.setMessage(message);

    commit.setEncoding("UTF-8");

    if (oldMapping != null) {
      commit.setParentId(oldMapping.copy());
    }

    return commit;
  }

  /**
   * Time and time zone come from JGit's SystemReader, so a replaced SystemReader controls the
   * stamp.
   */
  public static PersonIdent createPersonIdent() {
    long when = SystemReader.getInstance().getCurrentTime();
    int tz = SystemReader.getInstance().getTimezone(when);

    return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, when, tz);
  }

  /**
   * Moves the mapping ref to the first commit, in the order commitIterator walks from the tip,
   * whose added note is for a revision at or below the given one. Each commit is paired with the
   * one yielded after it, and the note present only in the first is the one it added. With added
   * revisions 9, 7, 4 and target 5 the walk passes 9 and 7 and stops at 4. If none qualifies,
   * setRef is called with no commit id; an absent ref is left alone.
   */
  public void resetToRevision(long revision) {
    final CommitId tip = getRepository().findCommitIdOrNull(getMappingRef());
    if (tip == null) {
      return;
    }

    RevCommit mapping = null;
    RevCommit oldMapping = null;
    NoteMap oldNoteMap = null;
    final ObjectReader reader = getRepository().getRepository().newObjectReader();
    final RevWalk walk = new RevWalk(getRepository().getRepository());

    try {
      final RevCommit root = walk.lookupCommit(tip.toObjectId());
      walk.parseCommit(root);

      final EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, root);

      while (iterator.hasNext()) {
        final RevCommit next = (RevCommit) iterator.next();
        final NoteMap noteMap = NoteMap.readTree(reader, next.getTree());
        if (oldMapping == null) {
          oldMapping = next;
          oldNoteMap = noteMap;
          continue;
        }

        // Revision of the note oldMapping added relative to next; -1 when none is found, which
        // isValidRevisionNumber rejects, so the walk moves on.
        final long candidate = findRevision(reader, oldMapping, oldNoteMap, next, noteMap);
        if (SVNRevision.isValidRevisionNumber(candidate) && candidate <= revision) {
          mapping = oldMapping;
          break;
        } else {
          oldMapping = next;
          oldNoteMap = noteMap;
        }
      }

      if (mapping == null) {
        // The last walked commit has no successor, so its first note is taken as the one it added.
        final long candidate = findRevision(reader, oldMapping, oldNoteMap, null, null);
        if (SVNRevision.isValidRevisionNumber(candidate) && candidate <= revision) {
          mapping = oldMapping;
        }
      }

      if (mapping != null) {
        RefUpdate2.setRefKeepLog(getRepository(), getMappingRef(), CommitId.of(mapping.toObjectId()), true);
      } else {
        RefUpdate2.setRef(getRepository(), getMappingRef());
      }
    } catch (IncorrectObjectTypeException e) {
      throw GitKitException2.wrap(e);
    } catch (MissingObjectException e) {
      throw GitKitException2.wrap(e);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      walk.dispose();
      Resources.closeQuietly(reader);
    }
  }

  /**
   * Gives the metadata of the first note in noteMap whose commit has no note in oldNoteMap, or
   * null when there is none.
   */
  private Metadata findMapping(ObjectReader reader, RevCommit mapping, NoteMap noteMap, RevCommit oldMapping, NoteMap oldNoteMap) {
    final Note newNote = findNewNote(reader, mapping, noteMap, oldMapping, oldNoteMap);

    return readNote(reader, newNote);
  }

  /**
   * Null when there is no note, no data id, or the blob is absent; any failure, including
   * PatternException from parseMetadata and checked I/O errors, is rethrown unchanged through
   * sneakyThrow.
   */
  private Metadata readNote(ObjectReader reader, final Note newNote) {
    try {
      if (newNote == null) {
        return null;
      }
      final ObjectId newNoteId = newNote.getData();
      if (newNoteId == null) {
        return null;
      }

      if (!reader.has(newNoteId)) {
        return null;
      }

      final byte[] content = reader.open(newNoteId).getBytes();
      final String commitMessage = new String(content, "UTF-8");
      return parseMetadata(commitMessage);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any exception, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Returns the first note, in noteMap iteration order, whose annotated object has no note in
   * oldNoteMap; with a null oldNoteMap that is simply the first note, and null when every note is
   * already present. A note whose text changed under the same commit counts as present.
   */
  @lombok.SneakyThrows(java.io.IOException.class) // JGit's NoteMap.contains declares IOException
  private Note findNewNote(ObjectReader reader, RevCommit mapping, NoteMap noteMap, RevCommit oldMapping, NoteMap oldNoteMap) {
    for (Iterator<Note> iterator = noteMap.iterator(); iterator.hasNext(); ) {
      Note note = iterator.next();
      if (oldNoteMap == null || !oldNoteMap.contains(note)) {
        return note;
      }
    }
    return null;
  }

  private long findRevision(ObjectReader reader, RevCommit mapping, NoteMap noteMap, RevCommit oldMapping, NoteMap oldNoteMap) {
    final Metadata metadata = findMapping(reader, mapping, noteMap, oldMapping, oldNoteMap);
    return metadata == null ? -1 : metadata.getRevision();
  }

  /**
   * Reads every note at the mapping tip into a map from the annotated commit to its parsed
   * Metadata. Only notes whose revision is at or above limit are kept; a limit of -1 skips every
   * note, and a missing ref also yields an empty map. Malformed note text throws PatternException.
   */
  public Map getMappings(long limit) {
    final Map mappings = new HashMap();

    final CommitId tree = getMappingTree();

    if (tree != null) {
      final ObjectReader reader = getRepository().getRepository().newObjectReader();

      final NoteMap noteMap;
      try {
        noteMap = NoteMap.readTree(reader, tree.toObjectId());

        for (Iterator iterator = noteMap.iterator(); iterator.hasNext(); ) {
          final Note note = (Note) iterator.next();
          final CommitId commit = CommitId.ofNonZero(note.copy());
          final byte[] content = reader.open(note.getData()).getBytes();
          final String commitMessage = new String(content, "UTF-8");
          final Metadata mapping = parseMetadata(commitMessage);
          if (limit == -1 || mapping.getRevision() < limit) {
            continue;
          }

          mappings.put(commit, mapping);
        }
      } catch (IncorrectObjectTypeException e) {
        throw GitKitException2.wrap(e);
      } catch (CorruptObjectException e) {
        throw GitKitException2.wrap(e);
      } catch (MissingObjectException e) {
        throw GitKitException2.wrap(e);
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      } finally {
        Resources.closeQuietly(reader);
      }
    }

    return mappings;
  }

  /**
   * getMappings under the name the pending-revision lookup (chook.CommitMapping) reads it.
   */
  @Override
  public Map<CommitId, Metadata> getCommitsFrom(long revision) {
    return getMappings(revision);
  }

  /**
   * Rebuilds the mapping ref history so its commits follow SVN revision order, but only when the
   * present history is out of order. The first pass pairs each walked commit with the next, finds
   * the note it added and records commit, note and metadata; commits whose added note is missing
   * or has an invalid revision are left out of the rebuild.
   */
  public void sortAndRewrite() {
    final CommitId mappingTip = getRepository().findCommitIdOrNull(getMappingRef());
    if (mappingTip == null) {
      return;
    }

    final Map notes = new HashMap();
    final Map mappings = new HashMap();
    final List commits = new ArrayList();

    // try to guess if notes are in proper order
    boolean ordered = true;
    // Revision of the last kept commit; in walk order each kept revision must not exceed the
    // previous one, or ordered becomes false. For revisions 7, 5, 6 the step from 5 to 6 clears
    // it.
    long revision = -1;

    final ObjectReader reader = getRepository().getRepository().newObjectReader();
    final RevWalk walk = new RevWalk(getRepository().getRepository());

    RevCommit next = null;
    NoteMap nextNoteMap = null;
    RevCommit current = null;
    NoteMap currentNoteMap = null;

    try {
      final RevCommit root = walk.lookupCommit(mappingTip.toObjectId());
      walk.parseCommit(root);

      final EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, root);

      while (iterator.hasNext()) {
        next = (RevCommit) iterator.next();
        nextNoteMap = NoteMap.readTree(reader, next.getTree());
        if (current == null) {
          current = next;
          currentNoteMap = nextNoteMap;
          continue;
        }

        final Note note = findNewNote(reader, current, currentNoteMap, next, nextNoteMap);
        final Metadata mapping = readNote(reader, note);

        if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
          commits.add(current);
          notes.put(current, note);
          mappings.put(current, mapping);

          if (revision == -1) {
            revision = mapping.getRevision();
          } else {
            if (mapping.getRevision() > revision) {
              ordered = false;
            }
            revision = mapping.getRevision();
          }
        }

        current = next;
        currentNoteMap = nextNoteMap;
      }

      // The last commit has no successor to compare with, so its first note is treated as the one
      // it added; only the ordered flag can change here.
      if (current != null && currentNoteMap != null) {
        final Note note = findNewNote(reader, current, currentNoteMap, null, null);
        final Metadata mapping = readNote(reader, note);

        if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
          commits.add(current);
          notes.put(current, note);
          mappings.put(current, mapping);

          if (revision == -1) {
            mapping.getRevision();
          } else {
            if (mapping.getRevision() > revision) {
              ordered = false;
            }
            mapping.getRevision();
          }
        }
      }

    } catch (IncorrectObjectTypeException e) {
      throw GitKitException2.wrap(e);
    } catch (MissingObjectException e) {
      throw GitKitException2.wrap(e);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      walk.dispose();
      Resources.closeQuietly(reader);
    }

    CommitId previousNoteTree = null;
    CommitId tip = null;
    // Commits are sorted by ascending revision and replayed from an empty note map: each step adds
    // one commit's note to the previous tree and writes a copy of that commit with the new tree
    // and the previous copy as its only parent, the first copy having none. For revisions 7, 5, 6
    // the trees hold 5, then 5 and 6, then all three, and the ref ends at the copy for 7.
    if (!ordered) {
      Collections.sort(commits, new RevisionComparator(this, mappings));

      for (Iterator<RevCommit> iterator = commits.iterator(); iterator.hasNext(); ) {
        RevCommit commit = (RevCommit) iterator.next();
        final Metadata metadata = (Metadata) mappings.get(commit);
        final Note note = (Note) notes.get(commit);

        // CommitId.of(note) is the id of the annotated commit, so the note keeps its key; its text
        // is built again from the metadata rather than copied.
        previousNoteTree = writeNotes(getRepository(), CommitId.of(note), previousNoteTree, metadata);

        final CommitBuilder builder = CommitBuilders.toCommitBuilder(commit);
        builder.setTreeId(previousNoteTree.toObjectId());
        if (tip == null) {
          builder.setParentIds();
        } else {
          builder.setParentId(tip.toObjectId());
        }
        tip = getRepository().insertCommit(builder);
      }

      RefUpdate2.setRefKeepLog(getRepository(), mappingRef, tip, true);
    }
  }

}
