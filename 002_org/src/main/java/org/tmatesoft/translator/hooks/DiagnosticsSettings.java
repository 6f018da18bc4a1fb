/*
 * Parses the options of the diagnostics command by resolving names against DiagnosticsHook's
 * definition. During initialization it requires --repository unless --noop is given. It turns
 * --times and --wait into integers, falling back to 8 and 30 when an option is missing or not a
 * number.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class DiagnosticsSettings extends AbstractCommand {

    @Override
    protected CommandOption findOption(String name, boolean actual) {
        return findOptionIn(name, actual, DiagnosticsHook.PROCESS_DEFINITION.getOptions());
    }

    @Override
    protected void initialize() throws FormattedMessageException {
        // requireOption is reached only when both --repository and --noop are absent, so --noop
        // alone is accepted.
        if (!hasOption(DiagnosticsHook.REPOSITORY_OPTION) && !hasOption(DiagnosticsHook.NOOP_OPTION)) {
            requireOption(DiagnosticsHook.REPOSITORY_OPTION);
        }
    }

    public File getRepositoryDir() {
        // With --noop and no --repository this value can be null, and new File(null) throws
        // NullPointerException, so call this only after the option is known to be set.
        String value = getValue(DiagnosticsHook.REPOSITORY_OPTION);
        return new File(value).getAbsoluteFile();
    }

    final int getTimes() {
        String value = getValue(DiagnosticsHook.TIMES_OPTION);
        // A value that is not a number is logged and falls back to 8, so "--times abc" gives 8. A
        // negative number is returned unchanged.
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.getInstance().logException(e);
            }
        }
        return 8;
    }

    final int getWaitMinutes() {
        String value = getValue(DiagnosticsHook.WAIT_OPTION);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.getInstance().logException(e);
            }
        }
        return 30;
    }

    final int getWaitMillis() {
        // For the default of 30 this is 30 * 60 * 1000 = 1,800,000. The multiplication is done in
        // int, so values above 35,791 minutes overflow.
        return getWaitMinutes() * 60 * 1000;
    }

    public DiagnosticsSettings(CommandLineInput input) throws TranslatorException {
        super(input);
    }
}
