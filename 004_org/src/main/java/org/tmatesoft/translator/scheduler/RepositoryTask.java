/*
 * Background task that runs MapCommand.processFile once per repository path in the scheduler
 * config, with the same filter string, target list and MapListener each time. Paths are processed
 * in config order using a single default platform. Any exception from processFile ends the run.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.cli.MapCommand;
import org.tmatesoft.translator.cli.MapListener;
import org.tmatesoft.translator.cli.MapTarget;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryTask extends BackgroundTask<Void> {
    
    private final String filter;
    private final List<MapTarget> filters;
    private MapListener options;
    
    public RepositoryTask(String filter, List<MapTarget> filters) {
        this.filter = filter;
        this.filters = filters;
        options = MapListener.EMPTY;
    }
    
    public void setOptions(MapListener options) {
        // Null becomes MapListener.EMPTY, so processFile never receives a null listener.
        this.options = options != null ? options : MapListener.EMPTY;
    }
    
    public Void execute() throws TranslatorException {
        SchedulerDirectory dir = SchedulerDirectory.open(getDirectory());
        DaemonConfig config = new DaemonConfig(dir.getConfigFile());
        
        List<File> dirs = config.getRepositories();
        // One platform instance is shared by every path in the loop.
        Platform2 platform = Platform2.createDefault();
        
        for (File d : dirs) {
            MapCommand.processFile(platform, filters, d, filter, false, false, options);
        }
        
        return null;
    }

    @Override
    public Void call() throws TranslatorException {
        return execute();
    }

}
