package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.applypatch.MappingListener;
import org.tmatesoft.translator.applypatch.PatchApplier;
import org.tmatesoft.translator.applypatch.PatchEntry;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Applies the given patch entries and filter to every configured repository in turn. An exception
 * stops processing of the remaining repositories.
 */
public class RepositoryTask extends BackgroundTask<Void> {
    
    private final String filter;
    private final List<PatchEntry> filters;
    private MappingListener options;
    
    public RepositoryTask(String filter, List<PatchEntry> filters) {
        this.filter = filter;
        this.filters = filters;
        options = MappingListener.EMPTY;
    }
    
    public void setOptions(MappingListener options) {
        // Null falls back to the empty listener, so apply() always receives one.
        this.options = options != null ? options : MappingListener.EMPTY;
    }
    
    public Void execute() throws TranslatorException {
        SchedulerDirectory dir = SchedulerDirectory.open(getDirectory());
        DaemonConfig config = new DaemonConfig(dir.getConfigFile());
        
        List<File> dirs = config.getRepositories();
        Platform2 platform = Platform2.createDefault();
        
        for (File d : dirs) {
            PatchApplier.apply(platform, filters, d, filter, false, false, options);
        }
        
        return null;
    }

    @Override
    public Void call() throws TranslatorException {
        return execute();
    }

}
