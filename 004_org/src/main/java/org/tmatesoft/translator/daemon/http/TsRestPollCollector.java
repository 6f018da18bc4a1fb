/*
 * Builds one result map per repository from poll listener callbacks, for the JSON response of the
 * REST poll endpoint. onRepositorySyncStart creates a repository's map and revision list,
 * onTranslation and the done or failed callback fill them, and onRepositorySyncDone appends the
 * map to the results. Callbacks for a repository must therefore arrive in start-then-done order,
 * one repository at a time. A status or message set by the translation callbacks takes precedence
 * over what onRepositorySyncDone receives. Revision and ref entries hold only strings.
 */
package org.tmatesoft.translator.daemon.http;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.scheduler.SyncResult;
import org.tmatesoft.translator.task.PollListener;

/**
 * Collects per-repository poll results (status, message, translated revisions
 * and updated refs) as maps for the JSON response.
 */
public class TsRestPollCollector extends PollListener {

  private static final String GIT_REPOSITORY_PATH = "gitRepositoryPath";
  private static final String SVN_UUID = "svnUuid";
  private static final String STATUS = "status";
  private static final String MESSAGE = "message";

  private static final String TRANSLATED_REVISIONS = "translatedRevisions";
  private static final String OLD_OBJECT_ID = "oldObjectId";
  private static final String NEW_OBJECT_ID = "newObjectId";
  private static final String REF = "ref";
  private static final String UPDATED_REFS = "updatedRefs";
  private static final String REVISION = "revision";
  private static final String COMMIT_ID = "commitId";

  /**
   * State of the repository being built; both fields are replaced at each sync start, so a
   * translation callback before any start would find them null.
   */
  private List<Map<String, String>> revisions;
  private Map<String, Object> repository;
  private final List<Map<String, Object>> results = new ArrayList<>();

  @Override
  public void onRepositorySyncStart(File gitRepositoryPath, String svnUuid) {
    revisions = new ArrayList<>();
    repository = new HashMap<>();
    repository.put(GIT_REPOSITORY_PATH, DaemonClient.toSlashPath(gitRepositoryPath));
    repository.put(SVN_UUID, svnUuid);
  }

  @Override
  public void onRepositorySyncDone(File gitRepositoryPath, SyncResult status, @Nullable Throwable t) {
    // The revision list is stored even when no translation callback ran, so translatedRevisions is
    // always present, possibly as an empty list.
    repository.put(TRANSLATED_REVISIONS, revisions);
    // A status already set by doneTranslation or failedTranslation is kept; otherwise the
    // SyncResult name is lowercased, so OK becomes "ok".
    if (!repository.containsKey(STATUS)) {
      repository.put(STATUS, status.toString().toLowerCase());
    }
    // A message from failedTranslation wins; the sync throwable's message is used only when none
    // was set and t is non-null.
    if (!repository.containsKey(MESSAGE) && t != null) {
      repository.put(MESSAGE, t.getMessage());
    }

    results.add(repository);
  }

  @Override
  public void onTranslation(@NotNull TranslationMarker item) {
    Map<String, String> revision = new HashMap<>();
    // The revision number is turned into text so the entry holds only strings, like the commit ID
    // beside it.
    revision.put(REVISION, item.getRevision() + "");
    revision.put(COMMIT_ID, item.getCommitId().toString());
    revisions.add(revision);
  }

  @Override
  public void doneTranslation(@NotNull TranslationDone translationOutcome) {
    processDoneMessage(translationOutcome);
    // Marks the repository ok; onRepositorySyncDone then keeps this status instead of the one it
    // is given.
    repository.put(STATUS, SyncResult.OK.toString().toLowerCase());
  }

  @Override
  public void failedTranslation(TranslationDone translationOutcome, Throwable t) {
    processDoneMessage(translationOutcome);
    repository.put(STATUS, SyncResult.ERROR.toString().toLowerCase());
    // Without a throwable no message is set here, which leaves room for the one passed to
    // onRepositorySyncDone.
    if (t != null) {
      repository.put(MESSAGE, t.getMessage());
    }
  }

  /**
   * Records the revisions plus one entry per updated ref with its old and new object IDs and its
   * ref name; updatedRefs is set even when the outcome lists no refs, as an empty list.
   */
  private void processDoneMessage(TranslationDone translationOutcome) {
    List<Map<String, String>> refs = new ArrayList<>();

    // This is the same list object that onRepositorySyncDone stores again, so later onTranslation
    // calls still appear in it.
    repository.put(TRANSLATED_REVISIONS, revisions);

    for (CommitRecord updatedRef : translationOutcome.getRefs()) {
      Map<String, String> ref = new HashMap<>();
      ref.put(OLD_OBJECT_ID, updatedRef.getOldObjectId().toString());
      ref.put(NEW_OBJECT_ID, updatedRef.getNewObjectId().toString());
      ref.put(REF, updatedRef.getRef().getName());

      refs.add(ref);
    }

    repository.put(UPDATED_REFS, refs);
  }

  public List<Map<String, Object>> getResults() {
    return results;
  }

}
