/*
 * Computes SVN-style merge info, meaning revision range lists per path, for one git commit.
 * calculate starts from the head commit's stored merge info and merges in info gathered from the
 * second and later parents, which are walked with a StackedCommitWalk filtered by
 * MappedCommitFilter. It then adds the svn:mergeinfo property read from SVN for the commit found
 * by walking the head's history. When includeParents is true it also subtracts the info collected
 * from the first parent's ancestors. Gathered info goes through adjustPaths, which joins ranges
 * per branch using that branch's volatile revisions. The head commit, history list and SVN root
 * are cached on first use.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

public class MergeInfoCalculator
{
	/**
	 * Joins each range with its predecessor if the first volatile revision after the predecessor's end
	 * lies at or after the range's start. Without volatile revisions only overlapping ranges are joined.
	 *
	 * @param volatileRevs revisions sorted in increasing order, or null
	 */
	@NotNull
	public static SVNMergeRangeList mergeRanges( @NotNull SVNMergeRangeList list, @Nullable long[] volatileRevs )
	{
		SVNMergeRange[] ranges = list.getRanges();
		List<SVNMergeRange> result = new ArrayList<>();

		// The index only moves forward across the loop, so ranges are expected in increasing
		// order; a volatile revision at or before an earlier range's end is skipped once and not
		// looked at again.
		int volatileRevIndex = 0;
		SVNMergeRange prevRange = null;
		for( SVNMergeRange range : ranges )
		{
			if( prevRange != null )
			{
				if( volatileRevs != null )
				{
					// Navigate to volatileRev that can intersect with another merged range, if possible:
					while( volatileRevIndex < volatileRevs.length && volatileRevs[volatileRevIndex] <= prevRange.getEndRevision() )
					{
						volatileRevIndex++;
					}
				}
				// && binds tighter than ||, so this reads: (a list is given and its next entry
				// reaches the range start) or (no list is given and the ranges overlap). Example:
				// for [1-5], [8-10] with volatile revisions [3, 9], 3 is skipped, 9 >= 8, and the
				// ranges are joined to [1-10]. With [3, 7], 7 < 8 keeps both ranges. With [3],
				// nothing is left after 5, so the two ranges stay apart.
				if( volatileRevs != null && volatileRevIndex < volatileRevs.length && volatileRevs[volatileRevIndex] >= range.getStartRevision() || (volatileRevs == null && prevRange.getEndRevision() >= range.getStartRevision() ))
				{
					prevRange = mergeRange( prevRange, range );
				}
				else
				{
					result.add( prevRange );
					prevRange = range;
				}
			}
			else
			{
				prevRange = range;
			}
		}

		if( prevRange != null )
		{
			result.add( prevRange );
		}

		return SVNMergeRangeList.fromCollection( result );
	}

	private static SVNMergeRange mergeRange( @NotNull SVNMergeRange prevRange, @NotNull SVNMergeRange currentRange )
	{
		long startRevision = Math.min( prevRange.getStartRevision(), currentRange.getStartRevision() );
		long endRevision = Math.max( prevRange.getEndRevision(), currentRange.getEndRevision() );

		// The joined range spans both inputs and is always marked inheritable, whatever the flags
		// of the inputs were.
		return new SVNMergeRange( startRevision, endRevision, true );
	}

	private final GitSvnRepository repo;
	private final FetchState svn;
	private final CommitId commitId;
	private final BranchBinding mapping;
	/**
	 * Set to true in the constructor; when true, calculate subtracts the info gathered from the
	 * first parent's history.
	 */
	private boolean includeParents;

	/**
	 * Lazily filled: computed on first use and reused for the life of the instance.
	 */
	private List<RevCommit> historyCommits;
	private RevCommit headCommit;
	private String svnRoot;

	public MergeInfoCalculator( GitSvnRepository repo, FetchState svn, BranchBinding mapping, CommitId commitId )
	{
		this.repo = repo;
		this.svn = svn;
		this.commitId = commitId;
		this.mapping = mapping;

		this.includeParents = true;
	}

	public void setIncludeParents( boolean includeParents )
	{
		this.includeParents = includeParents;
	}

	private boolean isIncludeParents()
	{
		return includeParents;
	}

	@Nullable
	public MergeInfo calculate()
	{
		// Without head or merged-parent info nothing is returned, even if SVN has a recorded
		// svn:mergeinfo.
		MergeInfo mergeInfoOrNull = getCombinedInfo();
		if( mergeInfoOrNull == null )
		{
			return null;
		}

		MergeInfo result = mergeInfoOrNull.mergeWith( getRecordedInfo() );

		if( isIncludeParents() )
		{
			result = mergeWithBase( result );
		}

		return result;
	}

	@Nullable
	public MergeInfo getCombinedInfo()
	{
		return MergeInfo.merge( getHeadInfo(), getParentsInfo() );
	}

	@Nullable
	public MergeInfo adjustPaths( @Nullable MergeInfo info )
	{
		if( info == null )
		{
			return null;
		}

		String branchSvnRoot = svn.getRootPath();
		// A sorted copy is edited, so the map of the MergeInfo passed in is not changed; setValue
		// during iteration is allowed because no keys are added or removed.
		Map<String, SVNMergeRangeList> result = new TreeMap<>( info.getMergeRanges() );
		BranchInfo branchInfo = svn.getRemoteInfo().getBranchInfo();

		for( Map.Entry<String, SVNMergeRangeList> entry : result.entrySet() )
		{
			String path = entry.getKey();
			// The leading slash is dropped only for the comparisons; the map key keeps its
			// original form.
			path = PathUtils.stripLeadingSlash( path );

			if( !PathUtils.isAncestorPath( path, branchSvnRoot, false ) )
			{
				// Paths outside the branch root, or with no matching ref spec, keep their ranges
				// unchanged.
				continue;
			}

			String refSpecKey = PathUtils.stripPrefix( branchSvnRoot, path );
			BranchBinding refSpec = branchInfo.findRefSpecForRef( refSpecKey );
			if( refSpec == null )
			{
				continue;
			}

			// The volatile revisions come from the state of the branch that the path maps to, so
			// each path is joined against its own branch.
			long[] volatileRevisions = svn.getBranchState( refSpec.getGitReference() ).getVolatileRevisions();

			entry.setValue( mergeRanges( entry.getValue(), volatileRevisions ) );
		}

		return new MergeInfo( result );
	}

	@Nullable
	private MergeInfo mergeWithBase( @Nullable MergeInfo info )
	{
		if( info == null )
		{
			return null;
		}

		MergeInfo base = getBaseInfo();
		if( base == null )
		{
			// Nothing to subtract when the history yields no info.
			return info;
		}

		return info.subtract( base );
	}

	@Nullable
	private MergeInfo getBaseInfo()
	{
		MergeInfo info = collectHistoryInfo();
		return adjustPaths( info );
	}

	@Nullable
	private MergeInfo collectHistoryInfo()
	{
		String svnRoot = getSvnRoot();
		MergeInfoBuilder builder = new MergeInfoBuilder( svnRoot );

		List<RevCommit> historyCommits = getHistoryCommits();
		for( RevCommit commit : historyCommits )
		{
			// accumulate returns the same builder it was given, so the reassignment does not
			// replace the builder.
			builder = accumulate( builder, commit );
		}

		return builder.build();
	}

	@NotNull
	private MergeInfoBuilder accumulate( @NotNull MergeInfoBuilder builder, @NotNull RevCommit commit )
	{
		CommitId commitId = Log.requireNonNull( CommitId.ofNonZero( commit.getId() ) );

		Metadata metadata = repo.getCommitHandler().getMetadata( commitId );
		// Commits with no SVN metadata, or whose root URL does not resolve to a path entry,
		// contribute nothing.
		if( metadata == null )
		{
			return builder;
		}

		PathEntry info = repo.resolvePathEntry( metadata.getRootUrl(), svn.getRemoteInfo() );
		if( info == null )
		{
			return builder;
		}

		// Each mapped commit adds its own revision under the target path of its entry.
		builder.addRevision( info.getTarget().getPath(), metadata.getRevision() );
		return builder;
	}

	private MergeInfo getHeadInfo()
	{
		return repo.getMergeInfoStore().getEntry( CommitId.of( getHeadCommit() ) ).getMergeInfo();
	}

	private MergeInfo getParentsInfo()
	{
		// Only commits with two or more parents have merged-in parents to examine; without a
		// branch binding nothing is collected either.
		if( getHeadCommit().getParentCount() <= 1 )
		{
			return null;
		}

		if( mapping == null )
		{
			return null;
		}

		List<RevCommit> mergedCommits = listMergedCommits( getHeadParents() );
		return mergeCommits( mergedCommits );
	}

	@Nullable
	private MergeInfo getRecordedInfo()
	{
		String text = getRecordedInfoText();
		return MergeInfo.parse( text );
	}

	@Nullable
	private String getRecordedInfoText()
	{
		// The commit found by walking from the head decides which SVN path and revision the
		// recorded property is read from.
		CommitId commitId = findSvnCommit();
		if( commitId == null )
		{
			return null;
		}

		return readMergeInfo( commitId );
	}

	@Nullable
	private String readMergeInfo( @NotNull CommitId commitId )
	{
		Metadata metadata = repo.getCommitHandler().getMetadata( commitId );
		if( metadata == null )
		{
			return null;
		}

		PathEntry info = repo.findPathEntry( metadata );
		if( info == null )
		{
			return null;
		}

		return fetchMergeInfo( info.getTarget().getPath(), metadata.getRevision() );
	}

	@Nullable
	private CommitId findSvnCommit()
	{
		CommitId commitId = CommitId.of( getHeadCommit() );

		CommitHistory walker = repo.createCommitHistory( commitId );
		walker.walkHistory();

		// May come back null, in which case no recorded info is read.
		return CommitId.ofNonZero( walker.getHeadCommit() );
	}

	@Nullable
	@SneakyThrows
	private String fetchMergeInfo( String path, long revision )
	{
		SVNProperties properties = new SVNProperties();

		// A new session is opened for each call and closed in finally, even when getDir fails.
		SVNRepository svnRepository = svn.openRepository();
		try
		{
			// Only the directory properties are used; the entry list is filled and discarded.
			svnRepository.getDir( path, revision, properties, new ArrayList<SVNDirEntry>() );
		}
		catch( SVNException e )
		{
			throw GitKitException2.wrap( e );
		}
		finally
		{
			svnRepository.closeSession();
		}

		// Null when the directory carries no svn:mergeinfo property.
		return properties.getStringValue( "svn:mergeinfo" );
	}

	@NotNull
	private RevCommit getFirstParent()
	{
		RevCommit[] parents = getHeadParents();

		// Fails when the head has no parents; getHistoryCommits checks the count first, and
		// infoForCommit is only reached for commits with two or more parents.
		return parents[0];
	}

	@NotNull
	private RevCommit getHeadCommit()
	{
		if( headCommit == null )
		{
			headCommit = repo.parseCommit( commitId );
		}

		return headCommit;
	}

	@NotNull
	private RevCommit[] getHeadParents()
	{
		RevCommit[] result = getHeadCommit().getParents();
		return Log.requireNonNull( result );
	}

	@Nullable
	private MergeInfo mergeCommits( @NotNull List<RevCommit> commits )
	{
		CommitWalker2 walker = new CommitWalker2( repo, getHeadCommit() );

		MergeInfo result = null;

		for( RevCommit commit : commits )
		{
			result = MergeInfo.merge( result, collectFromCommit( walker, commit ) );
		}

		return result;
	}

	@Nullable
	private MergeInfo collectFromCommit( CommitWalker2 walker, @NotNull RevCommit commit )
	{
		MergeInfo infoOrNull = infoForCommit( walker, commit );
		return adjustPaths( infoOrNull );
	}

	@NotNull
	private List<RevCommit> listMergedCommits( @NotNull RevCommit[] parents )
	{
		List<RevCommit> commits;

		StackedCommitWalk stackedWalk = new StackedCommitWalk( repo );
		stackedWalk.setEmitAll( false );
		stackedWalk.setFilter( new MappedCommitFilter( repo ) );
		try
		{
			commits = walkCommits( parents, stackedWalk );
		}
		finally
		{
			// The walk is disposed even when collecting fails.
			stackedWalk.dispose();
		}

		return commits;
	}

	@NotNull
	private List<RevCommit> walkCommits( @NotNull RevCommit[] parents, @NotNull StackedCommitWalk stackedWalk )
	{
		addMergeParents( parents, stackedWalk );
		return collectWalkResult( stackedWalk );
	}

	@NotNull
	private List<RevCommit> collectWalkResult( @NotNull StackedCommitWalk stackedWalk )
	{
		List<RevCommit> commits = new ArrayList<>();

		EntryIterator<RevCommit> commitIterator = stackedWalk.iterate();
		while( commitIterator.hasNext() )
		{
			RevCommit commit = commitIterator.next();
			if( commit == null )
			{
				continue;
			}
			// A commit reached from several merge parents is kept once; the contains check is
			// linear, so this step grows quadratically with the number of commits.
			if( commits.contains( commit ) )
			{
				continue;
			}

			CommitId commitId = Log.requireNonNull( CommitId.ofNonZero( commit ) );

			// The list holds commits obtained from repo.parseCommit rather than the objects
			// produced by the walk.
			commit = repo.parseCommit( commitId );
			commits.add( commit );
		}

		return commits;
	}

	private void addMergeParents( @NotNull RevCommit[] parents, @NotNull StackedCommitWalk stackedWalk )
	{
		// Index 0 is the first parent, so only the second and later parents are pushed.
		for( int i = 1; i < parents.length; i++ )
		{
			CommitId commitId = Log.requireNonNull( CommitId.ofNonZero( parents[i] ) );
			stackedWalk.pushId( commitId );
		}
	}

	@Nullable
	private MergeInfo infoForCommit( @NotNull CommitWalker2 walker, @NotNull RevCommit commit )
	{
		RevCommit firstParent = getFirstParent();
		// A commit equal to the head's first parent yields no info.
		if( firstParent.getId().equals( commit.getId() ) )
		{
			return null;
		}

		// Info built from the commits the walker reports for this commit is combined with the
		// svn:mergeinfo recorded for the commit itself.
		MergeInfo rev = infoFromWalk( walker, commit );
		MergeInfo svn = MergeInfo.parse( readMergeInfo( CommitId.of( commit ) ) );
		return MergeInfo.merge( rev, svn );
	}

	@Nullable
	private MergeInfo infoFromWalk( @NotNull CommitWalker2 walker, @NotNull RevCommit commit )
	{
		MergeInfoBuilder builder = new MergeInfoBuilder( getSvnRoot() );

		for( RevCommit revCommit : walker.findUnfetchedCommits( commit ).getCommits() )
		{
			accumulate( builder, revCommit );
		}

		return builder.build();
	}

	private List<RevCommit> walkUntilKnown( RevCommit commit, List<RevCommit> commits )
	{
		List<RevCommit> newCommits = new ArrayList<>();

		RevWalk walk = new RevWalk( repo.getRepository() );
		try
		{
			EntryIterator<RevCommit> rawCommitIterator = CommitBuilders.commitIterator( walk, commit );
			while( rawCommitIterator.hasNext() )
			{
				RevCommit entry = rawCommitIterator.next();
				newCommits.add( entry );
				if( commits.contains( entry ) )
				{
					break;
				}
			}
		}
		finally
		{
			walk.dispose();
		}

		return newCommits;
	}

	@NotNull
	private List<RevCommit> getHistoryCommits()
	{
		if( historyCommits == null )
		{
			// A root commit has no first parent, so no history revisions are collected for it.
			if( getHeadParents().length >= 1 )
			{
				RevCommit firstParent = getFirstParent();
				historyCommits = listAncestors( firstParent );
			}
			else
			{
				historyCommits = Collections.emptyList();
			}
		}

		return historyCommits;
	}

	@NotNull
	private List<RevCommit> listAncestors( @NotNull RevCommit commit )
	{
		return CommitBuilders.listCommits( repo, commit );
	}

	@NotNull
	private String getSvnRoot()
	{
		if( svnRoot == null )
		{
			svnRoot = svn.getRootPath();
		}

		return svnRoot;
	}
}
