package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.PatternException;

import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Config;

/**
 * Settings of one fetch (FetchOperation reads them, DetachedFetchTask keeps them in the detached
 * section of the metadata config). A new instance starts from the defaults below. The same keys as
 * the fetch settings of a GitSvnRepository (fetch.ConfigHandle), so both read one saved section.
 */
public class FetchRequest {

	private RefSpec2 headRef;

	private Branch branch;

	private boolean glueRevisions;

	private boolean copyFromAllowed;

	/**
	 * -1 means unset (the head for the target revision). writeTo skips such values.
	 */
	private long targetRevision, startRevision;

	private boolean startFromLastChange;

	private boolean targetPath;

	private boolean skipPrepare;

	private boolean fetchTrunk;

	private Collection refFilter;

	private long revisionLimit;

	private boolean detectBranches;

	public FetchRequest() {
		headRef = RefSpec2.MASTER;
		branch = null;
		targetRevision = -1;
		startRevision = 0;
		targetPath = true;
		glueRevisions = true;
		copyFromAllowed = true;
		revisionLimit = -1;
		skipPrepare = false;
		fetchTrunk = true;
		startFromLastChange = true;
		detectBranches = false;
	}

	// Setters, in the order FetchOperation forwards them.

	public void setPathFilter(RefSpec2 ref) {
		headRef = ref;
	}

	public void setBranchRules(Branch branch) {
		this.branch = branch;
	}

	public void setPreserveTags(boolean glueRevisions) {
		this.glueRevisions = glueRevisions;
	}

	public void setFollowCopies(boolean copyFromAllowed) {
		this.copyFromAllowed = copyFromAllowed;
	}

	public void setFromRevision(long targetRevision) {
		this.targetRevision = targetRevision;
	}

	public void setToRevision(long startRevision) {
		this.startRevision = startRevision;
	}

	public void setIncludeMerges(boolean startFromLastChange) {
		this.startFromLastChange = startFromLastChange;
	}

	public void setFetchTags(boolean targetPath) {
		this.targetPath = targetPath;
	}

	public void setFetchBranches(boolean skipPrepare) {
		this.skipPrepare = skipPrepare;
	}

	public void setFetchTrunk(boolean fetchTrunk) {
		this.fetchTrunk = fetchTrunk;
	}

	public void setRefs(Collection refFilter) {
		this.refFilter = refFilter;
	}

	public void setLimit(long revisionLimit) {
		this.revisionLimit = revisionLimit;
	}

	public void setIncludeProps(boolean detectBranches) {
		this.detectBranches = detectBranches;
	}

	/**
	 * The target revision under the names DetachedFetchTask and SubmoduleUpdate use.
	 */
	public void setRevision(long targetRevision) {
		setFromRevision(targetRevision);
	}

	public void setEnd(long targetRevision) {
		setFromRevision(targetRevision);
	}

	// Getters.

	public RefSpec2 getHeadRef() {
		return headRef;
	}

	public RefSpec2 getRef() {
		return headRef;
	}

	public Branch getBranch() {
		return branch;
	}

	public boolean isGlueRevisions() {
		return glueRevisions;
	}

	public boolean isCopyFromAllowed() {
		return copyFromAllowed;
	}

	public long getTargetRevision() {
		return targetRevision;
	}

	public long getRevision() {
		return targetRevision;
	}

	public long getStartRevision() {
		return startRevision;
	}

	public boolean isStartFromLastChange() {
		return startFromLastChange;
	}

	public boolean getTargetPath() {
		return targetPath;
	}

	public boolean isSkipPrepare() {
		return skipPrepare;
	}

	public Collection getRefFilter() {
		return refFilter;
	}

	public long getRevisionLimit() {
		return revisionLimit;
	}

	public boolean isDetectBranches() {
		return detectBranches;
	}

	@SneakyThrows
	public void readFrom(Config config, String section, String subsection) {
		try {
			headRef = RefSpec2.of(config.getString(section, subsection, "localBranchToCheckout"));
			branch = Branch.parse(config.getString(section, subsection, "branchBindingToCheckout"));
			glueRevisions = config.getBoolean(section, subsection, "glueFeature", false);
			copyFromAllowed = config.getBoolean(section, subsection, "sendCopyFroms", false);
			targetRevision = config.getLong(section, subsection, "targetRevision", -1);
			startRevision = config.getLong(section, subsection, "targetMinimalRevision", -1);
			startFromLastChange = config.getBoolean(section, subsection, "useLastModifiedRevision", true);
			targetPath = config.getBoolean(section, subsection, "gitSvnCompatibleParentSearching", false);
			skipPrepare = config.getBoolean(section, subsection, "skipUuidCheck", false);
			fetchTrunk = config.getBoolean(section, subsection, "createEmptyDirectories", false);
			// An absent key leaves the current list as it is.
			final String parents = config.getString(section, subsection, "substituteMergeParents");
			if (parents != null) {
				refFilter = new ArrayList();
				for (final String part : parents.split(";")) {
					if (part.length() > 0) {
						refFilter.add(CommitId.parse(part));
					}
				}
			}
			revisionLimit = config.getLong(section, subsection, "substituteRevision", -1);
			detectBranches = config.getBoolean(section, subsection, "optimizeMinimalRevisionFetch", false);
		} catch (Exception e) {
			throw new PatternException(e);
		}
	}

	/**
	 * -1 revisions and a null list are not written.
	 */
	public void writeTo(Config config, String section, String subsection) {
		config.setString(section, subsection, "localBranchToCheckout", headRef == null ? null : headRef.getName());
		config.setString(section, subsection, "branchBindingToCheckout", branch == null ? null : branch.toString());
		config.setBoolean(section, subsection, "glueFeature", glueRevisions);
		config.setBoolean(section, subsection, "sendCopyFroms", copyFromAllowed);
		if (targetRevision != -1) {
			config.setLong(section, subsection, "targetRevision", targetRevision);
		}
		if (startRevision != -1) {
			config.setLong(section, subsection, "targetMinimalRevision", startRevision);
		}
		config.setBoolean(section, subsection, "useLastModifiedRevision", startFromLastChange);
		config.setBoolean(section, subsection, "gitSvnCompatibleParentSearching", targetPath);
		config.setBoolean(section, subsection, "skipUuidCheck", skipPrepare);
		config.setBoolean(section, subsection, "createEmptyDirectories", fetchTrunk);
		if (refFilter != null) {
			final StringBuilder sb = new StringBuilder();
			for (final Object parent : refFilter) {
				sb.append(parent).append(';');
			}
			config.setString(section, subsection, "substituteMergeParents", sb.toString());
		}
		if (revisionLimit != -1) {
			config.setLong(section, subsection, "substituteRevision", revisionLimit);
		}
		config.setBoolean(section, subsection, "optimizeMinimalRevisionFetch", detectBranches);
	}

	/**
	 * The ref filter goes into a new list; refs and branches are shared.
	 */
	public FetchRequest copy() {
		final FetchRequest result = new FetchRequest();
		result.headRef = headRef;
		result.branch = branch;
		result.glueRevisions = glueRevisions;
		result.copyFromAllowed = copyFromAllowed;
		result.targetRevision = targetRevision;
		result.startRevision = startRevision;
		result.startFromLastChange = startFromLastChange;
		result.targetPath = targetPath;
		result.skipPrepare = skipPrepare;
		result.fetchTrunk = fetchTrunk;
		result.refFilter = refFilter == null ? null : new ArrayList(refFilter);
		result.revisionLimit = revisionLimit;
		result.detectBranches = detectBranches;
		return result;
	}
}
