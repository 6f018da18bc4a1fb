/*
 * Implements the 'list' subcommand. It reads the repository paths from the scheduler directory's
 * config and prints each path that resolves to a repository. Paths that are missing, effectively
 * empty or fail to locate produce a console warning instead.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class CheckAction extends DaemonAction {
    
    protected CheckAction(DaemonCommand command) {
        super(command);
    }

    @Override
    public void run() {
        ConsolePrinter out = getCommand().getLog();

        SchedulerDirectory dir = getDirectory();

        DaemonConfig config = new DaemonConfig(dir.getConfigFile());
        List<File> dirs = config.getRepositories();
        for (File d : dirs) {
            // Forward slashes give every printed path one form on all platforms, so C:\repos\a
            // prints as C:/repos/a.
            String dirName = d.getAbsolutePath().replace(File.separatorChar, '/');
            // Missing or empty paths are reported without calling the locator.
            if (!d.exists() || FileUtil.isEffectivelyEmpty(d)) {
                out.warn("no repository at '%s': path does not exist or is an empty directory", dirName);
                continue;
            }
            try {
                RepositoryInfo loc = RepositoryLocator.locateRepository(d);
                // A null result prints nothing and raises no warning, so such a path is left out
                // of the listing.
                if (loc != null) {
                    out.info(dirName);
                }
            } catch (TranslatorException e) {
                // The failure is logged and warned about, and the loop continues with the
                // remaining paths.
                Log2.getInstance().logThrowable(e);
                out.warn("no repository at '%s': %s", dirName, e.getMessage());
            }
        }
    }

}
