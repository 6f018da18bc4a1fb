package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;

/**
 * Builds the ref that keeps an old SVN branch head. The revision goes into the name, so each
 * revision gets its own ref.
 */
public interface AtticRefFactory {
	public static final String ATTIC_NAME = "svn-attic";
	public static final String ATTIC_REF_PREFIX = "refs/svn-attic/";

	public static final AtticRefFactory ATTIC_SVN_FACTORY = new AtticSvnFactory();
	public static final AtticRefFactory ATTIC_REMOTE_FACTORY = new AtticRemoteFactory();

	public Ref2 atticRefName(BranchInfo branchInfo, BranchBinding binding, long revision);

	/**
	 * The ref a layout maps a translated ref to (where a tag object is written), or null when
	 * there is no layout.
	 */
	default Ref2 mapToLocal(Ref2 ref) {
		return null;
	}
}
