/*
 * Implements every Listener callback with an empty body and holds no fields, so passing it where a
 * Listener is required discards all progress, error and outcome events. Having no state, one
 * instance can serve any number of callers. Wrapping it in a ForwardingEventSink gives an
 * ExtendedListener that reports nothing.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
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
import org.tmatesoft.translator.util.ErrorReport;

public class NoOpEventListener implements Listener {
  @Override
  public void onStart() {
  }

  /**
   * The rolled-back flag is not stored, so nothing here depends on it.
   */
  @Override
  public void setRolledBack(boolean rolledBack) {
  }

  @Override
  public void start() {
  }

  @Override
  public void reportMessage(org.tmatesoft.translator.repository.ServiceType message) {
  }

  @Override
  public void reportError(boolean incrementCount, String title, String pattern, String revisionsBlock, String revision) {
  }

  @Override
  public void finish() {
  }

  @Override
  public void addFiles(List list) {
  }

  @Override
  public void addFile(File file) {
  }

  @Override
  public void removeFile(File file) {
  }

  @Override
  public void printMapping(RepositoryConfig gitLocation) {
  }

  @Override
  public void onTranslationStart(RepositoryConfig gitLocation, SyncDirection direction, long lastTranslatedRevision) {
  }

  /**
   * The error report is dropped, so an interruption leaves no output through this listener.
   */
  @Override
  public void reportInterruption(ErrorReport errorReport) {
  }

  @Override
  public void translateRef(RepositoryConfig gitLocation, LocationOptions locationOptions, File refsFolder) {
  }

  @Override
  public void handle(TryingToSync tryingToSync) {
  }

  @Override
  public void handle(RevisionProgress revisionProgress) {
  }

  @Override
  public void handle(TranslationRecord translationRecord) {
  }

  @Override
  public void handle(SkippedCommit skippedCommit) {
  }

  @Override
  public void handle(TryingUnsyncedCommits tryingUnsyncedCommits) {
  }

  @Override
  public void handle(DoneUnsyncedCommits doneUnsyncedCommits) {
  }

  @Override
  public void handle(DoneSyncing doneSyncing) {
  }

  @Override
  public void handle(SyncCompleted syncCompleted) {
  }

  /**
   * The throwable is neither logged nor rethrown.
   */
  @Override
  public void handleError(DoneSyncing doneSyncing, Throwable throwable) {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void addBackup(FileBackup fileBackup) {
  }

  /**
   * The last translated revision and the config are ignored, so success produces no output.
   */
  @Override
  public void reportSuccess(long lastTranslatedRevision, RepositoryConfig command) {
  }

  @Override
  public void onRestoring(FileBackup fileBackup) {
  }

  @Override
  public void warnRepositoryNotEmpty(File repositoryLocation) {
  }

  @Override
  public void warnDeleteFailed(File file) {
  }

  @Override
  public void setBuildDates(License licenseInfo, Date buildDate, Date currentDate) {
  }

  /**
   * The list is neither read nor modified.
   */
  @Override
  public void addRegistrationMessages(List messages) {
  }

  /**
   * All three outcome callbacks are empty, so completion, interruption and failure are equally
   * silent.
   */
  @Override
  public void onComplete() {
  }

  @Override
  public void onInterrupted() {
  }

  @Override
  public void onFailed() {
  }

  /**
   * With no state, there is nothing to reset.
   */
  @Override
  public void reset() {
  }

  @Override
  public void addChange(FileBackup fileBackup) {
  }

  @Override
  public void removeChange(FileBackup fileBackup) {
  }
}
