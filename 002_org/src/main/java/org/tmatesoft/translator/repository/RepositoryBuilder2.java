/*
 * Configures an installer created by the repository and then runs it. withQuery replaces the
 * installer with a reset copy carrying the command's options, and the setters store rollback,
 * cleaner and listeners. apply hands those to the installer, executes it and uninstalls through
 * its context. ENABLED is a constant true, so withQuery and apply always act.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.HookReportListener;
import org.tmatesoft.translator.command.Listener;
import org.tmatesoft.translator.command.ForwardingEventSink;
import org.tmatesoft.translator.command.RepositoryCommand;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryBuilder2 {
  private final static boolean ENABLED = true;

  /**
   * Not final: withQuery swaps in the object returned by resetDefaults().applyOptions(query), and
   * apply configures that object.
   */
  private AbstractInstaller builder;
  private Listener mode;
  private ErrorListener source;
  private Rollback config;
  private RepositoryCleaner format;

  public RepositoryBuilder2(AbstractRepository context) {
    this.builder = context.createInstaller();
  }

  /**
   * An unset mode falls back to Listener.DEFAULT and an unset source to ErrorListener.DEFAULT,
   * while config and format stay null when unset.
   */
  public Listener getMode() {
    if(mode == null){
      return Listener.DEFAULT;
    }
    return mode;
  }

  public RepositoryBuilder2 setMode(Listener mode) {
    this.mode = mode;
    return this;
  }

  public Rollback getConfig() {
    return config;
  }

  public RepositoryBuilder2 setConfig(Rollback config) {
    this.config = config;
    return this;
  }

  public ErrorListener getSource() {
    if(source == null){
      return ErrorListener.DEFAULT;
    }
    return source;
  }

  public void setSource(ErrorListener ref) {
    this.source = ref;
  }

  public RepositoryCleaner getFormat() {
    return format;
  }

  public void setFormat(RepositoryCleaner ref) {
    this.format = ref;
  }

  public RepositoryBuilder2 withQuery(RepositoryCommand query){
    if(ENABLED){
      // resetDefaults runs before applyOptions, so the query's options are laid over defaults;
      // call this before apply for it to take effect.
      builder = builder.resetDefaults().applyOptions(query);
    }
    return this;
  }

  /**
   * Settings must be applied before execute; the run ends with a full uninstall (as the 006 twin
   * hook2.ProcessSetup), with default listeners and this builder's cleaner.
   */
  public void apply() throws TranslatorException {
    if(ENABLED){
      // Config and format are passed as stored and may be null; the mode is wrapped in a
      // ForwardingEventSink to become the reporter.
      builder.setRollback(getConfig());
      builder.setCleaner(getFormat());
      builder.setReporter(new ForwardingEventSink(getMode()));
      builder.setShutdownListener(getSource());
      builder.execute();
      builder.getContext().uninstall(true,HookReportListener.DEFAULT, ErrorListener.DEFAULT, getFormat());
    }
  }
}
