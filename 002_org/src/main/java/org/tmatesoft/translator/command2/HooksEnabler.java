/*
 * Commit mode that switches hooks on or off for a local file-system SVN repository, using flags
 * from the commit translator's settings; it leaves other repository kinds untouched.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.fetch.CommitMode;

import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * @noinspection FieldCanBeLocal
 */
class HooksEnabler implements CommitMode {

  final CommitTranslator settings;

  HooksEnabler(CommitTranslator settings) {
    this.settings = settings;
  }

  /**
   * When forLoad is true the hook flag is the skipBinary setting; otherwise it is the ignoreMerges
   * setting.
   */
  public void apply(SVNRepository repository, boolean forLoad) {
    if (!(repository instanceof FSRepository)) {
      return;
    }
    ((FSRepository) repository).setHooksEnabled(forLoad
        ? settings.skipBinary()
        : settings.ignoreMerges());
  }
}
