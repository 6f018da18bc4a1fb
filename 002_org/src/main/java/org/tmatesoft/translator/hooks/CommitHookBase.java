/*
 * Base class for commit hook tasks. It passes the environment and settings up to HookTask and
 * overrides requireSuccess so that an error report without SVN enabled stops the hook.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.hook.HookSettings;
import org.tmatesoft.translator.hook.HookTask;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.ErrorReportFileException;

public abstract class CommitHookBase<P extends HookSettings> extends HookTask<P> {
    protected CommitHookBase(HookEnvironment config, P descriptor) {
        super(config, descriptor);
    }

    @Override
    protected void requireSuccess(ErrorReport errorReport) throws ErrorReportFileException {
        // When SVN is not enabled in the report, this throws an ErrorReportFileException tied to
        // the daemon config directory. Otherwise the method returns and the hook continues.
        if (!errorReport.isSvnEnabled()) {
            throw new ErrorReportFileException(getDaemonConfig().getDirectory(), errorReport);
        }
    }
}
