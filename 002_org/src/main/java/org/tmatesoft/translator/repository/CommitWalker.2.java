package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.RefSnapshotBuilder;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslationException;

import com.miratra.svngitkit.core.api.AuthenticationHandler;
import com.miratra.svngitkit.core.api.CommitId;
import com.miratra.svngitkit.core.api.RefName;
import com.miratra.svngitkit.core.api.RepositoryOptions;
import com.miratra.svngitkit.core.internal.GitRepository;

/**
 * Allows to walk through all commits present in the repository
 * according to specified refs and "since" and "until" dates.
 * 
 * @see org.eclipse.jgit.revwalk.RevWalk
 */
public class CommitWalker {

	/**
	 * Allows manual testing of the commit walker class.
	 * 
	 * @param args arguments
	 */
	public static void main(String[] args) {
		GitRepository repository = GitRepository.open(new File("/Users/jdoe/encrypted/subgit/.git"), AuthenticationHandler.DEFAULT, RepositoryOptions.DEFAULT);
		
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
		refsBuilder.add(RefKey.of(RefName.MASTER, RefType.BRANCH), repository.resolve(RefName.MASTER));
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
	private final GitRepository repository;

	/**
	 * Ref names to refs mapping specifying "slice" of the repository
	 * to walk
	 */
	private RefSnapshot snapshot;

	private Date untilDate;
	private Date sinceDate;

	/**
	 * Creates a commit walker for a specified repository.
	 * The walker will traverse only "subgraph" descending
	 * from the refs of the snapshot.
	 * 
	 * @param repository git repository handler
	 */
	public CommitWalker(GitRepository repository) {
		this.repository = repository;
	}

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

	private boolean isInRange(RevCommit commit) {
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
			// Any failure, checked or not, leaves as a TranslationException after the walk is
			// disposed.
			throw TranslationException.wrap(e);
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
