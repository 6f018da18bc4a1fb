/*
 * Maps Subversion revisions to Git commits in two ways. Each commit message carries a RepoBinding
 * written and parsed with RefNameMapper.DEFAULT. In addition, each repository and ref has a
 * revision file of fixed records, each holding a revision number and a commit id, kept in
 * ascending revision order so it can be binary-searched. findBinding accepts a binding parsed from
 * a message only when the revision file maps that revision back to the same commit. listRevisions
 * reads ranges forward or backward from a searched start position.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.CommitStore;
import com.miratra.svngitkit.core.commit.RangeInclusion;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RemoteRef;
import com.miratra.svngitkit.core.commit.RevisionRange;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;

public class SvnMetadataStorage implements CommitStore {
	private GitContext repository;

	public SvnMetadataStorage(GitContext repository) {
		setRepository(repository);
	}

	// CommitStore
	@Override
	public RepoBinding findBinding(CommitId commit) {
		// Any null input, an unparseable message, or a failed cross-check all give null rather
		// than an error.
		if (repository == null || commit == null) {
			return null;
		}

		final String message = getRepository().parseCommit(commit).getFullMessage();

		RepoBinding revision = null;
		if (message != null) {
			try {
				revision = RefNameMapper.DEFAULT.parseMessage(message);
			} catch (PatternException ignored) {
			}
		}
		if (revision == null) {
			return null;
		}

		if (!isBindingValid(revision, commit)) {
			return null;
		}
		return revision;
	}

	@Override
	public CommitId writeCommit(CommitBuilder builder, String message, RepoBinding binding) {
		builder.setMessage(RefNameMapper.DEFAULT.formatMessage(message, binding));

		return getRepository().writeCommit(builder);
	}

	@Override
	public void storeBinding(CommitId commit, RepoBinding revisionInfo) {
		// This store keeps bindings only in commit messages; a separate store request is reported
		// through Log.fail.
		Log.fail("GsGitSvnMetadataStorage should never be used in fetchback-less mode");
	}

	@Override
	public RemoteRef putRevision(String repoName, String ref, long revision, CommitId commitId) {
		final RecordFile file = RecordFile.openForWriting(getRevisionFile(repoName, ref));
		try {
			// readLastRevision moves the file position, which is why the record is sought again
			// before writing.
			final long lastRevision = readLastRevision(file);

			final long pos;
			// Newer revisions, or any revision when the file is empty, go after the last record.
			// Otherwise findPosition picks the index, and a record with an equal revision is
			// overwritten in place.
			if (lastRevision < 0 || lastRevision < revision) {
				pos = file.getCount();
			} else {
				// Not newer than the last stored revision: find its sorted position
				pos = findPosition(file, revision, 0, file.getCount() - 1, false);
			}
			file.seekRecord(pos);
			file.writeValue(revision);
			file.writeId(commitId);
		} finally {
			file.close();
		}

		return new RemoteRef(ref, revision, commitId);
	}

	@Override
	public List listRevisions(String repoName, String ref, RevisionRange revisions) {
		final List result = new LinkedList();

		final File revisionFile = getRevisionFile(repoName, ref);
		if (!revisionFile.exists()) {
			return result;
		}

		final RecordFile file = RecordFile.openForReading(revisionFile);
		try {
			final long count = file.getCount();
			if (count == 0) {
				return result;
			}

			long start = revisions.getStart();
			// Long.MAX_VALUE on either end means the latest revision stored in the file.
			if (start == Long.MAX_VALUE) {
				start = readLastRevision(file);
			} else if (revisions.getStartInclusion() == RangeInclusion.EXCLUDING) {
				start = revisions.isInverted() ? start - 1 : start + 1;
			}

			long end = revisions.getEnd();
			if (end == Long.MAX_VALUE) {
				end = readLastRevision(file);
			} else if (revisions.getStartInclusion() == RangeInclusion.EXCLUDING) {
				end = revisions.isInverted() ? end + 1 : end - 1;
			}

			// An inverted walk runs downward, so the search asks for the nearest record at or
			// below the start; a forward walk asks for the nearest record at or above it.
			final long startPos = findPosition(file, start, 0, count - 1, revisions.isInverted());
			// -1 means every record is above an inverted start; count means every record is below
			// a forward start.
			if (startPos < 0 || startPos >= count) {
				return result;
			}
			file.seekRecord(startPos);

			long pos = startPos;
			for (;;) {
				// Three things end the loop: the limit is reached, a revision falls outside the
				// range, or the walk reaches either end of the file.
				if (result.size() >= revisions.getLimit()) {
					break;
				}

				final long revision = file.readValue();
				final CommitId commitId = file.readId();

				if (!revisions.contains(revision)) {
					break;
				}

				result.add(new RemoteRef(ref, revision, commitId));

				// Backward steps need an explicit seek; forward steps rely on the two reads having
				// left the file at the next record.
				if (revisions.isInverted()) {
					if (pos - 1 < 0) {
						break;
					}
					file.seekRecord(pos - 1);
					--pos;
				} else {
					if (pos + 1 >= count) {
						break;
					}
					++pos;
				}
			}
		} finally {
			file.close();
		}
		return result;
	}

	@Override
	public void deleteRevisions(String repoName, String ref) {
		FileUtil.delete(getRevisionFile(repoName, ref));
	}

	@Override
	public void copyRevisions(String repoName, String ref, String newRef) {
		final File source = getRevisionFile(repoName, ref);
		// A ref with no revision file has nothing to copy and is skipped silently.
		if (!source.isFile()) {
			return;
		}

		final File target = getRevisionFile(repoName, newRef);
		FileUtil.mkdirs(target.getParentFile());
		FileUtil.copyFileInto(source, target);
	}

	// Additional API
	protected GitContext getRepository() {
		return repository;
	}

	// Implementation
	private void setRepository(GitContext repository) {
		this.repository = repository;
	}

	private String refNameOf(String ref) {
		return RefSpec2.of(ref).toRefName().getName();
	}

	private boolean isBindingValid(RepoBinding revision, CommitId commit) {
		// The binding is trusted only if a remote branch matches it and that branch's revision
		// file holds this exact revision for this exact commit.
		final CommitBranchPair pair = repository.findRemoteFor(revision);
		if (pair == null) {
			return false;
		}

		final RefSpec2 matchedRef = pair.getBranch().getTargetRef();

		final long revisionNumber = revision.getRevision();
		final RevisionRange singleRevisionRange = new RevisionRange(revisionNumber,
				RangeInclusion.INCLUDING, revisionNumber, RangeInclusion.INCLUDING, 1);
		// The binding's path serves as the repository name, and the range holds one inclusive
		// revision with a limit of 1.
		final List list = listRevisions(revision.getPath(), matchedRef.getName(), singleRevisionRange);

		if (list.size() == 0) {
			return false;
		}

		final RemoteRef entry = (RemoteRef) list.get(0);
		return entry.getRevision() == revisionNumber && entry.getCommit().equals(commit);
	}

	private long readLastRevision(RecordFile file) {
		if (file.getCount() > 0) {
			// Returns -1 for an empty file so any real revision counts as newer; a non-empty file
			// is left positioned after the last record's value.
			file.seekRecord(file.getCount() - 1);
			return file.readValue();
		} else {
			return -1;
		}
	}

	/**
	 * Binary search over revision values, returning the index of an exact match. Otherwise low or
	 * high is returned: with values 10, 20 and 30, searching for 25 ends with low 2 and high 1.
	 * That search gives 1 when searchUpward is true and 2 otherwise.
	 */
	private long findPosition(RecordFile file, long revision, long low, long high, boolean searchUpward) {
		while (low <= high) {
			final long mid = low + (high - low) / 2;
			file.seekRecord(mid);
			final long current = file.readValue();

			if (current == revision) {
				return mid;
			} else if (current < revision) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return searchUpward ? high : low;
	}

	private File getRevisionFile(String repoPath, String ref) {
		final RepositoryDetector location = getRepository().getRepoLocation();

		final String refName = refNameOf(ref);

		final File result;
		// A repository path means the file may be created for that repository; without one, an
		// existing file for the ref is looked up.
		if (repoPath != null) {
			result = location.createRevMapFile(refName, repoPath);
		} else {
			result =location.findRevMapFile(refName);
		}

		// A null file raises GitKitException2, so callers never receive null.
		checkFile(result, refName);
		return Log.notNull(result);
	}

	@SneakyThrows
	private void checkFile(File revisionFile, String refName) {
		if (revisionFile == null) {
			throw new GitKitException2("Unable to access to revision-commit matching file for ref \"" + refName + "\"");
		}
	}
}
