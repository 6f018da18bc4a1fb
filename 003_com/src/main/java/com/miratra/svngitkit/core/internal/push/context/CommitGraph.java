/*
 * Caches CommitNode instances by CommitId so that nodes reached by commit, by id or by ref share
 * one instance. getNode and getNodeById check the cache first and register a new node only on a
 * miss. getNodeByRef resolves a ref through GitContext, parses the target and peels annotated tags
 * down to a commit before calling getNode. getParentNodes is the lazy path CommitNode uses to load
 * parents, and it creates them through getNodeById so they land in the same cache.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RevWalkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

public class CommitGraph
{
	private final GitContext repository;
	private final Map nodeCache;

	public CommitGraph( GitContext repository )
	{
		this.repository = repository;
		this.nodeCache = new HashMap();
	}

	@SuppressWarnings("unchecked")
	public CommitNode getNode( RevCommit commit )
	{
		// The cache key is the commit's id, so a node first created by id, without parents, is
		// returned here as well and loads its parents lazily.
		CommitNode cached = findCached( CommitId.fromObjectId(commit.copy()) );
		if ( cached != null )
		{
			return cached;
		}

		CommitNode node = new CommitNode( this, commit );
		return register( node );
	}

	private CommitNode register( CommitNode node )
	{
		cacheNode( node );
		return node;
	}

	/**
	 * Checked exceptions escape through SneakyThrows; IO failures are wrapped as GitKitException2.
	 */
	@SneakyThrows
	public CommitNode getNodeByRef( RefSpec2 ref )
	{
		CommitId id = repository.resolveRef( ref );
		// A fresh RevWalk is created for each call, and the finally block releases it whether
		// parsing succeeds or throws.
		final RevWalk revWalk = new RevWalk( repository.getRepository() );
		try
		{
			final RevObject any = revWalk.parseAny( id.getObjectId() );
			// Returns null when the ref ends at a tree or blob rather than a commit.
			return resolveObject(revWalk, any);
		}
		catch ( MissingObjectException e )
		{
			throw GitKitException2.wrap( e );
		}
		catch ( IOException e )
		{
			throw GitKitException2.wrap( e );
		}
		finally
		{
			RevWalkUtils.release( revWalk );
		}
	}

	/**
	 * Resolve an object to the commit pointed to it.
	 * <p/>
	 * If the object is annotated tag, this peels it.
	 *
	 * @param any any object (commit/tag/tree/blob)
	 * @return commit pointed to by the object or null if no commit pointed by the object
	 * @throws IOException
	 */
	private CommitNode resolveObject( RevWalk revWalk, RevObject any ) throws IOException
	{
		switch ( any.getType() )
		{
			case Constants.OBJ_COMMIT:
				// parseBody makes sure the object's content is parsed before the node reads it.
				revWalk.parseBody( any );
				return getNode( (RevCommit)any );
			case Constants.OBJ_TAG:
				// The tag body must be parsed before getObject gives its target; a tag that points
				// at another tag is peeled by the next recursive call.
				revWalk.parseBody( any );
				RevTag tag = (RevTag)any;
				RevObject object = tag.getObject();
					// Recursively peel tags until
					// a non-tag is found
				return resolveObject( revWalk, object );
		}
		return null;
	}

	public CommitNode getNodeById( CommitId commitId )
	{
		CommitNode cachedNode = findCached( commitId );
		if ( cachedNode != null )
		{
			return cachedNode;
		}

		CommitNode node = new CommitNode( this, commitId );
		return register( node );
	}

	private CommitNode findCached( CommitId commitId )
	{
		return (CommitNode)nodeCache.get( commitId );
	}

	private void cacheNode( CommitNode node )
	{
		nodeCache.put( node.getCommitId(), node );
	}

	public List getParentNodes( CommitId commitId )
	{
		RevCommit coreCommit = repository.parseCommit( commitId );

		// A root commit yields the shared immutable empty list rather than a new one.
		if ( coreCommit.getParentCount() == 0 )
		{
			return Collections.emptyList();
		}

		List parentNodes = new ArrayList( coreCommit.getParentCount() );
		for ( RevCommit parent : coreCommit.getParents() )
		{
			// Parents go through getNodeById, so a cached parent is reused and a new one is
			// created without loading its own parents.
			parentNodes.add( getNodeById( CommitId.fromObjectId(parent.copy()) ) );
		}

		return Collections.unmodifiableList( parentNodes );
	}
}
