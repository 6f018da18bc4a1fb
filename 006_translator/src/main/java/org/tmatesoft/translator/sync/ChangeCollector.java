/*
 * Wraps a HookOptions callback so that a fetch can forward every progress event to it while
 * keeping a list of the commit records reported along the way. The caller reads collected after
 * the run.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.hook2.ProgressObserver;
import org.tmatesoft.translator.hook2.SkippedCommit;

class ChangeCollector implements ProgressObserver, HookOptions {

    /**
     * Never null. A null constructor argument is replaced by NO_OP, so the forwarding methods
     * below need no null checks.
     */
    private final HookOptions delegate;
    final List<CommitRecord> collected;

    public ChangeCollector(HookOptions delegate) {
        this.delegate = delegate == null ? NO_OP : delegate;
        this.collected = new ArrayList<>();
    }

    @Override
    public void onCommitRecord(CommitRecord commitRecord) {
        // Null and empty records are forwarded but not kept. The delegate gets this callback only
        // when it also implements ProgressObserver; the other four callbacks go to it
        // unconditionally.
        if (commitRecord != null && !commitRecord.isEmpty()) {
            collected.add(commitRecord);
        }
        if (delegate instanceof ProgressObserver) {
            ((ProgressObserver) delegate).onCommitRecord(commitRecord);
        }
    }

    @Override
    public void onComplete(@NotNull SkippedCommit notice) {
        delegate.onComplete(notice);
    }

    @Override
    public void onProgress(long progress, long maximum) {
        delegate.onProgress(progress, maximum);
    }

    @Override
    public void onChange(@NotNull MappingEvent message) {
        delegate.onChange(message);
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
    }
}
