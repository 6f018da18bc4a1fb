/*
 * Immutable record of one submodule as a status scan reports it: its status, stored configuration,
 * local and remote revisions and two flags. The reconfigure and update operations read the status
 * and configuration from it to decide what to do with each submodule.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo;

public class SubmoduleEntry {
	private final SubmoduleStatus status;
	private final CommitId localRevision;
	private final CommitId remoteRevision;
	private final boolean pinned;
	private final boolean required;
	private final CommitInfo info;
	private final RefSpec layout;

	/**
	 * The config argument is stored as info and the repository argument as layout.
	 */
	public SubmoduleEntry(SubmoduleStatus status, CommitInfo config, RefSpec repository, CommitId localRevision, CommitId remoteRevision, boolean pinned, boolean required) {
		this.status = status;
		info = config;
		layout = repository;
		this.localRevision = localRevision;
		this.remoteRevision = remoteRevision;
		this.pinned = pinned;
		this.required = required;
	}

	public SubmoduleStatus getStatus() {
		return status;
	}

	public CommitInfo getInfo() {
		return info;
	}

	public RefSpec getLayout() {
		return layout;
	}

	public CommitId getLocalRevision() {
		return localRevision;
	}

	public CommitId getRemoteRevision() {
		return remoteRevision;
	}

	public boolean isPinned() {
		return pinned;
	}

	public boolean isRequired() {
		return required;
	}
}
