package org.tmatesoft.translator.hook2;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Checks, before a push is translated, that the Git repository holds the new commit of every
 * received ref update (deletions have none).
 */
public class ObjectsValidator {

    /**
     * Only the static validate is used; there are no instances.
     */
    private ObjectsValidator() {
    }

    public static void validate(@NotNull GitRepositoryAccess access, @NotNull RepositoryKey key,
                                @NotNull List<CommitRecord> refs) throws MissingObjectException, TranslatorException {
        // The second argument true is passed as is; try-with-resources closes the repository on
        // every exit, the throw below included.
        try (Repository repository = access.openRepository(key, true)) {
            for (CommitRecord record : refs) {
                // A deleted ref has no new commit to look for.
                if (record.isDeleted()) {
                    continue;
                }
                final ObjectId objectId = record.getNewValue().getObjectId();
                // Only presence in the object database is checked, not the object type or its
                // ancestry.
                if (!repository.getObjectDatabase().has(objectId)) {
                    throw new MissingObjectException(objectId, Constants.OBJ_COMMIT);
                }
            }
        } catch (MissingObjectException e) {
            // MissingObjectException is an IOException, so this catch keeps it from being wrapped
            // by the handler below and callers still see the missing id.
            throw e;
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
