/*
 * Lets code that needs an ExtendedListener report into any plain Listener, for example a
 * DelegatingEventListener or a NoOpEventListener. The sink holds only the delegate given to its
 * constructor and calls it directly on the caller's thread, so the delegate sees events in the
 * order they are emitted. Because some events stop here, the delegate sees only part of what the
 * emitter reported.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Adapts a plain Listener to ExtendedListener. Most calls go to the delegate unchanged. onStart and
 * the three outcome callbacks (onFailed, onInterrupted, onComplete) are dropped, and the
 * ExtendedListener-only events are ignored. The delegate therefore receives no outcome callback
 * from this class; only reportSuccess, reportInterruption and reportError carry results through.
 */
public class ForwardingEventSink implements ExtendedListener {

  /**
   * The only field, fixed at construction.
   */
  private final Listener delegate;

  /**
   * There is no null check here. A null delegate goes unnoticed through onStart and the empty
   * methods, then fails with NullPointerException at the first forwarded call, such as start.
   */
  public ForwardingEventSink(Listener delegate) {
    this.delegate = delegate;
  }

  @Override
  public void setRolledBack(final boolean rolledBack) {
    delegate.setRolledBack(rolledBack);
  }

  /**
   * start is still forwarded below, so a delegate receives start but never onStart from this sink.
   */
  @Override
  public void onStart() {
  }

  @Override
  public void start() {
    delegate.start();
  }

  @Override
  public void reportMessage(final org.tmatesoft.translator.repository.ServiceType message) {
    delegate.reportMessage(message);
  }

  @Override
  public void reportError(final boolean incrementCount, final String title, final String pattern, final String revisionsBlock, final String revision) {
    delegate.reportError(incrementCount, title, pattern, revisionsBlock, revision);
  }

  @Override
  public void finish() {
    delegate.finish();
  }

  @Override
  public void addFiles(final List list) {
    delegate.addFiles(list);
  }

  @Override
  public void addFile(final File file) {
    delegate.addFile(file);
  }

  @Override
  public void removeFile(final File file) {
    delegate.removeFile(file);
  }

  @Override
  public void printMapping(final RepositoryConfig gitLocation) {
    delegate.printMapping(gitLocation);
  }

  @Override
  public void onTranslationStart(final RepositoryConfig gitLocation, final SyncDirection direction, final long revision) {
    delegate.onTranslationStart(gitLocation, direction, revision);
  }

  @Override
  public void reportInterruption(final ErrorReport errorReport) {
    // The report passes through as is; a DelegatingEventListener delegate adds the import label
    // itself.
    delegate.reportInterruption(errorReport);
  }

  @Override
  public void translateRef(final RepositoryConfig gitLocation, final LocationOptions locationOptions, final File refsFolder) {
    delegate.translateRef(gitLocation, locationOptions, refsFolder);
  }

  @Override
  public void handle(final TryingToSync tryingToSync) {
    delegate.handle(tryingToSync);
  }

  @Override
  public void handle(final RevisionProgress revisionProgress) {
    delegate.handle(revisionProgress);
  }

  @Override
  public void handle(final TranslationRecord translationRecord) {
    delegate.handle(translationRecord);
  }

  @Override
  public void handle(final SkippedCommit skippedCommit) {
    delegate.handle(skippedCommit);
  }

  @Override
  public void handle(final TryingUnsyncedCommits tryingUnsyncedCommits) {
    delegate.handle(tryingUnsyncedCommits);
  }

  @Override
  public void handle(final DoneUnsyncedCommits doneUnsyncedCommits) {
    delegate.handle(doneUnsyncedCommits);
  }

  @Override
  public void handle(final DoneSyncing doneSyncing) {
    delegate.handle(doneSyncing);
  }

  @Override
  public void handle(final SyncCompleted syncCompleted) {
    delegate.handle(syncCompleted);
  }

  /**
   * The throwable is passed on together with its record; the sink neither inspects nor rethrows
   * it.
   */
  @Override
  public void handleError(final DoneSyncing doneSyncing, final Throwable throwable) {
    delegate.handleError(doneSyncing, throwable);
  }

  @Override
  public void onPause() {
    delegate.onPause();
  }

  @Override
  public void addBackup(final FileBackup fileBackup) {
    delegate.addBackup(fileBackup);
  }

  @Override
  public void reportSuccess(final long lastTranslatedRevision, final RepositoryConfig command) {
    // Both the revision and the command are passed on; a DelegatingEventListener delegate then
    // drops the command.
    delegate.reportSuccess(lastTranslatedRevision, command);
  }

  @Override
  public void onRestoring(final FileBackup fileBackup) {
    delegate.onRestoring(fileBackup);
  }

  @Override
  public void warnRepositoryNotEmpty(final File repositoryLocation) {
    delegate.warnRepositoryNotEmpty(repositoryLocation);
  }

  @Override
  public void warnDeleteFailed(final File file) {
    delegate.warnDeleteFailed(file);
  }

  @Override
  public void setBuildDates(final License licenseInfo, final Date buildDate, final Date currentDate) {
    // Forwarded here, but a DelegatingEventListener delegate discards the license and dates, so on
    // that path they still produce no console output.
    delegate.setBuildDates(licenseInfo, buildDate, currentDate);
  }

  @Override
  public void addRegistrationMessages(final List messages) {
    delegate.addRegistrationMessages(messages);
  }

  @Override
  public void reset() {
    delegate.reset();
  }

  @Override
  public void addChange(final FileBackup fileBackup) {
    delegate.addChange(fileBackup);
  }

  @Override
  public void removeChange(final FileBackup fileBackup) {
    delegate.removeChange(fileBackup);
  }

  /**
   * With a DelegatingEventListener as delegate, its mappings of onFailed and onInterrupted to
   * reportFailed and reportInterrupted are therefore never triggered through this sink.
   */
  @Override
  public void onFailed() {
  }

  @Override
  public void onInterrupted() {
  }

  @Override
  public void onComplete() {
  }

  /**
   * Neither version is used, because Listener has no matching callback.
   */
  @Override
  public void onBinariesUpgraded(final Version previous, final Version current) {
  }

  @Override
  public void onBinariesInstalled(final Version info) {
  }

  /**
   * The repository argument is ignored, as it is in onSharedDaemonStopped.
   */
  @Override
  public void onSharedDaemonStarted(final SharedDaemonRepository repository) {
  }

  @Override
  public void onSharedDaemonStopped(final SharedDaemonRepository repository) {
  }

}
