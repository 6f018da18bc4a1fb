/*
 * Abstract base for repository operations; subclasses implement execute. It holds the owning
 * repository context, with accessors for its settings, directory and platform support. It also
 * holds optional rollback options, sync callback, progress listener, cleaner and an enabled flag.
 * Getters return shared defaults when a value was never set or was set to null, and several
 * setters return this for chaining.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.tmatesoft.translator.command.ConfigureOptions;
import org.tmatesoft.translator.command.SyncCallback;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.layout.ProgressListener;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base class of repository operations.
 */
public abstract class RepositoryTask{
  protected final static String ENCODING = "UTF-8";

  
  private final AbstractRepository context;

  private Rollback options;
  private SyncCallback callback;
  private ProgressListener progressListener;
  private RepositoryCleaner cleaner;
  /**
   * Starts true in the constructor and is set true again by withDefaults.
   */
  private boolean enabled;

  protected RepositoryTask(AbstractRepository ctx) {
    this.context = ctx;
    enabled = true;
  }

  public abstract void execute() throws TranslatorException;


  public AbstractRepository getContext() {
    return context;
  }

  public RepositoryLocation getConfig() {
    return context.getSettings();
  }

  public File getDirectory() {
    return context.getRepositoryDir();
  }

  public PlatformSupport getLogger() {
    return context.getUtil();
  }
  public Rollback getOptions() {
    if(options == null){
      return Rollback.DEFAULT;
    }
    return options;
  }

  public RepositoryTask setOptions(Rollback options) {
    this.options = options;
    return this;
  }

  public SyncCallback getCallback() {
    if(callback == null){
      return SyncCallback.NO_OP;
    }
    return callback;
  }

  public RepositoryTask setCallback(SyncCallback callback) {
    this.callback = callback;
    return this;
  }
  
  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  /**
   * Unlike the other getters, stores NO_OP in the field, so later calls return that same object.
   */
  public ProgressListener getProgressListener() {
    if(progressListener == null){
      progressListener = ProgressListener.NO_OP;
    }
    return progressListener;
  }
  
  public RepositoryCleaner getCleaner() {
    if(cleaner == null){
      return RepositoryCleaner.DEFAULT;
    }
    return cleaner;
  }
  
  public void setCleaner(RepositoryCleaner cleaner) {
    this.cleaner = cleaner;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public RepositoryTask setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Resets options and callback to their defaults and enables the task; progress listener and
   * cleaner stay as they are.
   */
  public RepositoryTask withDefaults(){
    return setOptions(Rollback.DEFAULT).setCallback(SyncCallback.NO_OP).setEnabled(true);
  }
  
  public RepositoryTask withFlags(ConfigureOptions flags){
    return this;
  }

  /**
   * Gives the local host name only when it contains a dot; a bare name such as build01, a null
   * name, a null address or a lookup failure gives "localhost".
   */
  protected static String localHostName(){
    try {
      final InetAddress address = InetAddress.getLocalHost();
      if(address != null){
        final String res = address.getHostName();
        if(res == null || !res.contains(".")){
          return "localhost";
        }
        return res;
      }
      return "localhost";
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  // The names under which the commands hand the task its collaborators.

  public RepositoryTask setRollback(Rollback rollback) {
    // Delegates to setOptions, as setSink below does; only this one returns the task for chaining.
    return setOptions(rollback);
  }

  public void setSink(Rollback rollback) {
    setOptions(rollback);
  }
}
