package org.tmatesoft.translator.task;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.cli.MapListener;
import org.tmatesoft.translator.cli.MapTarget;
import org.tmatesoft.translator.scheduler.RepositoryTask;

/**
 * The map job run on the shared daemon's scheduler for the REST endpoint: scheduler.RepositoryTask
 * under the name TsRestResource uses (maps the author or the targets in every repository of the
 * shared daemon directory and reports to the listener).
 */
public class MapTask extends RepositoryTask {

    /**
     * Either argument may be null; both are passed unchanged to RepositoryTask.
     */
    public MapTask(@Nullable String author, @Nullable List<MapTarget> targets) {
        super(author, targets);
    }

    /**
     * The listener is handed on through setOptions, so the task's own handling of options decides
     * where reports go.
     */
    public void addListener(@NotNull MapListener listener) {
        setOptions(listener);
    }
}
