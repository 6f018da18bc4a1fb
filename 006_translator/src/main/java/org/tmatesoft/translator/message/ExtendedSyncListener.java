/*
 * Adds a flush call to the SyncListener callbacks; each implementation decides what it does.
 */
package org.tmatesoft.translator.message;

public interface ExtendedSyncListener extends SyncListener {

  void flush();

}
