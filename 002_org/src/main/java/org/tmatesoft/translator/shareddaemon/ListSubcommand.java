/*
 * Prints the path of each repository registered in the shared daemon config that opens
 * successfully. It prints an error line for each missing, empty or unopenable one and goes on with
 * the rest.
 */
package org.tmatesoft.translator.shareddaemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class ListSubcommand extends DaemonSubcommand {

    protected ListSubcommand(SharedDaemonCommand command) {
        super(command);
    }

    @Override
    public void execute() {
        ConsolePrinter printer = getCommand().getLog();
        SharedDaemonRepository home = getHome();
        DaemonConfig config = new DaemonConfig(home.getConfigFile());
        List repositories = config.getRepositories();
        for (Object repoObj : repositories) {
            File repository = (File)repoObj;
            // Printed with forward slashes, the same form in which the config stores entries.
            String repoPath = repository.getAbsolutePath().replace(File.separatorChar, '/');
            if (!repository.exists() || FileUtil.isEffectivelyEmpty(repository)) {
                printer.printError("no repository at '%s': path does not exist or is an empty directory", repoPath);
                continue;
            }
            try {
                // A null result from open prints nothing, neither a path nor an error.
                if (RepositoryOpener.open(repository) != null) {
                    printer.printLine(repoPath);
                }
            } catch (TranslatorException e) {
                // The full exception goes to the log, while the console gets only its message.
                Log.getInstance().logException(e);
                printer.printError("no repository at '%s': %s", repoPath, e.getMessage());

            }
        }
    }
}
