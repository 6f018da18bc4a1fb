package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;

import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * One svn submodule (an svn:externals entry or a line of the submodules file): owner, path,
 * pinned revision (-1 for HEAD), url, branch layout and branch, remote name, name, and whether it
 * is a file.
 */
public class CommitInfo {

	/**
	 * getName returns this when no name is set, so a real name equal to this text cannot be told
	 * apart from an unset one.
	 */
	public static final String NO_NAME = "<no name>";

	private final long revision;
	private final String path;
	private final String owner;
	private final SvnUrl url;
	private final BranchSpec branchSpec;
	private final Branch branch;
	private final NamePrefix remote;
	private final String name;
	private final boolean fileType;

	/**
	 * The path is the external's path joined onto owner; the branch is the trunk of the default
	 * layout and the name is unset.
	 */
	public static CommitInfo of(String owner, SVNExternal external, boolean fileType) {
		// An external without a numeric revision gives -1 here. The branch is the default trunk,
		// whatever the external's URL.
		return new CommitInfo(owner, PathUtils.join(owner, external.getPath()), external.getRevision().getNumber(),
				new SvnUrl(external.getUnresolvedUrl()), BranchSpec.DEFAULT.getTrunk(), NamePrefix.SVN, BranchSpec.DEFAULT, null, fileType);
	}

	CommitInfo(String owner, String path, long revision, SvnUrl url, Branch branch, NamePrefix remote, BranchSpec branchSpec, String name, boolean fileType) {
		this.owner = owner;
		this.path = path;
		this.revision = revision;
		this.url = url;
		this.branch = branch;
		this.remote = remote;
		this.branchSpec = branchSpec;
		this.name = name;
		this.fileType = fileType;
	}

	public String getRelativePath() {
		return PathUtils.relativize(owner, path);
	}

	/**
	 * The url with the branch's svn path appended.
	 */
	public SvnUrl getFullUrl() {
		// For example, url ".../repo" with a branch svn path "x" gives ".../repo/x".
		return url.appendPath(branch.getSvnPath());
	}

	public long getRevision() {
		return revision;
	}

	public String getPath() {
		return path;
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name == null ? NO_NAME : name;
	}

	public BranchSpec getBranchSpec() {
		return branchSpec;
	}

	public Branch getBranch() {
		return branch;
	}

	public SvnUrl getUrl() {
		return url;
	}

	public NamePrefix getRemote() {
		return remote;
	}

	public boolean isFileType() {
		return fileType;
	}

	/**
	 * A null owner falls back to the parent of path.
	 */
	public String resolveOwner() {
		Log.checkNotNull(path);
		// Checked first so that a null path fails here rather than inside getParent.
		return owner == null ? PathUtils.getParent(path) : owner;
	}

	/**
	 * The svn:externals line of this submodule: BASE as peg, the stored revision as operative
	 * revision, new format.
	 */
	public String toExternalString() {
		// The path is written relative to owner, and the URL includes the branch path.
		return new SVNExternal(getRelativePath(), getFullUrl().toString(), SVNRevision.BASE, SVNRevision.create(revision), true, false, true).toString();
	}

	// The names other callers use for the same values

	public String getSubmoduleName() {
		return getName();
	}

	public String getSubmodulePath() {
		return getPath();
	}

	public String getTarget() {
		return getPath();
	}

	public SvnUrl getBaseUrl() {
		return getUrl();
	}

	public SvnUrl getSvnUrl() {
		return getUrl();
	}

	public SvnUrl getBaseInfo() {
		return getUrl();
	}

	public NamePrefix getRemoteName() {
		return getRemote();
	}

	public NamePrefix getPrefix() {
		return getRemote();
	}

	public NamePrefix getFormat() {
		return getRemote();
	}

	public Branch getRefPath() {
		return getBranch();
	}

	public Branch getLayout() {
		return getBranch();
	}

	public Branch getBranchMap() {
		return getBranch();
	}

	public long getPegRevision() {
		return getRevision();
	}

	public boolean isPinned() {
		return isFileType();
	}

	public boolean getRepoRoot() {
		return isFileType();
	}
}
