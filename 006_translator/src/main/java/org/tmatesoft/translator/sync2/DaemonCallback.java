package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.cli.VersionChoice;
import org.tmatesoft.translator.util.Version;

/**
 * Told how the start of a shared daemon goes (twin of 002 shareddaemon.DaemonStartListener).
 */
public interface DaemonCallback extends VersionChoice {

    void start();

    /**
     * The daemon runs; its version as it reports it.
     */
    void finish(@Nullable Version version);

    /**
     * An interrupted start. fail covers a start that ended in error.
     */
    void cancel();

    void fail();
}
