package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.api.ProgressTracker;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import com.miratra.svngitkit.core.api.SectionKey;
import com.miratra.svngitkit.core.api.TargetRepository;
import com.miratra.svngitkit.core.api.TaskControl;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Canceller;
import com.miratra.svngitkit.core.internal.IdentConverter;
import com.miratra.svngitkit.core.internal.PathChange;
import com.miratra.svngitkit.core.internal.PathChanges;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteSection;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.TranslationState;
import com.miratra.svngitkit.core.internal.UpdateKind;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.editor.DirectoryEditor;
import com.miratra.svngitkit.core.internal.editor.EditorFlag;
import com.miratra.svngitkit.core.internal.editor.MovedEditor;
import com.miratra.svngitkit.core.internal.editor.MovedListener;
import com.miratra.svngitkit.core.internal.editor.PipelineEditor;
import com.miratra.svngitkit.core.internal.editor.PropertyEditor;
import com.miratra.svngitkit.core.internal.editor.RevisionEditor;
import com.miratra.svngitkit.core.internal.editor.RevisionUpdater;
import com.miratra.svngitkit.core.internal.editor.TranslatingPipelineEditor;
import com.miratra.svngitkit.core.internal.history.RevisionIterator;
import com.miratra.svngitkit.core.internal.mode.EditorMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The svn-to-Git editor chain builder, moved here unchanged out of EditorFactory (the rest of
 * EditorFactory runs on the core's GitSvnRepository/FetchState). Nothing calls it: its editor
 * classes (MovedListener, TranslatingPipelineEditor, RevisionEditor, DirectoryEditor,
 * PropertyEditor, MovedEditor, ...) exist in no part, so this file stays out of the build.
 */
public class SyncEditorFactory {

    public static ISVNEditor createEditor(GitSvnRepository context, SVNLogEntry logEntry, RevisionUpdater updater, IdentityResolver translatorFactory) {
        // The default section is always used; no other section can be chosen.
        SectionKey sectionKey = SectionKey.DEFAULT;

        RemoteSection section = context.getConfig().getSection(sectionKey);
        // A missing section fails before any editor is built.
        if (section == null) {
            throw new GitKitException2("Cannot find remote section \"" + sectionKey + "\"");
        }

        final FetchState remote = context.getRemote(section);

        return createEditorFor(context, remote, logEntry, updater, translatorFactory);
    }

    private static ISVNEditor createEditorFor(GitSvnRepository context, FetchState remote, SVNLogEntry logEntry, RevisionUpdater updater, IdentityResolver translatorFactory) {
        // The remote's path is only a fallback. The section's own local path takes precedence when
        // building the revision.
        return createEditorAtUrl(context, remote, logEntry, remote.getLocation(true, true).getUrl(), remote.getPath(true), updater, translatorFactory);
    }

    private static ISVNEditor createEditorAtUrl(GitSvnRepository context, FetchState remote, SVNLogEntry logEntry, SVNURL rootUrl, String localPath, RevisionUpdater updater, IdentityResolver translatorFactory) {
        // A new sequence starts when the remote's end revision is below 1.
        return createEditorWith(context, remote, logEntry, remote.getRootPath(), localPath, remote.getEndRevision() < 1L, updater, translatorFactory);
    }

    private static ISVNEditor createEditorWith(GitSvnRepository context, FetchState remote, SVNLogEntry logEntry, String rootPath, String localPath, boolean startsNewSequence, RevisionUpdater updater, IdentityResolver translatorFactory) {
        TranslationState translatorOptions = context.getState();
        // Refreshed so the option flags read below are current.
        translatorOptions.refresh();

        // The options are read once after the refresh. Every editor below gets these same values.
        final boolean srcToProps = translatorOptions.isSrcToProps();
        final boolean translateUnknownProps = translatorOptions.isTranslateUnknownProps();
        final boolean translateUnknownDests = translatorOptions.isTranslateUnknownDests();
        final boolean ignoreMissingRoots = translatorOptions.isIgnoreMissingRoots();
        final boolean stickyProps = translatorOptions.isStickyProps();

        final EditorMode mode = EditorMode.STANDARD;
        final TaskControl policy = TaskControl.DEFAULT;

        RemoteSection section = remote.getSection();
        BranchInfo branchFilter = section.getBranchFilter();

        // All flags are set before any editor is given listener.getFlags().
        MovedListener listener = new MovedListener(remote, section.getBranchFilter(), policy, new ProgressTracker());
        if (srcToProps) {
            listener.enable(EditorFlag.SOURCE_PROPERTIES);
        }
        if (translateUnknownProps) {
            listener.enable(EditorFlag.UNKNOWN_PROPERTIES);
        }
        // BASE is always enabled. The two property flags follow the options.
        listener.enable(EditorFlag.BASE);

        // This one pipeline editor is shared by the revision, directory and property editors.
        PipelineEditor piplineEditor = new TranslatingPipelineEditor(context, remote, listener.getFlags(), srcToProps, translateUnknownProps, translateUnknownDests, stickyProps);
        RevisionEditor revisionEditor = new RevisionEditor(piplineEditor, context, remote, false, rootPath, ignoreMissingRoots, new ProgressTracker());

        // Mode is set after both editors are built on the shared pipeline editor.
        piplineEditor.setMode(mode);

        DirectoryEditor directoryEditor = new DirectoryEditor(piplineEditor, context, remote, listener.getFlags(), srcToProps, translateUnknownProps, translateUnknownDests, stickyProps);
        PropertyEditor propertyEditor = new PropertyEditor(piplineEditor, context, remote, listener.getFlags(), TaskControl.DEFAULT, new ProgressTracker(), srcToProps, translateUnknownProps, translateUnknownDests, stickyProps);

        // The listener must know all three editors before the moved editor wraps it.
        listener.setDirectoryEditor(directoryEditor);
        listener.setPropertyEditor(propertyEditor);

        listener.setRevisionEditor(revisionEditor);

        // Every ref of the filter must be a BranchRef, or the cast throws.
        for (Object o : branchFilter.getAllRefs()) {
            BranchRef branchRef = (BranchRef) o;

            String refPath = branchRef.getPath();
            // A root-level ref counts only when its Git ref already exists in the context.
            if ("".equals(refPath)) {
                Object value = context.findRef(branchRef.getGitRef("").getName());

                if (value != null) {
                    listener.setHasRootRef(true);
                }
            }
        }

        // A section local path overrides the path passed in. A null log entry gives a null
        // revision here.
        SvnRevision revision = toRevision(logEntry, rootPath, section.getRepository(), section.getLocalPath() != null ? section.getLocalPath() : localPath, translatorFactory);

        // The revision is fully set up before the chain is built on top of it.
        revisionEditor.setStartsNewSequence(startsNewSequence);
        revisionEditor.setRevision(revision);
        revisionEditor.setUpdateKind(UpdateKind.REPLAY);
        revisionEditor.setUpdater(updater);

        // The chain from the outside in: cancellation check, moved editor, listener, then the
        // three editors.
        MovedEditor restrictedEditor = new MovedEditor(listener);
        // Cancellation follows TaskControl.DEFAULT, the same policy the listener was given.
        Canceller canceller = new Canceller(policy);
        ISVNDebugLog debugLog = SVNDebugLog.getDefaultLog();
        // The outermost editor checks for cancellation before delegating to the moved editor.
        ISVNEditor debugEditor = SVNCancellableEditor.newInstance(restrictedEditor, canceller, debugLog);

        return debugEditor;
    }

    /**
     * Converts a log entry into a revision holding only the changes under rootPath, with paths
     * made relative to it. A copy source outside rootPath keeps its full path and marks the change
     * and the revision as copied from outside. A null entry gives null.
     */
    private static SvnRevision toRevision(SVNLogEntry svnRevision, String rootPath, TargetRepository repository, String localPath, IdentityResolver translatorFactory) {
        // A null entry gives a null revision, which is set on the revision editor as it is.
        if (svnRevision == null) {
            return null;
        }

        final long revisionId = svnRevision.getRevision();
        Map changedPaths = svnRevision.getChangedPaths();
        String author = svnRevision.getAuthor();
        Date svnDate = svnRevision.getDate();
        String message = svnRevision.getMessage();

        PathChanges pathModifications = new PathChanges();
        boolean copiedFromExternalDir = false;
        for (Object o : changedPaths.keySet()) {
            String subPath = (String) o;
            SVNLogEntryPath svnEntry = (SVNLogEntryPath) changedPaths.get(subPath);

            // The path is canonicalized first, so the ancestor test and the relativize call below
            // see the same form.
            subPath = org.tmatesoft.svn.core.internal.util.SVNPathUtil.canonicalizePath(subPath);

            // A change outside rootPath is dropped and contributes nothing to the revision.
            if (PathUtils.isAncestorPath(subPath, rootPath, false)) {

                subPath = PathUtils.relativize(rootPath, subPath);

                String modifiedCopyPath = svnEntry.getCopyPath();
                long copyRevision = svnEntry.getCopyRevision();
                boolean copiedFromOutside = false;

                // A copy source inside rootPath is made relative like the changed path. One
                // outside keeps its full path.
                if (modifiedCopyPath != null) {
                    modifiedCopyPath = org.tmatesoft.svn.core.internal.util.SVNPathUtil.canonicalizePath(modifiedCopyPath);
                    if (PathUtils.isAncestorPath(modifiedCopyPath, rootPath, false)) {
                        modifiedCopyPath = PathUtils.relativize(rootPath, modifiedCopyPath);
                    } else {
                        copiedFromOutside = true;
                        // A single copy from outside is enough to mark the whole revision.
                        copiedFromExternalDir = true;
                    }
                }

                PathChange modification = new PathChange(subPath, revisionId, modifiedCopyPath, copyRevision, svnEntry.getType(), false);
                modification.setCopiedFromOutside(copiedFromOutside);

                pathModifications.add(modification);
            }
        }
        // A missing author maps as "(no author)" and a missing date as the epoch.
        PersonIdent person = (PersonIdent) IdentConverter.convert(translatorFactory.map(author == null ? "(no author)" : author, localPath, svnDate == null ? new Date(0L) : svnDate));

        // The raw author, possibly null, is stored here; only the ident uses the "(no author)"
        // placeholder.
        SvnRevision revision = new SvnRevision(revisionId, pathModifications, person, author, message, repository, localPath);
        revision.setCopiedFromOutside(copiedFromExternalDir);

        return revision;
    }
}
