/*
 * Runs the full SynchronizeTask with repair allowed, then disposes the config model's sessions and
 * uninstalls the context; a failure in that cleanup step is logged rather than thrown, so a
 * completed sync still succeeds.
 */
package org.tmatesoft.translator.sync2;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class InitialSynchronizeTask extends SynchronizeTask {

    public InitialSynchronizeTask(SvnGitRepository context) {
        super(context);
    }

    @Override
    protected boolean allowsRepair() {
        return true;
    }

    @Override
    public void execute() throws TranslatorException {
        super.execute();
        try {
            disposeSessions(getContext().getConfigModel());
            getContext().uninstall();
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
    }
}
