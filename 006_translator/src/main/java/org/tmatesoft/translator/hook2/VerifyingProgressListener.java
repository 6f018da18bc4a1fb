/*
 * Provides the same cancellation bridging as VerifyingListener and also reports progress. When the
 * phase is the GitPushOperation built-diff message, it calls options.onProgress with 0 and the
 * callback's context value; on the corruption-verifying phase text it calls options.onFinish.
 * Unlike VerifyingListener it does not check options for null, so options must be non-null
 * whenever either phase arrives.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;

import org.tmatesoft.translator.push.GitPushOperation;

class VerifyingProgressListener implements CommitOption {
    final TranslationLocation location;
    final HookOptions options;
    final ConflictPolicy policy;

    VerifyingProgressListener(final TranslationLocation location, final HookOptions options, final ConflictPolicy policy) {
        this.location = location;
        this.options = options;
        this.policy = policy;
    }

    public void onRange(final long progress, final long total) {
    }

    @Override
    public void onEntry(final long current, final String name, final boolean finished, final NotificationMessage phase, final long context) {
        // Identity comparison: only the BUILT_DIFF_MESSAGE instance itself matches, and it is
        // tested before the text comparison.
        if (phase == GitPushOperation.BUILT_DIFF_MESSAGE) {
            options.onProgress(0L, context);
        } else if (phase != null && "Error: potential corruption detected. Verifying repository...".equals(phase.toString())) {
            options.onFinish();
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
