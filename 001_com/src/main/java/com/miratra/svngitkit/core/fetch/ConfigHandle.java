/*
 * Holds the fetch settings as mutable fields and moves them to and from a JGit Config section,
 * optionally under a subsection. A new instance starts from resetDefaults. load overwrites fields
 * from the config, save writes them back, and copy gives an instance with its own merge-parent
 * list. Defaults differ by path: four booleans start true in a new instance but read as false from
 * a config that lacks the key, and targetMinimalRevision starts at 0 but loads as -1.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.ArrayList;
import java.util.Collection;

import com.miratra.svngitkit.core.error.PatternException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.Nullable;

public class ConfigHandle {

	private boolean glueFeature;

	private boolean sendCopyFroms;

	/**
	 * -1 means unset: save writes neither value when it is -1, and load yields -1 for a missing
	 * key.
	 */
	private long targetRevision, targetMinimalRevision;

	private boolean useLastModifiedRevision;

	private boolean gitSvnCompatibleParentSearching;

	private boolean skipUuidCheck;

	private boolean createEmptyDirectories;

	/**
	 * Null until set or loaded; resetDefaults leaves it null.
	 */
	private Collection<CommitId> substituteMergeParents;

	/**
	 * Follows the same -1 unset convention as targetRevision in load and save.
	 */
	private long substituteRevision;

	private Ref2 localBranchToCheckout;

	private BranchBinding branchBindingToCheckout;

	private boolean optimizeMinimalRevisionFetch;

	public ConfigHandle() {
		resetDefaults();
	}

	public void setLocalBranchToCheckout(Ref2 ref) {
		localBranchToCheckout = ref;
	}

	public void setBranchBindingToCheckout(BranchBinding branchBinding) {
		this.branchBindingToCheckout = branchBinding;
	}

	public void setGlueFeature(boolean glueFeature) {
		this.glueFeature = glueFeature;
	}

	public void setSendCopyFroms(boolean sendCopyFroms) {
		this.sendCopyFroms = sendCopyFroms;
	}

	public void setTargetRevision(long targetRevision) {
		this.targetRevision = targetRevision;
	}

	public void setTargetMinimalRevision(long targetMinimalRevision) {
		this.targetMinimalRevision = targetMinimalRevision;
	}

	public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
		this.useLastModifiedRevision = useLastModifiedRevision;
	}

	public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
		this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
	}

	public void setSkipUuidCheck(boolean skipUuidCheck) {
		this.skipUuidCheck = skipUuidCheck;
	}

	public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
		this.createEmptyDirectories = createEmptyDirectories;
	}

	/**
	 * Keeps the caller's collection object itself; only copy makes a separate list.
	 */
	public void setSubstituteMergeParents(Collection<CommitId> substituteMergeParents) {
		this.substituteMergeParents = substituteMergeParents;
	}

	public void setSubstituteRevision(long substituteRevision) {
		this.substituteRevision = substituteRevision;
	}

	public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
		this.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
	}

	@Nullable
	public Ref2 getLocalBranchToCheckout() {
		return localBranchToCheckout;
	}

	@Nullable
	public BranchBinding getBranchBindingToCheckout() {
		return branchBindingToCheckout;
	}

	public boolean isGlueFeature() {
		return glueFeature;
	}

	public boolean isSendCopyFroms() {
		return sendCopyFroms;
	}

	public long getTargetRevision() {
		return targetRevision;
	}

	public long getTargetMinimalRevision() {
		return targetMinimalRevision;
	}

	public boolean isUseLastModifiedRevision() {
		return useLastModifiedRevision;
	}

	public boolean isGitSvnCompatibleParentSearching() {
		return gitSvnCompatibleParentSearching;
	}

	public boolean isSkipUuidCheck() {
		return skipUuidCheck;
	}

	public boolean isCreateEmptyDirectories() {
		return createEmptyDirectories;
	}

	/**
	 * Returns the held collection itself, not a copy, and may return null.
	 */
	public Collection<CommitId> getSubstituteMergeParents() {
		return substituteMergeParents;
	}

	public long getSubstituteRevision() {
		return substituteRevision;
	}

	public boolean isOptimizeMinimalRevisionFetch() {
		return optimizeMinimalRevisionFetch;
	}

	/**
	 * Any failure inside, whether from Ref2.fromName, BranchBinding.parse, CommitId.parse or a
	 * Config getter, is rethrown as a PatternException wrapping it; fields assigned before the
	 * failure keep their new values.
	 */
	@SneakyThrows
	public void load(Config config, String section, @Nullable String subsection) {
		try {
			localBranchToCheckout = Ref2.fromName(config.getString(section, subsection, "localBranchToCheckout"));
			branchBindingToCheckout = BranchBinding.parse(config.getString(section, subsection, "branchBindingToCheckout"));
			glueFeature = config.getBoolean(section, subsection, "glueFeature", false);
			sendCopyFroms = config.getBoolean(section, subsection, "sendCopyFroms", false);
			targetRevision = config.getLong(section, subsection, "targetRevision", -1);
			targetMinimalRevision = config.getLong(section, subsection, "targetMinimalRevision", -1);
			useLastModifiedRevision = config.getBoolean(section, subsection, "useLastModifiedRevision", true);
			gitSvnCompatibleParentSearching = config.getBoolean(section, subsection, "gitSvnCompatibleParentSearching", false);
			skipUuidCheck = config.getBoolean(section, subsection, "skipUuidCheck", false);
			createEmptyDirectories = config.getBoolean(section, subsection, "createEmptyDirectories", false);

			// When the key is absent the current list is kept, not cleared, so a value from an
			// earlier set or load survives.
			String parents = config.getString(section, subsection, "substituteMergeParents");
			if (parents != null) {
				// Drops the last character, the ';' that save puts after every id, then splits:
				// "a;b;" becomes "a;b", then the parts a and b.
				String[] parts = parents.substring(0, parents.length() - 1).split(";");
				substituteMergeParents = new ArrayList<CommitId>();
				for (String part : parts) {
					substituteMergeParents.add(CommitId.parse(part));
				}
			}
			substituteRevision = config.getLong(section, subsection, "substituteRevision", -1);
			optimizeMinimalRevisionFetch = config.getBoolean(section, subsection, "optimizeMinimalRevisionFetch", false);
		} catch (Exception e) {
			throw new PatternException(e);
		}
	}

	/**
	 * Skips a -1 targetRevision, targetMinimalRevision or substituteRevision and a null
	 * substituteMergeParents, so the config keeps whatever it already held for those keys; every
	 * other field is always written.
	 */
	public void save(Config config, String section, @Nullable String subsection) {
		config.setString(section, subsection, "localBranchToCheckout", localBranchToCheckout == null ? null : localBranchToCheckout.getName());
		config.setString(section, subsection, "branchBindingToCheckout", branchBindingToCheckout == null ? null : branchBindingToCheckout.toString());
		config.setBoolean(section, subsection, "glueFeature", glueFeature);
		config.setBoolean(section, subsection, "sendCopyFroms", sendCopyFroms);
		if (targetRevision != -1) {
			config.setLong(section, subsection, "targetRevision", targetRevision);
		}
		if (targetMinimalRevision != -1) {
			config.setLong(section, subsection, "targetMinimalRevision", targetMinimalRevision);
		}
		config.setBoolean(section, subsection, "useLastModifiedRevision", useLastModifiedRevision);
		config.setBoolean(section, subsection, "gitSvnCompatibleParentSearching", gitSvnCompatibleParentSearching);
		config.setBoolean(section, subsection, "skipUuidCheck", skipUuidCheck);
		config.setBoolean(section, subsection, "createEmptyDirectories", createEmptyDirectories);
		// Each id is followed by ';', the last one included, which is the form load expects when
		// it strips the final character.
		if (substituteMergeParents != null) {
			StringBuilder sb = new StringBuilder();
			for (CommitId parentId : substituteMergeParents) {
				sb.append(parentId).append(';');
			}
			config.setString(section, subsection, "substituteMergeParents", sb.toString());
		}
		if (substituteRevision != -1) {
			config.setLong(section, subsection, "substituteRevision", substituteRevision);
		}
		config.setBoolean(section, subsection, "optimizeMinimalRevisionFetch", optimizeMinimalRevisionFetch);
	}

	/**
	 * Assigns all thirteen fields, so no constructor default leaks through; the Ref2,
	 * BranchBinding and CommitId objects are shared, and only the list holding the ids is new.
	 */
	public ConfigHandle copy() {
		final ConfigHandle result = new ConfigHandle();
		result.localBranchToCheckout = localBranchToCheckout;
		result.branchBindingToCheckout = branchBindingToCheckout;
		result.glueFeature = glueFeature;
		result.sendCopyFroms = sendCopyFroms;
		result.targetRevision = targetRevision;
		result.targetMinimalRevision = targetMinimalRevision;
		result.useLastModifiedRevision = useLastModifiedRevision;
		result.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
		result.skipUuidCheck = this.skipUuidCheck;
		result.createEmptyDirectories = this.createEmptyDirectories;
		if (substituteMergeParents == null) {
			result.substituteMergeParents = null;
		} else {
			result.substituteMergeParents = new ArrayList<CommitId>();
			result.substituteMergeParents.addAll(this.substituteMergeParents);
		}
		result.substituteRevision = substituteRevision;
		result.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
		return result;
	}

	/**
	 * Called only from the constructor; substituteMergeParents stays null, and
	 * targetMinimalRevision starts at 0 rather than the -1 that load uses for a missing key.
	 */
	private void resetDefaults()
	{
		localBranchToCheckout = Ref2.master;
		branchBindingToCheckout = null;
		targetRevision = -1;
		targetMinimalRevision = 0;
		gitSvnCompatibleParentSearching = true;
		glueFeature = true;
		sendCopyFroms = true;
		substituteRevision = -1;
		skipUuidCheck = false;
		createEmptyDirectories = true;
		useLastModifiedRevision = true;
		optimizeMinimalRevisionFetch = false;
	}
}
