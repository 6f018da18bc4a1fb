/*
 * Turns translation events into console lines in a style close to git fetch and passes each line
 * to the delegate output handler. The event callbacks share counter state: onProgressRange sets
 * the revision range, onTranslation and onSkipCommit move processedCount forward, progressPrefix
 * builds an aligned "[n/total]" prefix from them, and the start and done callbacks reset the
 * range. Ref names are described through the layout of the settings' single repository, with
 * fallbacks when there is none. In the SVN-to-Git direction, the done callbacks also print a
 * summary of ref updates.
 */
package org.tmatesoft.translator.daemon;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.BranchBinding;

public class ProgressPrinter implements OutputHandler, SyncListener {

    /**
     * Number of hex digits used for abbreviated commit ids.
     */
    public static final int ABBREVIATED_LENGTH = 7;

    private final OutputHandler delegate;
    private final SvnGitSettings repository;

    /**
     * Last revision seen, -1 until one arrives; resetCounters leaves it unchanged, so
     * skipped-commit lines keep referring to it across phases.
     */
    private long lastRevision = -1;

    /**
     * Counter and range bounds; -1 in either bound means no range is known, and progressPrefix
     * then prints nothing.
     */
    private long processedCount;
    private long rangeStart;
    private long rangeEnd;

    public ProgressPrinter(OutputHandler delegate, SvnGitSettings repository) {
        this.delegate = delegate;
        this.repository = repository;

        resetCounters();
    }

    private void resetCounters() {
        processedCount = 0;
        rangeStart = -1;
        rangeEnd = -1;
    }

    private String shortId(CommitId hash) {
        return hash.getObjectId().abbreviate(ABBREVIATED_LENGTH).name();
    }

    /**
     * Maps an SVN path to the Git ref name it is bound to. It gives an empty string when the path
     * is null, when there is no single repository, or when no binding matches.
     */
    private String refDescription(@Nullable String ref) {
        if (ref == null) {
            return "";
        }

        LocationOptions options = repository.getSingleRepository();
        if (options == null) {
            return "";
        }

        BranchBinding mapping = options.getLayout().findByRefName(ref);
        if (mapping == null) {
            return "";
        }

        return mapping.getGitReference().getName();
    }

    /**
     * Removes at most one leading and one trailing slash: "/trunk/" becomes "trunk", and "//a"
     * becomes "/a".
     */
    private String trimSlashes(@Nullable String str) {
        if (str == null) {
            return "";
        }
        String separator = "/";
        if (str.startsWith(separator)) {
            str = str.substring(separator.length());
        }
        if (str.endsWith(separator)) {
            str = str.substring(0, str.length() - separator.length());
        }
        return str;
    }

    /**
     * Fills the column where a revision would be printed with one dash per character of
     * "r<lastRevision>", so lines stay aligned. Example: lastRevision 120 gives "r120" and so
     * "---- [skipped]"; a negative value is shown as "r0".
     */
    private String skippedRevision() {
        String number;
        if (lastRevision >= 0) {
            number = "r" + lastRevision;
        } else {
            number = "r" + 0;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            builder.append("-");
        }
        builder.append(" [skipped]");

        return builder.toString();
    }

    @Override
    public void startTranslation(@NotNull TranslationStart event) {
        if (event.getDirection() == SyncDirection.GIT_TO_SVN) {
            print("Sending commits to SVN repository:");
        } else {
            print("Fetching revisions from SVN repository:");
        }
        resetCounters();
    }

    /**
     * Both directions set the range the same way and start processedCount at fromRevision, so the
     * prefix counts relative to rangeStart. SVN-to-Git also moves lastRevision to the start of the
     * range.
     */
    @Override
    public void onProgressRange(@NotNull RevisionProgress event) {
        if (event.getDirection() == SyncDirection.GIT_TO_SVN) {
            resetCounters();
            rangeStart = event.getFromRevision();
            processedCount = event.getFromRevision();
            rangeEnd = event.getToRevision();
        } else {
            resetCounters();
            rangeStart = event.getFromRevision();
            processedCount = event.getFromRevision();
            rangeEnd = event.getToRevision();

            lastRevision = event.getFromRevision();
        }
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker event) {
        // Git-to-SVN counts one per commit, while SVN-to-Git uses the revision number itself as
        // the position in the range.
        if (event.getType() == SyncDirection.GIT_TO_SVN) {
            processedCount++;

            printf("  %s%s => r%d %s", progressPrefix(), shortId(event.getCommitId()), event.getRevision(), trimSlashes(event.getPath()));
        } else {
            processedCount = event.getRevision();

            printf("  %sr%d => %s %s", progressPrefix(), event.getRevision(), shortId(event.getCommitId()), refDescription(event.getPath()));
        }

        lastRevision = event.getRevision();
    }

