package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.PushTask;
import com.miratra.svngitkit.core.fetch.Ref2;

/**
 * Maps a ref to the push task that handles it.
 */
public interface Pushable {
	PushTask resolveRef(Ref2 ref);
}
