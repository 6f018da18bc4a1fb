package org.tmatesoft.translator.task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.cli.MapCommand;
import org.tmatesoft.translator.cli.MapListener;
import org.tmatesoft.translator.cli.MapTarget;
import org.tmatesoft.translator.scheduler.BackgroundTask;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The map job run on the daemon's scheduler: for every configured repository, maps the author or
 * the targets to the other side and reports the results to each listener, as the map command
 * does for the whole configuration.
 */
public class MapTask extends BackgroundTask<Void> {

    @Nullable
    private final String author;
    @NotNull
    private final List<MapTarget> targets;
    @NotNull
    private final List<MapListener> listeners;

    public MapTask(@Nullable String author, @Nullable List<MapTarget> targets) {
        this.author = author;
        this.targets = targets == null ? Collections.<MapTarget>emptyList() : targets;
        this.listeners = new ArrayList<MapListener>();
    }

    public void addListener(@NotNull MapListener listener) {
        listeners.add(listener);
    }

    @Override
    public Void call() throws TranslatorException {
        final Config2 config = getDaemon().getOwner().getConfig();
        for (MapListener listener : listeners) {
            listener.startMap();
            for (File repository : MapCommand.collectConfiguredFiles(config)) {
                MapCommand.processFile(config, targets, repository, author, false, false, listener);
            }
            listener.stopMap();
        }
        return null;
    }
}
