/*
 * Collects one JSON-ready map per synced repository for a poll task: its Git path, SVN UUID,
 * translated revision/commit pairs, updated refs, a lowercase status and an optional error
 * message. Callbacks must arrive in order for each repository. onRepositorySyncStart creates fresh
 * maps, onTranslation and doneTranslation or failedTranslation fill them, and onRepositorySyncDone
 * appends the finished map to results, which getResults hands to the REST response.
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
import org.tmatesoft.translator.task.TaskListener;
import org.tmatesoft.translator.task.TaskStatus;

public class TsRestPollCollector extends TaskListener {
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
     * Per-repository state, replaced on every onRepositorySyncStart; any callback that arrives
     * before the first start would find these null.
     */
    private List<Map<String, String>> revisions;
    private Map<String, Object> repository;
    /**
     * Grows across repositories and this class never clears it, so one collector serves one poll.
     */
    private final List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

    @Override
    public void onRepositorySyncStart(File gitRepository, String svnUuid) {
        revisions = new ArrayList<Map<String, String>>();
        repository = new HashMap<String, Object>();

        repository.put(GIT_REPOSITORY_PATH, DaemonClient.toSlashPath(gitRepository));
        repository.put(SVN_UUID, svnUuid);
    }

    @Override
    public void onRepositorySyncDone(File gitRepository, TaskStatus status, @Nullable Throwable error) {
        // Stored again here so a repository that gets no done or failed message still reports its
        // translations.
        repository.put(TRANSLATED_REVISIONS, revisions);

        // A status already set by doneTranslation or failedTranslation wins over the task status;
        // otherwise the task status is used lowercased, e.g. TaskStatus.OK becomes "ok".
        if (!repository.containsKey(STATUS)) {
            repository.put(STATUS, status.toString().toLowerCase());
        }

        // Likewise, a message stored by failedTranslation is kept in preference to this sync
        // error.
        if (!repository.containsKey(MESSAGE) && error != null) {
            repository.put(MESSAGE, error.getMessage());
        }

        results.add(repository);
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker marker) {
        Map<String, String> translation = new HashMap<String, String>();

        // The revision is turned into a string by concatenation, so every translation entry is a
        // String-to-String map.
        translation.put(REVISION, marker.getRevision() + "");
        translation.put(COMMIT_ID, marker.getCommitId().toString());

        revisions.add(translation);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone message) {
        processDoneMessage(message);

        repository.put(STATUS, TaskStatus.OK.toString().toLowerCase());
    }

    @Override
    public void failedTranslation(TranslationDone message, Throwable error) {
        processDoneMessage(message);

        repository.put(STATUS, TaskStatus.ERROR.toString().toLowerCase());

        if (error != null) {
            repository.put(MESSAGE, error.getMessage());
        }
    }

    /**
     * Records each ref updated by the translation as its old object id, new object id and ref
     * name, replacing any earlier updatedRefs list for this repository.
     */
    private void processDoneMessage(TranslationDone message) {
        List<Map<String, String>> updatedRefs = new ArrayList<Map<String, String>>();

        repository.put(TRANSLATED_REVISIONS, revisions);

        for (CommitRecord updatedRef : message.getRefs()) {
            Map<String, String> ref = new HashMap<String, String>();

            ref.put(OLD_OBJECT_ID, updatedRef.getOldObjectId().toString());
            ref.put(NEW_OBJECT_ID, updatedRef.getNewObjectId().toString());
            ref.put(REF, updatedRef.getRef().getName());

            updatedRefs.add(ref);
        }

        repository.put(UPDATED_REFS, updatedRefs);
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}
