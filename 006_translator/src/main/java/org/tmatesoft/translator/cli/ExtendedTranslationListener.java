/*
 * Declares the callback contract for install, configure, sync and translation reporting. It adds
 * lifecycle, per-target, version, backup, license and settings events to those of
 * TranslationListener. NO_OP supplies a shared instance that ignores every event, for callers that
 * need a listener but report nothing.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.Version;

/**
 * Combines the install, configure and sync callbacks into one listener type; any implementation
 * must also provide the inherited methods not declared here.
 */
public interface ExtendedTranslationListener extends TranslationListener {

	/**
	 * A single shared NoOpExtendedTranslationListener, usable wherever a listener argument is
	 * required but no output is wanted.
	 */
	ExtendedTranslationListener NO_OP = new NoOpExtendedTranslationListener();


	void onStart();


	void onAttach(HooksInstaller hooks);


	void onDetach(HooksInstaller hooks);


	void onFlag(boolean tracked);


	void onOpen();


	void onComplete();


	void onLocations(List<PlannedLocation> location);


	/**
	 * onTargetStarted and onTargetFinished bracket the work on one target path; onTargetSkipped
	 * and onTargetFailed report the other outcomes.
	 */
	void onTargetStarted(File target);


	void onTargetFinished(File target);


	void onVersion(Version serviceVersion);


	/**
	 * Receives both the detected version and the recommended one.
	 */
	void onVersionOutdated(Version serviceVersion, Version recommendedVersion);




	void onSettings(@NotNull SvnGitSettings settings);


	void onRevisionSynced(SvnGitSettings settings, SyncDirection direction, long revision);


	void onError(ErrorReport report);


	void onLocationConfigured(@NotNull SvnGitSettings settings, @NotNull LocationOptions location, @NotNull RepositoryKey target);


	@Override
	void startTranslation(@NotNull TranslationStart start);


	@Override
	void onProgressRange(@NotNull RevisionProgress range);


	@Override
	void onTranslation(@NotNull TranslationMarker progress);


	@Override
	void onSkipCommit(@NotNull SkippedCommit marker);


	@Override
	void startConflictResolution(@NotNull UnsyncedCommitsStart start);


	@Override
	void doneConflictResolution(@NotNull UnsyncedCommitsDone done);


	@Override
	void doneTranslation(@NotNull TranslationDone success);


	@Override
	void syncDone(@NotNull SyncDone result);


	void onEnd();


	void onBackupCreated(FileBackup file);


	void onRevision(long svnRevision, SvnGitSettings settings);


	void onBackupRemoved(FileBackup file);


	void onTargetSkipped(File target);


	void onTargetFailed(@NotNull File target);


	/**
	 * Receives the license together with a start and an end date.
	 */
	void onRegistrationKey(License info, Date start, Date end);


	void onLicenseViolations(List<LicenseViolation> violations);


	void onFinish();


	void onReset();


	void onClose();


	void onCancel();


}
