package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.error.GitKitException2;

/**
 * Mutable builder of a CommitInfo. Values are only checked in build.
 */
public class CommitInfoBuilder {

	/**
	 * These fields mirror CommitInfo one for one. from copies all of them.
	 */
	private long revision;
	private String path;
	private String owner;
	private SvnUrl url;
	private BranchSpec branchSpec;
	private Branch branch;
	private NamePrefix remote;
	private String name;
	private boolean fileType;

	/**
	 * Defaults: revision -1 (HEAD), the trunk of the default layout, the "svn" remote. Path and url
	 * must be set before build.
	 */
	public static CommitInfoBuilder create() {
		// A null owner skips the containment check in build, and resolveOwner later falls back to
		// the parent of path.
		return new CommitInfoBuilder(null, null, -1, null, BranchSpec.DEFAULT.getTrunk(), NamePrefix.SVN, BranchSpec.DEFAULT, null, false);
	}

	public static CommitInfoBuilder from(CommitInfo info) {
		// getName returns NO_NAME when no name is set, so a builder copied from an unnamed info
		// holds that text as its name.
		return new CommitInfoBuilder(info.getOwner(), info.getPath(), info.getRevision(), info.getUrl(), info.getBranch(), info.getRemote(), info.getBranchSpec(), info.getName(), info.isFileType());
	}

	private CommitInfoBuilder(String owner, String path, long revision, SvnUrl url, Branch branch, NamePrefix remote, BranchSpec branchSpec, String name, boolean fileType) {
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

	public CommitInfoBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	public CommitInfoBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public CommitInfoBuilder setUrl(SvnUrl url) {
		this.url = url;
		return this;
	}

	public CommitInfoBuilder setUrl(String url) {
		return setUrl(new SvnUrl(url));
	}

	public CommitInfoBuilder setRevision(long revision) {
		this.revision = revision;
		return this;
	}

	public CommitInfoBuilder setBranchSpec(BranchSpec branchSpec) {
		this.branchSpec = branchSpec;
		return this;
	}

	public CommitInfoBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public CommitInfoBuilder setBranch(Branch branch) {
		this.branch = branch;
		return this;
	}

	public CommitInfoBuilder setRemote(NamePrefix remote) {
		this.remote = remote;
		return this;
	}

	public CommitInfoBuilder setFileType(boolean fileType) {
		this.fileType = fileType;
		return this;
	}

	// The names other callers use for the same setters

	public CommitInfoBuilder setKey(String name) {
		return setName(name);
	}

	public CommitInfoBuilder setSvnUrl(SvnUrl url) {
		return setUrl(url);
	}

	public CommitInfoBuilder setBaseInfo(SvnUrl url) {
		return setUrl(url);
	}

	public CommitInfoBuilder setPegRevision(long revision) {
		return setRevision(revision);
	}

	public CommitInfoBuilder setBranchMap(Branch branch) {
		return setBranch(branch);
	}

	public CommitInfoBuilder setPrefix(NamePrefix remote) {
		return setRemote(remote);
	}

	public CommitInfoBuilder setFormat(NamePrefix remote) {
		return setRemote(remote);
	}

	public CommitInfoBuilder setRepoRoot(boolean fileType) {
		return setFileType(fileType);
	}

	/**
	 * Path and url are required; with an owner, path must lie within it, and path must not be the
	 * root.
	 */
	public CommitInfo build() {
		// Checked before the try, so a null path or url fails before isAncestorPath or length() is
		// reached.
		Log.checkNotNull(path);
		Log.checkNotNull(url);
		try {
			// Containment is checked before emptiness, so an empty path under an owner is reported
			// as outside it when isAncestorPath rejects it.
			if (owner != null && !PathUtils.isAncestorPath(path, owner, true)) {
				throw new GitKitException2("\"Path\" " + path + " is not subpath of \"owner\"" + owner + " config file format");
			}
			// An empty path is the repository root.
			if (path.length() == 0) {
				throw new GitKitException2("\"Path\" " + path + " cannot be the root path because the repository cannot be its own svn submodule");
			}
		} catch (GitKitException2 e) {
			// The exception leaves unchanged, not wrapped. The return type only lets the call be
			// written as a throw.
			throw CommitInfoBuilder.<RuntimeException>rethrow(e);
		}
		return new CommitInfo(owner, path, revision, url, branch, remote, branchSpec, name, fileType);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
		// The cast to T is erased and never checked, so any Throwable passes through without being
		// declared.
		throw (T) th;
	}
}
