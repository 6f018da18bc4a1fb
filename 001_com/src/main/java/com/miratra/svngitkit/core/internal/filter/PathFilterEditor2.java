package com.miratra.svngitkit.core.internal.filter;

import lombok.SneakyThrows;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.fetch.PositionTracker;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that forwards edits to its editors per branch and skips paths excluded by the filter.
 */
public class PathFilterEditor2
		implements DeltaEditor
{
	/**
	 * Supplies the offset passed with every journal notification.
	 */
	private PositionTracker context;
	private final List<DeltaEditor> editors;
	/**
	 * Same editors as in editors, but in the order used for close and finish calls; see
	 * insertEditor.
	 */
	private final List<DeltaEditor> closingEditors;
	private final CompositePathFilter filter;
	private final FetchState sessionFactory;
	private final CommitOption journal;
	/**
	 * Null while no branch is open. Then the node calls only look for a directory that maps to a
	 * branch, or are ignored.
	 */
	private BranchBinding currentPath;
	/**
	 * Path within the current branch, extended on each open or add and cut back on each close.
	 * Skipped nodes are included, so opens and closes must stay balanced.
	 */
	private String currentRelPath;

	/**
	 * Counts directories forwarded below the branch root. A closeDir at zero closes the branch
	 * root itself.
	 */
	private int depth;
	private boolean rootOpened;
	private final BranchInfo nodeLookup;
	private SVNRepository repository;
	private long targetRevision;
	private long revision;
	private int insertIndex;

	public PathFilterEditor2(FetchState sessionFactory, BranchInfo nodeLookup, CommitOption journal,
							 PositionTracker context)
	{
		this.sessionFactory = sessionFactory;
		this.journal = journal;
		this.context = context;

		editors = new ArrayList<>();
		closingEditors = new ArrayList<>();

		this.nodeLookup = nodeLookup;

		currentPath = null;
		depth = 0;
		insertIndex = -1;
		this.rootOpened = false;

		filter = new CompositePathFilter();
	}

	@Override
	public void bindCopy(@NotNull BranchBinding refSpec, @Nullable String copyPath, long revision)
	{
		journal.onEnd();
		currentPath = refSpec;
		depth = 0;
		currentRelPath = "";

		for ( DeltaEditor editor : editors )
		{
			editor.beginRevision( refSpec, copyPath, revision );
		}
	}

	@Override
	public void bindPath(@NotNull BranchBinding refSpec, long revision)
	{
		journal.onEnd();
		currentPath = refSpec;
		depth = 0;
		currentRelPath = "";

		for ( DeltaEditor editor : editors )
		{
			editor.openRevision( refSpec, revision );
		}
	}

	@Override
	public void start()
	{
		journal.onEnd();
		for ( DeltaEditor editor : closingEditors )
		{
			editor.finishRevision();
		}
		currentRelPath = "";
		currentPath = null;
	}

	@Override
	public void bind(@NotNull BranchBinding path)
	{
		journal.onEnd();
		for ( DeltaEditor editor : editors )
		{
			editor.closeRevision( path );
		}
		currentRelPath = "";
		currentPath = null;
	}

	@Override
	public void targetRevision(long revision)
	{
		journal.onEnd();
		this.targetRevision = revision;
		for ( DeltaEditor editor : editors )
		{
			editor.targetRevision( revision );
		}
	}

	@Override
	public void openRoot(long revision)
	{
		journal.onEnd();
		// The repository root is handled only when it maps to a branch.
		BranchBinding refSpec = this.nodeLookup.findRefSpecForRef( "" );
		if ( refSpec == null )
		{
			return;
		}

		// The first root opening begins a new branch revision with no copy source. Later ones
		// reopen an existing revision, unless setRootOpened resets this.
		if ( !rootOpened )
		{
			rootOpened = true;
			beginRevision( refSpec, null, -1 );
		}
		else
		{
			openRevision( refSpec, revision );
		}

		for ( DeltaEditor editor : editors )
		{
			editor.openRoot( revision );
		}
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision)
	{
		journal.onEnd();

		journal.onNode( targetRevision, path, !(currentPath == null), NotificationMessage.entryDeleted, context.getOffset() );

		if ( filter.isSkipping() )
		{
			return;
		}

		if ( currentPath != null )
		{
			String pathRel = PathUtils.join( currentRelPath, PathUtils.getBaseName( path ) );
			if ( filter.isExcludedDir( currentPath, pathRel, false ) )
			{
				return;
			}

			// Excluded paths are dropped only if they are files; deleting an excluded directory is
			// still forwarded.
			if ( filter.isExcludedPath( currentPath, pathRel, false ) )
			{
				// the node kind is looked up at the revision set by setRevision
				if ( getNodeKind( path, this.revision ) == SVNNodeKind.FILE )
				{
					return;
				}
			}
		}

		// Outside a branch, deleting a directory that maps to a branch closes that branch's
		// revision instead of forwarding a delete.
		if ( currentPath == null )
		{
			final BranchBinding refSpec = nodeLookup.findRefSpecForRef( path );
			if ( refSpec == null )
			{
				return;
			}
			closeRevision( refSpec );
		}
		else
			for ( DeltaEditor editor : editors )
			{
				editor.deleteEntry( path, revision );
			}
	}

	@Override
	public void absentDir(@NotNull String path)
	{
		Log.getLogger().info( "Absent dir: " + path );
		journal.onEnd();

		for ( DeltaEditor editor : editors )
		{
			editor.absentDir( path );
		}
	}

	@Override
	public void absentFile(@NotNull String path)
	{
		Log.getLogger().info( "Absent file: " + path );
		journal.onEnd();

		for ( DeltaEditor editor : editors )
		{
			editor.absentFile( path );
		}
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyPath, long copyRevision)
	{
		journal.onEnd();

		if ( currentPath == null )
		{
			// A directory that maps to a branch starts that branch's revision. The directory
			// itself is not forwarded as addDir.
			final BranchBinding refSpec = nodeLookup.findRefSpecForRef( path );
			journal.onNode( targetRevision, path, !(refSpec == null), NotificationMessage.addDirectoryNotice, context.getOffset() );
			if ( refSpec != null )
			{
				beginRevision( refSpec, copyPath, copyRevision );
				depth = 0;
			}
			return;
		}

		if ( copyPath != null )
		{
			Log.getLogger().warn( "addDir is called with path=" + path + ", copyFromPath=" + copyPath + ", copyFromRevision=" + copyRevision );
		}
		this.currentRelPath = PathUtils.join( this.currentRelPath, PathUtils.getBaseName( path ) );

		// Once skipping, every nested node is skipped too; closeDir and closeFile pop one skip
		// level each.
		if ( filter.isSkipping() || filter.isExcludedDir( currentPath, this.currentRelPath, false ) )
		{
			filter.skipNode();
		}
		else
		{
			for ( DeltaEditor editor : editors )
			{
				editor.addDir( path, copyPath, copyRevision );
			}
			++depth;
		}
	}

	@Override
	public void openDir(@NotNull String path, long revision)
	{
		journal.onEnd();

		if ( currentPath == null )
		{
			final BranchBinding refSpec = nodeLookup.findRefSpecForRef( path );
			journal.onNode( targetRevision, path, !(refSpec == null), NotificationMessage.openDirectoryNotice, context.getOffset() );
			if ( refSpec != null )
			{
				openRevision( refSpec, revision );
				depth = 0;
			}
			return;
		}

		this.currentRelPath = PathUtils.join( this.currentRelPath, PathUtils.getBaseName( path ) );

		if ( filter.isSkipping() || filter.isExcludedDir( currentPath, this.currentRelPath, false ) )
		{
			filter.skipNode();
		}
		else
		{
			for ( DeltaEditor editor : editors )
			{
				editor.openDir( path, revision );
			}

			++depth;
		}
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value)
	{
		journal.onEnd();

		if ( currentPath == null )
		{
			return;
		}

		// Ignore-properties are forwarded even for excluded paths, but never while skipping.
		if ( !filter.isSkipping() &&
				(PathFilter.isIgnoreProperty( name ) || !filter.isExcludedPath( currentPath, currentRelPath, false )) )
		{
			for ( DeltaEditor editor : editors )
			{
				editor.changeDirProperty( name, value );
			}
		}
	}

	@Override
	public void closeDir()
	{
		journal.onEnd();

		if ( currentPath == null )
		{
			return;
		}

		// Runs before the skip check so currentRelPath stays balanced with the join in addDir and
		// openDir.
		currentRelPath = PathUtils.getParent( currentRelPath );

		if ( filter.isSkipping() )
		{
			filter.popSkip();
		}
		else
		{
			if ( depth == 0 )
			{
				// Closing the branch root finishes the revision and clears currentPath, returning
				// to branch lookup.
				finishRevision();
			}
			else
			{
				for ( DeltaEditor editor : closingEditors )
				{
					editor.closeDir();
				}
				--depth;
			}
		}
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyPath, long copyRevision)
	{
		journal.onEnd();
		journal.onNode( targetRevision, path, !(currentPath == null), NotificationMessage.addFileNotice, context.getOffset() );

		if ( currentPath == null )
		{
			return;
		}

		currentRelPath = PathUtils.join( this.currentRelPath, PathUtils.getBaseName( path ) );
		if ( filter.isSkipping() || filter.isExcludedPath( currentPath, currentRelPath, true ) )
		{
			filter.skipNode();
		}
		else
		{
			for ( DeltaEditor editor : editors )
			{
				editor.addFile( path, copyPath, copyRevision );
			}
		}
	}

	@Override
	public void openFile(@NotNull String path, long revision)
	{
		journal.onEnd();
		journal.onNode( targetRevision, path, !(currentPath == null), NotificationMessage.openFileNotice, context.getOffset() );

		if ( currentPath == null )
		{
			return;
		}

		currentRelPath = PathUtils.join( this.currentRelPath, PathUtils.getBaseName( path ) );
		if ( filter.isSkipping() || filter.isExcludedPath( currentPath, currentRelPath, true ) )
		{
			filter.skipNode();
		}
		else
		{
			for ( DeltaEditor editor : editors )
			{
				editor.openFile( path, revision );
			}
		}
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue)
	{
		journal.onEnd();
		journal.onNode( targetRevision, path, !(currentPath == null), NotificationMessage.changePropertiesOfEntry, context.getOffset() );

		if ( currentPath == null )
		{
			return;
		}

		if ( filter.isSkipping() )
		{
			return;
		}

		for ( DeltaEditor editor : editors )
		{
			editor.changeFileProperty( path, propertyName, propertyValue );
		}
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum)
	{
		journal.onEnd();
		if ( currentPath == null )
		{
			return;
		}

		currentRelPath = PathUtils.getParent( currentRelPath );

		if ( filter.isSkipping() )
		{
			filter.popSkip();
			return;
		}

		for ( DeltaEditor editor : closingEditors )
		{
			editor.closeFile( path, textChecksum );
		}
	}

	@Override
	public SVNCommitInfo closeEdit()
	{
		journal.onEnd();
		SVNCommitInfo render = null;
		// Returns the last non-null result in closing order.
		for ( DeltaEditor editor : closingEditors )
		{
			SVNCommitInfo ret = editor.closeEdit();
			if ( ret != null )
			{
				render = ret;
			}
		}
		return render;
	}

	@Override
	public void abortEdit()
	{
		journal.onEnd();
		for ( DeltaEditor editor : editors )
		{
			editor.abortEdit();
		}
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum)
	{
		journal.onEnd();
		journal.onNode( targetRevision, path, !(currentPath == null), NotificationMessage.receiveDelta, context.getOffset() );

		if ( currentPath == null )
		{
			return;
		}

		if ( filter.isSkipping() )
		{
			return;
		}

		for ( DeltaEditor editor : editors )
		{
			editor.applyTextDelta( path, baseChecksum );
		}
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow)
	{
		journal.onEnd();
		if ( currentPath == null )
		{
			return null;
		}

		if ( filter.isSkipping() )
		{
			return null;
		}

		// Only the last non-null stream is returned; streams from earlier editors are not passed
		// on.
		OutputStream renderer = null;
		for ( DeltaEditor editor : editors )
		{
			OutputStream ret = editor.textDeltaChunk( path, diffWindow );
			if ( ret != null )
			{
				renderer = ret;
			}
		}
		return renderer;
	}

	@Override
	public void textDeltaEnd(@NotNull String path)
	{
		journal.onEnd();
		if ( currentPath == null )
		{
			return;
		}

		if ( filter.isSkipping() )
		{
			return;
		}

		for ( DeltaEditor editor : editors )
		{
			editor.textDeltaEnd( path );
		}
	}

	@Override
	public void finish()
	{
		for ( DeltaEditor editor : editors )
		{
			editor.close();
		}

		if ( repository != null )
		{
			repository.closeSession();
		}
	}

	public void setRootOpened(boolean rootOpened)
	{
		this.rootOpened = rootOpened;
	}

	public BranchBinding getCurrentPath()
	{
		return currentPath;
	}

	public String getCurrentRelPath()
	{
		return currentRelPath;
	}

	public boolean isExcluded(PathFilter pathFilter)
	{
		return filter.addFilter( pathFilter );
	}

	public CompositePathFilter getFilter()
	{
		return filter;
	}

	public void addEditor(DeltaEditor editor)
	{
		editors.add( editor );
		closingEditors.add( editor );
		// Appending ends any insert run, so the next insertEditor picks a new anchor.
		insertIndex = -1;
	}

	public void insertEditor(DeltaEditor editor)
	{
		editors.add( editor );
		if ( closingEditors.size() == 0 )
		{
			closingEditors.add( editor );
		}
		else
		{
			// inserted editors are closed before the editor that was last when inserting started
			if ( insertIndex == -1 )
			{
				insertIndex = closingEditors.size() - 1;
			}
			// Each insert goes at the same index, so later inserts close before earlier ones.
			// Example: [A,B], insert X gives [A,X,B], then insert Y gives [A,Y,X,B].
			closingEditors.add( insertIndex, editor );
		}
	}

	private SVNRepository getRepository()
	{
		// The session is opened lazily, only for node-kind lookups, and closed in close().
		if ( repository == null )
		{
			repository = sessionFactory.createRepository();
		}
		return repository;
	}

	@SneakyThrows
	private SVNNodeKind getNodeKind(String path, long revision)
	{
		return getRepository().checkPath( path, revision );
	}

	/**
	 * Revision used by deleteEntry to check whether an excluded path is a file.
	 */
	public void setRevision(long revision)
	{
		this.revision = revision;
	}

	// The chain-building steps under the names RepositoryFetcher calls.

	public boolean addFilter(PathFilter pathFilter)
	{
		return isExcluded( pathFilter );
	}

	public CompositePathFilter getPathFilter()
	{
		return getFilter();
	}

	public void setFileEditor(DeltaEditor editor)
	{
		insertEditor( editor );
	}

	public void setIncludeRoot(boolean rootOpened)
	{
		setRootOpened( rootOpened );
	}
}
