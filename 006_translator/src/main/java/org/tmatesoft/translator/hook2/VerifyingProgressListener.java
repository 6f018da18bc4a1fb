package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.Phase;
import com.miratra.svngitkit.core.api.ProgressMonitor;
import com.miratra.svngitkit.core.exceptions.SvnGitCancelledException;

import org.tmatesoft.translator.push.SyncPhase;
import org.tmatesoft.translator.util.CancelledException;

/**
 * Same as VerifyingListener, but it also reports the start of a sync phase to the hook options.
 */
class VerifyingProgressListener implements ProgressMonitor {
    final TranslationLocation location;
    final HookOptions options;
    final ConflictPolicy policy;

    VerifyingProgressListener(final TranslationLocation location, final HookOptions options, final ConflictPolicy policy) {
        this.location = location;
        this.options = options;
        this.policy = policy;
    }

    public void onProgress(final long progress, final long total) {
    }

    @Override
    public void onStatus(final long current, final String name, final boolean finished, final Phase phase, final long context) {
        if (phase == SyncPhase.START) {
            // Progress starts at zero, with the status context value passed as the total.
            options.onProgress(0L, context);
        } else if (phase != null && "Error: potential corruption detected. Verifying repository...".equals(phase.toString())) {
            // The phase is matched by its exact text, as in VerifyingListener.
            options.onFinish();
        }
    }

    @Override
    public void checkCancelled() {
        try {
            policy.checkCancelled();
        } catch (CancelledException e) {
            // The policy's cancellation is rethrown as the kit's cancelled exception, keeping only
            // the message.
            throw new SvnGitCancelledException(e.getMessage());
        }
    }
}
