package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.SyncDirection;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslatorException;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import lombok.SneakyThrows;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.RefSnapshotBuilder;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.log.Log;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.Config2;

/**
 * Allows to walk through all commits present in the repository
 * according to specified refs and "since" and "until" dates.
 * 
 * @see org.eclipse.jgit.revwalk.RevWalk
 */
public class CommitWalker {

    private final GitSvnRepository context;
    private SyncDirection syncDirection;
    private Date fromDate;
    private Date toDate;

    /**
     * Both walks (the direction ranges of the mappings ref and the ref snapshot walk) run on the
     * same repository.
     */
    public CommitWalker(GitSvnRepository context) {
        this.context = context;
        this.repository = context;
    }

    public SyncDirection getSyncDirection() {
        return syncDirection;
    }

    public void setSyncDirection(SyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Both date limits must be set before this is called; with no mapping ref there is nothing to
     * walk.
     */
    public void processRange(CommitVisitor callback) {
        if (callback == null) {
            return;
        }

        RevWalk walk = new RevWalk(context.getRepository());
        try {
            final CommitId mappingRefId = context.findCommitIdOrNull(NoteMetadataStorage.MAPPING_REF);

            if (mappingRefId == null) {
                return;
            }

            walkCommits(walk, mappingRefId, callback);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    private void walkCommits(RevWalk walk, CommitId startId, CommitVisitor callback) throws IOException {
        walk.setRetainBody(true);
        // Newest first, so commits after fromDate are skipped and the first one before toDate ends
        // the walk.
        walk.sort(RevSort.COMMIT_TIME_DESC);
        walk.markStart(walk.parseCommit(startId.getObjectId()));

        RevCommit start = null;
        RevCommit end = null;
        for (RevCommit current; (current = walk.next()) != null; ) {
            Date when = new Date(current.getCommitTime() * 1000L);

            // Keeps only commits at or before fromDate.
            boolean fromLimitIsSet = when.before(fromDate) || when.equals(fromDate);
            if (!fromLimitIsSet) {
                continue;
            }

            // A commit earlier than toDate stops the walk and becomes the lower bound of any open
            // segment.
            boolean toLimitIsSet = when.after(toDate) || when.equals(toDate);
            if (!toLimitIsSet) {
                end = current;
                break;
            }

            SyncDirection direction = detectDirection(current);

            // A segment runs from the first commit in the chosen direction to the next commit in
            // the other direction.
            if (direction == getSyncDirection() && start == null) {
                start = current;
            } else if (direction != getSyncDirection() && start != null) {
                processSegment(walk, current, start, callback);
                start = null;
            }
        }

        // If the walk ran out without reaching toDate, end stays null.
        if (start != null) {
            processSegment(walk, end, start, callback);
        }
    }

    private SyncDirection detectDirection(RevCommit current) {
        SyncDirection direction = NoteMetadataStorage.parseDirection(current.getFullMessage());
        // Messages with no direction marker count as Subversion-to-Git.
        if (direction == null) {
            direction = SyncDirection.SVN_TO_GIT;
        }

        return direction;
    }

    private void processSegment(RevWalk walk,
                                RevCommit end,
                                RevCommit start,
                                CommitVisitor callback) {
        LicenseNotesUpdater licenseWalker = new LicenseNotesUpdater(end, start, walk, context.getLayout().getWorkingDirectory(), callback);
        licenseWalker.run();
    }


	/**
	 * Allows manual testing of the commit walker class.
	 * 
	 * @param args arguments
	 */
	public static void main(String[] args) {
		GitSvnRepository repository = GitSvnRepository.open(new File("/Users/jdoe/encrypted/subgit/.git"), null, Config2.DEFAULT);
		
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.set(Calendar.YEAR, 2011);
		calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 2);
		calendar.set(Calendar.HOUR_OF_DAY, 16);
		calendar.set(Calendar.MINUTE, 8);
		calendar.set(Calendar.SECOND, 28);
		Date since = calendar.getTime();
		calendar.set(Calendar.YEAR, 2013);
		calendar.set(Calendar.MONTH, Calendar.MAY);
		calendar.set(Calendar.DAY_OF_MONTH, 12);
		calendar.set(Calendar.HOUR_OF_DAY, 16);
		calendar.set(Calendar.MINUTE, 8);
		calendar.set(Calendar.SECOND, 34);
		Date until = calendar.getTime();

		RefSnapshotBuilder refsBuilder = new RefSnapshotBuilder();
		refsBuilder.add(RefKey.of(Ref2.master, RefType.BRANCH), repository.resolve(Ref2.master));
		RefSnapshot snapshot = refsBuilder.build();

		System.out.println("from: " + until);
		System.out.println("to:   " + since);
		System.out.println("snapshot:   " + snapshot);

		CommitWalker commitWalker = new CommitWalker(repository);
		commitWalker.setUntil(until);
		commitWalker.setSince(since);
		commitWalker.setSnapshot(snapshot);

		commitWalker.walk(new PrintingCommitVisitor());
	}

	/**
	 * Git repository handler.
	 */
	private final GitSvnRepository repository;

	/**
	 * Ref names to refs mapping specifying "slice" of the repository
	 * to walk
	 */
	private RefSnapshot snapshot;

	private Date untilDate;
	private Date sinceDate;

	/**
	 * Specifies "snapshot" of the repository, refnames mapping from
	 * the set that will be walked through.
	 * 
	 * @param snapshot refname to ref mapping snapshot to walk.
	 */
	public void setSnapshot(RefSnapshot snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * Specifies until date. Walker will not process commits after that date.
	 * 
	 * @param untilDate the up to date commits to walk
	 */
	public void setUntil(Date untilDate) {
		this.untilDate = untilDate;
	}

	/**
	 * Specifies since date. Walker will not process commits before that date.
	 * 
	 * @param sinceDate the since date of commits to walk
	 */
	public void setSince(Date sinceDate) {
		this.sinceDate = sinceDate;
	}

	boolean isInRange(RevCommit commit) {
		// Both bounds are inclusive; a null bound leaves that side open.
		return isBeforeUntil(commit) && isAfterSince(commit);
	}

	private boolean isBeforeUntil(RevCommit commit) {
		if (untilDate == null) {
			return true; 
		}
		// multiply by 1000 to convert seconds to milliseconds
		Date commitDate = new Date(((long) commit.getCommitTime()) * 1000);
		// Precision is whole seconds, so an until of 16:08:34.500 still includes a commit at
		// 16:08:34.
		return commitDate.before(untilDate) || commitDate.equals(untilDate);
	}

	private boolean isAfterSince(RevCommit commit) {
		if (sinceDate == null) {
			return true; 
		}
		// multiply by 1000 to convert seconds to milliseconds
		Date commitDate = new Date(((long) commit.getCommitTime()) * 1000);
		// A since of 16:08:28.500 excludes a commit at 16:08:28, because its millisecond value is
		// lower.
		return commitDate.after(sinceDate) || commitDate.equals(sinceDate);
	}

	/**
	 * Walks through the repository and for each commit satisfying the ref names,
	 * since and until date conditions calls the provided visitor...
	 * 
	 * @param visitor commit visitor
	 */
	@SneakyThrows
	public void walk(CommitVisitor visitor) {
		// A missing snapshot or visitor ends the walk silently, with no commits visited.
		if (snapshot == null || visitor == null) return;

		RevWalk revWalk = new RevWalk(repository.getRepository());
		try {
			// do not retain RevCommit#getRawBody() in memory
			revWalk.setRetainBody(false);

			CommitCollectingFilter commitCollectingFilter = new CommitCollectingFilter(this, repository.getLayout().getGitDir(), visitor);

			// The filter calls the visitor; walkCommits only drives next() so the filter sees each
			// commit.
			revWalk.setRevFilter(commitCollectingFilter);

			// Newest-first order lets walkCommits stop at the first commit older than since.
			revWalk.sort(RevSort.COMMIT_TIME_DESC, true);
			
			markStarts(revWalk);
	
			walkCommits(revWalk);
		} catch (Throwable e) {
			// Any failure, checked or not, leaves as a TranslatorException after the walk is
			// disposed.
			throw TranslatorException.wrap(e);
		} finally {
			revWalk.dispose();
		}
	}

	private void markStarts(RevWalk revWalk) throws IOException {
		for (CommitId refCommitId : snapshot.getCommitIds()) {
			RevCommit startCommit = null;
			try {
				startCommit = revWalk.parseCommit(refCommitId.toObjectId());
			} catch (Throwable e1) {
				// A ref whose commit cannot be parsed is logged and skipped, so the other refs are
				// still walked.
				Log.getInstance().logFormatted(e1, "Failed to load commit %s", refCommitId);
			}
			// Start points older than since are not marked.
			if (startCommit != null && isAfterSince(startCommit)) {
				revWalk.markStart(startCommit);
			}
		}
	}

	private void walkCommits(RevWalk revWalk) throws IOException {
		// proceed with walking the commit graph
		RevCommit commit;
		do {
			commit = revWalk.next();
		} while (commit != null && isAfterSince(commit));
	}
}
