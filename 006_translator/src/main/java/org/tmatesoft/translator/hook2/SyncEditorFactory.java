package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.exception.InvalidValueException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CancelChecker;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.LogRevision;
import com.miratra.svngitkit.core.internal.PathChange;
import com.miratra.svngitkit.core.internal.PathStrategy;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefSet;
import com.miratra.svngitkit.core.internal.RefStore;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.RepoSettings;
import com.miratra.svngitkit.core.internal.SvnRemote;
import com.miratra.svngitkit.core.internal.editor.BranchEditor;
import com.miratra.svngitkit.core.internal.editor.ContentEditor;
import com.miratra.svngitkit.core.internal.editor.EditOptions;
import com.miratra.svngitkit.core.internal.editor.EditOptionsBuilder;
import com.miratra.svngitkit.core.internal.editor.EditorBase;
import com.miratra.svngitkit.core.internal.editor.EditorCallback;
import com.miratra.svngitkit.core.internal.editor.EditorDriver;
import com.miratra.svngitkit.core.internal.editor.EditorWrapper;
import com.miratra.svngitkit.core.internal.editor.RevisionEditor;
import com.miratra.svngitkit.core.internal.editor.TreeEditor;
import com.miratra.svngitkit.core.internal.history.RevisionIterator;
import com.miratra.svngitkit.core.internal.mapping.Ordering;
import com.miratra.svngitkit.core.internal.modes.Mode;
import com.miratra.svngitkit.core.internal.storage.cache.CacheHelper;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.model.Collector;
import com.miratra.svngitkit.core.model.ImportOptions;
import com.miratra.svngitkit.core.model.PathFilter;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.RefSpec;
import com.miratra.svngitkit.core.model.RemoteSection;
import com.miratra.svngitkit.core.model.RevisionFilter;
import com.miratra.svngitkit.core.model.SvnLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RepositoryCacheConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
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
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The svn-to-Git editor chain builder, moved here unchanged out of SyncHelper (the rest of
 * SyncHelper runs on the core's GitSvnRepository/FetchState). Nothing calls it: its editor classes
 * (EditorDriver, RevisionEditor, BranchEditor, TreeEditor, ContentEditor, EditorWrapper) exist in no
 * part, so this file stays out of the build.
 */
public class SyncEditorFactory
{

	public static ISVNEditor createEditor(GitContext context, SVNLogEntry logEntry, EditorCallback callback, Ordering ordering)
	{
		// Only the default remote section is ever looked up here.
		RemoteSection remoteSection = RemoteSection.DEFAULT;

		RemoteRepo remote = context.getRemotes().find(remoteSection);
		if (remote == null)
		{
			throw new GitKitException2("Cannot find remote section \"" + remoteSection + "\"");
		}

		SvnRemote remoteSvn = context.resolve(remote);
		return createEditorForBranch(context, remoteSvn, logEntry, callback, ordering);
	}

	private static ISVNEditor createEditorForBranch(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntry, EditorCallback callback, Ordering ordering)
	{
		SVNURL url = remoteSvn.withOptions(true, true).getUrl();
		String svnPath = remoteSvn.getPath(true);
		return createEditorForUrl(context, remoteSvn, logEntry, url, svnPath, callback, ordering);
	}

	private static ISVNEditor createEditorForUrl(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntryOpt, SVNURL url, String startPath, EditorCallback callback, Ordering ordering)
	{
		// allEntries is true only when the head revision is below 1, for example 0. From 1 upward
		// it is false. The value ends up in branchEditor.setRecursive.
		return buildEditor(context, remoteSvn, logEntryOpt, remoteSvn.getRootUrl(), startPath, remoteSvn.getHeadRevision() < 1, callback, ordering);
	}

	/**
	 * Settings are refreshed first so each new editor reflects the current config. FLAG_C is
	 * always added to the driver, whatever isIgnoreSymlinks returns.
	 */
	private static ISVNEditor buildEditor(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntryOpt, String rootUrl, String defaultBranch, boolean allEntries, EditorCallback callback, Ordering ordering)
	{
		// re-read repository settings
		RepoSettings repoSettings = context.getSettings();
		// The refresh has to come before the flag reads below. Otherwise they would see the
		// settings as they were before the refresh.
		repoSettings.refresh();
		boolean flagE = repoSettings.isAllowEmpty();
		boolean flagF = repoSettings.isPreserveTags();
		boolean flagC = repoSettings.isIgnoreSymlinks();
		boolean flagH = repoSettings.isStrictPaths();
		boolean flagO = repoSettings.isOverwrite();
		Mode mode = Mode.DEFAULT;
		PathFilter pathFilter = PathFilter.ALL;
		RemoteRepo remote = remoteSvn.getRemote();
		RefSet refs = remote.getRefs();

		final EditorDriver driver = new EditorDriver(remoteSvn, remote.getRefs(), pathFilter, new Collector());

		if (flagE)
		{
			driver.addOption(EditOptions.FLAG_E);
		}
		if (flagF)
		{
			driver.addOption(EditOptions.FLAG_F);
		}
		driver.addOption(EditOptions.FLAG_C);

		// RevisionEditor, TreeEditor and ContentEditor take the flags in the same positional order
		// E, F, C, O. Keep them aligned when adding one.
		EditorBase base = new RevisionEditor(context, remoteSvn, driver.getTarget(), flagE, flagF, flagC, flagO);

		final BranchEditor branchEditor = new BranchEditor(base, context, remoteSvn, false, rootUrl, flagH, new Collector(), true);
		base.setMode(mode);

		TreeEditor treeEditor = new TreeEditor(base, context, remoteSvn, driver.getTarget(), flagE, flagF, flagC, flagO);

		ContentEditor contentEditor = new ContentEditor(base, context, remoteSvn, driver.getTarget(), PathFilter.ALL, new Collector(), flagE, flagF, flagC, flagO);

		// The driver needs all three editors set before it is wrapped below.
		driver.setTreeEditor(treeEditor);
		driver.setContentEditor(contentEditor);
		driver.setBranchEditor(branchEditor);

		// setAllowAll is only ever switched on here, never off. One matching root mapping is
		// enough for the rest of the edit.
		for (BranchMapping ref : refs.getRefs())
		{
			// A root mapping ("") whose Git ref already exists lets the driver accept every path.
			if ("".equals(ref.getPath()) && context.findRef(ref.toRef("").getName()) != null)
			{
				driver.setAllowAll(true);
			}
		}

		// The remote's date is used as the identity URL when present; otherwise the start path is
		// used.
		LogRevision logRevision = createLogRevision(logEntryOpt, rootUrl, remote.getTimestamp(), remote.getDate() != null ? remote.getDate() : defaultBranch, ordering);

		branchEditor.setRecursive(allEntries);
		branchEditor.setRevision(logRevision);
		branchEditor.setStrategy(PathStrategy.DEFAULT);
		branchEditor.setCallback(callback);

		ISVNEditor resultEditor = new EditorWrapper(driver);
		// The editor chain is wrapped so that cancellation checks run during editing.
		resultEditor = SVNCancellableEditor.newInstance(resultEditor, new CancelChecker(pathFilter), SVNDebugLog.getDefaultLog());

		return resultEditor;
	}

	/**
	 * Returns null for a null log entry. Changed paths outside rootUrl are dropped. A copy source
	 * outside rootUrl keeps its absolute path, marks the change as copied from outside, and flags
	 * the whole revision as incomplete.
	 */
	private static LogRevision createLogRevision(SVNLogEntry logEntry, String rootUrl, SvnLocation remote, String urlOpt, Ordering ordering)
	{
		// A caller without a log entry gets a null revision, which is then handed to
		// branchEditor.setRevision as is.
		if (logEntry == null)
		{
			return null;
		}

		long id = logEntry.getRevision();
		// The raw Map is keyed by changed path as a String, and each value is an SVNLogEntryPath.
		final Map changedPaths = (Map) logEntry.getChangedPaths();

		String userName = logEntry.getAuthor();
		Date date = logEntry.getDate();
		String commitMessage = logEntry.getMessage();

		final ChangedPaths paths = new ChangedPaths();
		boolean incomplete = false;
		for (Object o : changedPaths.keySet())
		{
			String path = (String) o;
			SVNLogEntryPath entry = (SVNLogEntryPath) changedPaths.get(path);

			// The path is canonicalized before the containment test, so differently written forms
			// of the same path compare alike.
			path = PathUtils.canonicalize(path);
			if (!PathUtils.isWithin(path, rootUrl, false))
			{
				continue;
			}
			path = PathUtils.makeRelative(rootUrl, path);

			boolean outside = false;

			String copyPath = entry.getCopyPath();
			// The copy revision is read even when there is no copy path and is stored with the
			// change either way.
			long copyPathRevision = entry.getCopyRevision();
			if (copyPath != null)
			{
				copyPath = PathUtils.canonicalize(copyPath);
				if (!PathUtils.isWithin(copyPath, rootUrl, false))
				{
					// Once one copy source lies outside the root, incomplete stays true for the
					// whole revision, whatever the later paths are.
					incomplete = true;
					outside = true;
				}
				else
				{
					copyPath = PathUtils.makeRelative(rootUrl, copyPath);
				}
			}

			PathChange change = new PathChange(path, id, copyPath, copyPathRevision, entry.getType(), false);
			change.setCopyOutside(outside);
			paths.add(change);
		}

		// Authorless commits get the name "(no author)", and a missing date becomes the epoch, so
		// an identity can always be created. The raw author, which may be null, is still stored on
		// the revision.
		String userNameOpt = userName == null ? "(no author)" : userName;

		Date nonNullDate = date == null ? new Date(0L) : date;

		// The identity is built from the defaulted name, urlOpt and the non-null date, so none of
		// its inputs come from a missing field.
		PersonIdent person = (PersonIdent) Log.createIdent(ordering.createIdentity(userNameOpt, urlOpt, nonNullDate));
		LogRevision logRevision = new LogRevision(id, paths, person, userName, commitMessage, remote, urlOpt);
		logRevision.setIncomplete(incomplete);

		return logRevision;
	}
}
