package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.Phase;
import com.miratra.svngitkit.core.api.ProgressMonitor;
import com.miratra.svngitkit.core.exceptions.SvnGitCancelledException;

import org.tmatesoft.translator.util.CancelledException;

/**
 * Progress monitor that acts on only two things: the repository-verification status phase, and
 * cancellation from the conflict policy. Numeric progress is ignored.
 */
class VerifyingListener implements ProgressMonitor {
    final TranslationLocation location;
    final HookOptions options;
    final ConflictPolicy policy;

    VerifyingListener(final TranslationLocation location, final HookOptions options, final ConflictPolicy policy) {
        this.location = location;
        this.options = options;
        this.policy = policy;
    }

    public void onProgress(final long progress, final long total) {
    }

    @Override
    public void onStatus(final long current, final String name, final boolean finished, final Phase phase, final long context) {
        // The phase is matched by its text. A phase whose toString differs in any character will
        // not trigger onFinish.
        if (phase != null && "Error: potential corruption detected. Verifying repository...".equals(phase.toString())) {
            if (options != null) {
                options.onFinish();
            }
        }
    }

    @Override
    public void checkCancelled() {
        try {
            policy.checkCancelled();
        } catch (CancelledException e) {
            // The policy's cancellation becomes the kit's cancelled exception so the running
            // operation stops. Only the message is carried over.
            throw new SvnGitCancelledException(e.getMessage());
        }
    }
}
