/*
 * Progress callback for a translation run that reacts to only one phase message and forwards
 * cancellation checks. When the phase text matches the corruption-verifying message, it calls
 * options.onFinish, skipping the call if options is null. checkCancelled converts this package's
 * CancelledException into the library's CancelledException, keeping the message.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;


class VerifyingListener implements CommitOption {
    final TranslationLocation location;
    final HookOptions options;
    final ConflictPolicy policy;

    VerifyingListener(final TranslationLocation location, final HookOptions options, final ConflictPolicy policy) {
        this.location = location;
        this.options = options;
        this.policy = policy;
    }

    /**
     * Range updates have no effect on this listener.
     */
    public void onRange(final long progress, final long total) {
    }

    @Override
    public void onEntry(final long current, final String name, final boolean finished, final NotificationMessage phase, final long context) {
        // Exact string comparison on phase.toString(), so any change to that text stops onFinish
        // from being called.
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
        } catch (org.tmatesoft.translator.util.CancelledException e) {
            throw new CancelledException(e.getMessage());
        }
    }
}
