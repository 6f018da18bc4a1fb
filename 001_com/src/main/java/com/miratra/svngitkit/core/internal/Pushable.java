package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.PushTask;
import com.miratra.svngitkit.core.fetch.Ref2;

/**
 * Maps a ref to the push task that handles it.
 */
public interface Pushable {
	// One slot under the names its callers and implementers use (RepositorySession.forRef,
	// PushOperation.newPushContext, PushPlanner calls getPushTask): an implementer gives one of them.
	default PushTask resolveRef(Ref2 ref) {
		return getPushTask(ref);
	}

	default PushTask getPushTask(Ref2 ref) {
		return forRef(ref);
	}

	default PushTask forRef(Ref2 ref) {
		return newPushContext(ref);
	}

	default PushTask newPushContext(Ref2 ref) {
		return resolveRef(ref);
	}
}
