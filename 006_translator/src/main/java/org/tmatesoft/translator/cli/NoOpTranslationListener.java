/*
 * Implements TranslationListener with empty bodies, ignoring every event and keeping no state.
 * Unlike NoOpExtendedTranslationListener, it has no onAttach, onDetach, onVersion or
 * onVersionOutdated, because those belong only to ExtendedTranslationListener. It is
 * package-private and final, so only code in this package can create one.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Keeps no fields, so any instance behaves the same and can be shared.
 */
final class NoOpTranslationListener implements TranslationListener {

	@Override
	public void onStart() {
	}

	@Override
	public void onFlag(boolean tracked) {
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onService(ServiceType service) {
	}

	/**
	 * Ignores all five repository identifiers.
	 */
	@Override
	public void onRepository(boolean root, String repositoryId, String repositoryUuid, String repositoryPath, String tailUuid)
	{

	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onLocations(List<PlannedLocation> location) {
	}

	@Override
	public void onTargetStarted(File target) {
	}

	@Override
	public void onTargetFinished(File target) {
	}

	@Override
	public void onSettings(@NotNull SvnGitSettings settings) {
	}

	/**
	 * Ignores the settings, the direction and the revision.
	 */
	@Override
	public void onRevisionSynced(SvnGitSettings settings, SyncDirection direction, long revision)
	{

	}

	/**
	 * Ignores the report, so errors sent here are not displayed.
	 */
	@Override
	public void onError(ErrorReport report)
	{

	}

	/**
	 * Ignores the settings, the location options and the repository key.
	 */
	@Override
	public void onLocationConfigured(@NotNull SvnGitSettings settings, @NotNull LocationOptions options, @NotNull RepositoryKey directory)
	{

	}

	@Override
	public void startTranslation(@NotNull TranslationStart start) {
	}

	@Override
	public void onProgressRange(@NotNull RevisionProgress range) {
	}

	@Override
	public void onTranslation(@NotNull TranslationMarker progress) {
	}

	@Override
	public void onSkipCommit(@NotNull SkippedCommit marker) {
	}

	@Override
	public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
	}

	@Override
	public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
	}

	@Override
	public void doneTranslation(@NotNull TranslationDone success) {
	}

	@Override
	public void syncDone(@NotNull SyncDone result) {
	}

	/**
	 * The throwable is dropped, so a failed translation reported only to this listener leaves no
	 * output.
	 */
	@Override
	public void failedTranslation(TranslationDone success, Throwable t) {
	}

	@Override
	public void onEnd() {
	}

	@Override
	public void onBackupCreated(FileBackup file) {
	}

	@Override
	public void onRevision(long revision, SvnGitSettings settings) {
	}

	@Override
	public void onBackupRemoved(FileBackup file) {
	}

	@Override
	public void onTargetSkipped(File target) {
	}

	@Override
	public void onTargetFailed(@NotNull File target) {
	}

	/**
	 * Ignores the license and both dates.
	 */
	@Override
	public void onRegistrationKey(License info, Date start, Date end) {
	}

	@Override
	public void onLicenseViolations(List<LicenseViolation> violations) {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onCancel() {
	}

	/**
	 * onBackupStarted and onBackupFinished are ignored like onBackupCreated and onBackupRemoved.
	 */
	@Override
	public void onBackupStarted(FileBackup file) {
	}

	@Override
	public void onBackupFinished(FileBackup file) {
	}

}
