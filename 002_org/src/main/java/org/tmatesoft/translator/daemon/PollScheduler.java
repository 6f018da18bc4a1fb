/*
 * A background daemon thread loops forever, and each pass does three things. It reads the shared
 * daemon configuration, fetches every listed repository whose lock file is absent, then sleeps for
 * what is left of the configured fetch interval. A failure on one repository is logged, and the
 * pass moves on to the next one. While a pass runs the idle flag is false, and while the thread
 * sleeps it is true.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.shareddaemon.DaemonConfig;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Poll scheduler. This thread polls the repositories of the shared daemon every configured
 * interval, skipping repositories that are busy. If polling fails it waits 60 seconds.
 */
public class PollScheduler extends Thread {
  
  /**
   * Default sleep, used when pollRepositories throws: delay keeps this value unless the call
   * returns normally.
   */
  private static final long IDLE_INTERVAL_MS = 60000L;
  
  private final AtomicBoolean idle;
  private final File repositoryDir;
  private final Daemon settings;

  public PollScheduler(Daemon settings, File repositoryDir) {
    // This must be set before start(); because it is a daemon thread, the JVM can exit while the
    // endless loop is still running.
    setDaemon(true);
    this.idle = new AtomicBoolean(true);
    this.settings = settings;
    this.repositoryDir = repositoryDir;
  }
  
  public boolean isIdle() {
    synchronized (this.idle) {
      return this.idle.get();
    }
  }
  
  protected void setIdle(boolean value) {
    this.idle.set(value);
  }
  
  protected File getRepositoryDir() {
    return repositoryDir;
  }

  @Override
  public void run() {
    Log.get().info("scheduler queue started");
    
    while (true) {
      // Cleared before the pass so that isIdle reports false for as long as fetching is in
      // progress.
      setIdle(false);
      
      long delay = IDLE_INTERVAL_MS; 
      
      try {
        delay = pollRepositories();
      } catch (TranslatorException error) {
        Log.get().error(error, "error polling repositories");
      } finally {
        setIdle(true);
        Log.get().debug("about to be idle for %s", delay + "ms.");
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          Log.get().exception(e);
        }
      }
    }
  }
  
  private long pollRepositories() throws TranslatorException {
    final long startTime = System.currentTimeMillis();
    
    final SharedDaemonRepository repository = SharedDaemonRepository.open(getRepositoryDir());
    final DaemonConfig repos = new DaemonConfig(repository.getConfigFile());
    final long pollInterval = repos.getFetchInterval();
    
    for (Iterator iterator = repos.getRepositories().iterator(); iterator.hasNext();) {
      final File file = (File) iterator.next();
      
      Log.get().debug("polling: %s", file);
      
      try {
        final RepositoryLocation location = RepositoryOpener.open(file);
        final RepositoryConfig config = location.open(settings.getSettings()).getConfig();
        
        // A lock file means the repository is in use, so it is skipped now and checked again on
        // the next pass.
        if (!config.getRepoDir().getLockFile().exists()) {
          Log.get().debug("repository at '%s' is idle, will poll", file);
          final DaemonClient t = new DaemonClient(config.getRepoDir(), location.getDirectory(), settings.getSettings(), RepositoryCleaner.DEFAULT, "fetch command");
          
          t.fetch(new TranslationListener(this));
        } else {
          Log.get().debug("repository at '%s' is not idle, skipping poll task", file);
        }
      } catch (TranslatorException error) {
        // A failure is caught per repository, so one broken entry does not stop the others from
        // being polled.
        Log.get().error(error, "error while polling repository at '%s'", file);
      }
    }
    
    // Subtracts the time the pass took from the fetch interval and clamps the result at zero. For
    // example, an interval of 60000 with a 15000 ms pass sleeps 45000. A 70000 ms pass gives 0, so
    // the next pass starts at once.
    return Math.max(0L, pollInterval - (System.currentTimeMillis() - startTime));
  }

}
