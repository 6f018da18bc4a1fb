/*
 * Base for operations on a GitContext: run calls beforePerform, replaces a null listener with
 * SyncListener.NONE and calls execute, which reloads the repository when lockRequired is set
 * before calling perform. The constructor sets lockRequired and calls init before the three
 * fields, all the same GitContext, are assigned, so an init override sees them as null.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

public abstract class AbstractSvnOperation {

    protected final GitContext repository;
    protected final GitContext context;
    protected final GitContext gitContext;
    protected boolean lockRequired;

    public AbstractSvnOperation(GitContext r) {
        setLockRequired(true);
        init();
        this.repository = r;
        this.context = r;
        this.gitContext = r;
    }

    public void run(SyncListener listener) {
        beforePerform();
        if (listener == null) {
            listener = SyncListener.NONE;
        }
        execute(listener);
    }

    public void apply(SyncListener listener) {
        run(listener);
    }

    /**
     * Calling this directly skips beforePerform and hands a null listener straight to perform.
     */
    public void execute(SyncListener listener) {
        if (lockRequired) {
        	repository.reloadRepository();
        }
        perform(listener);
    }

    public void setLockRequired(boolean lockRequired) {
        this.lockRequired = lockRequired;
    }

    abstract protected void perform(SyncListener listener);
    protected void init() {
    }

    abstract protected void beforePerform();
}