    /**
     * Example: range 100..110 with processedCount 103 gives total 10, the widest index "[10/10]  "
     * (9 characters) and "[3/10]  " (8 characters), so the result is " [3/10]  " with one space of
     * padding. The end of the range grows if counting passes it, and ranges of one step or less
     * get no prefix.
     */
    private String progressPrefix() {
        if (rangeStart >= 0 && rangeEnd >= 0) {

            if (processedCount > rangeEnd) {
                rangeEnd = processedCount;
            }

            long total = Math.abs(rangeEnd - rangeStart);
            if (total <= 1) {
                return "";
            }

            String maxIndex = "[" + total + "/" + total + "]  ";
            String curIndex = "[" + Math.abs(processedCount - rangeStart) + "/" + total + "]  ";

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < Math.abs(maxIndex.length() - curIndex.length()); i++) {
                builder.append(' ');
            }
            builder.append(curIndex);
            return builder.toString();
        }
        return "";
    }

    @Override
    public void onSkipCommit(@NotNull SkippedCommit event) {
        processedCount++;

        printf("  %s%s => %s", progressPrefix(), shortId(event.getCommitId()), skippedRevision());
    }

    /**
     * Only the Git-to-SVN direction prints a header, but counters reset in both directions.
     */
    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
        if (event.getDirection() == SyncDirection.GIT_TO_SVN) {
            print("Recovering unsynced commits:");
        }

        resetCounters();
    }

    /**
     * An empty list of leftover commits means recovery succeeded; ref updates are printed only
     * when some exist.
     */
    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
        if (event.getDirection() == SyncDirection.SVN_TO_GIT) {
            if (event.getCommits().isEmpty()) {
                print("Unsynced commits were successfully recovered");
            } else {
                print("Failed to recover unsynced commits");
            }

            if (!event.getRefs().isEmpty()) {
                printRefUpdates(event.getRefs());
            }
        }

        resetCounters();
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone event) {
        if (event.getDirection() == SyncDirection.SVN_TO_GIT) {
            printRefUpdates(event.getRefs());
        }

        resetCounters();
    }

    /**
     * A null or empty list prints "  up to date"; otherwise each update goes on its own line under
     * one "Updating refs:" message.
     */
    private void printRefUpdates(List<CommitRecord> refUpdates) {
        if (refUpdates == null || refUpdates.isEmpty()) {
            print("  up to date");
            return;
        }

        StringBuilder message = new StringBuilder();

        message.append("Updating refs:");

        for (CommitRecord refUpdate : refUpdates) {
            message.append('\n');
            appendRefUpdate(message, refUpdate);
        }
        print(message.toString());
    }

    /**
     * Writes one entry in git fetch style; unchanged refs add nothing. Example: creating branch
     * "master" bound to "/trunk/" gives "* [new branch]      trunk -> master", and an update gives
     * "  abc1234..def5678  trunk -> master".
     */
    private void appendRefUpdate(StringBuilder buf, CommitRecord refUpdate) {
        if (refUpdate.isUnchanged()) {
            return;
        }

        LocationOptions options = repository.getSingleRepository();
        if (options == null) {
            return;
        }

        try {
            Ref2 refName = refUpdate.getName();

            if (refUpdate.isCreate()) {
                buf.append("* [new ");
                if (refName.isTag()) {
                    buf.append("tag]         ");
                } else {
                    buf.append("branch]      ");
                }
                buf.append(refLabel(refName));
                buf.append(" -> ");
                buf.append(refName(refName));
            } else if (refUpdate.isDeleted()) {
                buf.append("- [deleted]         ");
                buf.append(refName(refName));
            } else {
                CommitId oldObjectName = refUpdate.getOldId();
                CommitId newObjectName = refUpdate.getNewId();

                buf.append("  ");
                buf.append(shortId(oldObjectName));
                buf.append("..");
                buf.append(shortId(newObjectName));
                buf.append("  ");
                buf.append(refLabel(refName));
                buf.append(" -> ");
                buf.append(refName(refName));
            }
        } catch (PatternException e) {
            Logger2.get().error(e);
        } catch (TranslatorException e) {
            Logger2.get().error(e);
        }
    }

    /**
     * Uses the bound SVN path without its edge slashes, and falls back to the Git name when there
     * is no single repository or no binding.
     */
    private String refLabel(Ref2 refName) {
        LocationOptions options = repository.getSingleRepository();
        if (options == null) {
            return refName(refName);
        }

        BranchBinding mapping = options.getLayout().findBinding(refName);
        if (mapping == null) {
            return refName(refName);
        }

        return trimSlashes(mapping.getPath());
    }

    /**
     * Short names for branches and tag names for tags; any other ref is printed as its full string
     * form.
     */
    private String refName(Ref2 refName) {
        if (refName.isBranch()) {
            return refName.getShortName();
        }
        if (refName.isTag()) {
            return refName.getTagName();
        }
        return refName.toString();
    }

    @Override
    public void failedTranslation(TranslationDone event, Throwable error) {
    }

    @Override
    public void syncDone(@NotNull SyncDone event) {
        if (event.getCommits().isEmpty()) {
            print("Sync completed successfully");
        } else {
            print(ReportMessages.buildUnsyncedCommitsMessage(event.getCommits()));
        }
    }

    /**
     * Null lines are dropped instead of being passed to the delegate.
     */
    @Override
    public void print(String line) {
        if (line == null) {
            return;
        }
        delegate.print(line);
    }

    /**
     * If formatting fails, the failure is logged and the unformatted pattern is printed, so the
     * line is still shown.
     */
    private void printf(String format, Object... args) {
        if (args != null && args.length != 0) {
            try {
                format = String.format(format, args);
            } catch (Throwable e) {
                Logger2.get().debug(format, "Failed to format message: %s; args: %s", format, Arrays.toString(args));
            }
        }
        delegate.print(format);
    }
}
