package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.ErrorReportFileException;

/**
 * Commit hooks refuse to run when the error report says SVN is disabled.
 */
public abstract class CommitHookBase extends HookRunner {
    protected CommitHookBase(DaemonConfig config, CommandDescriptor descriptor) {
        super(config, descriptor);
    }

    @Override
    protected void verifyLicense(ErrorReport errorReport) throws ErrorReportFileException {
        if (!errorReport.isSvnEnabled()) {
            throw new ErrorReportFileException(getRepositoryDir(), errorReport);
        }
    }
}
