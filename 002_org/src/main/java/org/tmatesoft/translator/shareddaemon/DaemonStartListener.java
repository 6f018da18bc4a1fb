/*
 * Adds callbacks for the start and failure stages of the shared daemon to the binary-installation
 * events inherited from ResultListener.
 */
package org.tmatesoft.translator.shareddaemon;

import org.tmatesoft.translator.command.ResultListener;

public interface DaemonStartListener extends ResultListener {

    public void onInterrupted();
    public void onFailed();

    public void onStarting();
    public void onStarted(long pid);
}
