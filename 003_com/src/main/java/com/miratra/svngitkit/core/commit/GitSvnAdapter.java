/*
 * Implements Merger by forwarding each call to a FileChangeHandler, passing the repository path
 * taken from the context. Most calls that change the repository are wrapped in the GitContext
 * lock, while read-only queries and purgeRefs are forwarded without it. copy locks both contexts
 * and restores two files of the target after fetching into it. checkout chooses between reset and
 * checkout by comparing the target commit with HEAD.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.FS;

public class GitSvnAdapter implements Merger {
	private final FileChangeHandler delegate;
	public GitSvnAdapter(FileChangeHandler delegate) {
		this.delegate = delegate;
	}
	@Override
	public boolean isSupported() {
		return true;
	}
	@Override
	public boolean syncRef(GitContext session, String ref, String path, boolean forced) {
		return delegate.syncRef(session, ref, path, forced);
	}
	@Override
	public FS getFileSystem() {
		return delegate.getFileSystem();
	}
	@Override
	public boolean allowsRead(File file) {
		return delegate.allowsRead(file);
	}
	@Override
	public boolean allowsWrite(File file) {
		return delegate.allowsWrite(file);
	}
	@Override
	public void prepare(GitContext session) {
		// The lock is not released if the delegate throws, since no finally block is used; the
		// same holds for some of the other locked methods.
		session.lock();
		delegate.abortRebase(session.getPaths().getRepository());
		session.unlock();
	}
	@Override
	public void rebase(GitContext session, RefTarget target, CommitId oldCommit, CommitId newCommit) throws SyncException {
		session.lock();
		try {
			delegate.rebaseOnto(session.getPaths().getRepository(), target, oldCommit, newCommit);
		} finally {
			session.unlock();
		}
	}
	@Override
	public void checkout(GitContext session, RefTarget ref, boolean fetch) {
		// The target and HEAD commits are resolved before the lock is taken. When the target
		// already is HEAD, a reset is done instead of a checkout, so checking out the current HEAD
		// commit again ends in delegate.reset.
		final CommitId fetchedCommit = ref.hasCommit() ? ref.getCommit() : session.resolveRef(ref.getRef());
		final CommitId masterCommit = session.getRefCommit(RefSpec2.HEAD);
		session.lock();
		
		if (fetchedCommit.equals(masterCommit)) {
			delegate.reset(session.getPaths().getRepository(), ref, fetch);
		} else {
			delegate.checkout(session.getPaths().getRepository(), ref, fetch);
		}
		session.unlock();
	}
	@Override
	public void purgeRefs(GitContext session) {
		delegate.verifyClean(session.getPaths().getRepository());
	}
	@Override
	public void updateUrl(GitContext session, String svnUrl) {
		session.lock();
		delegate.commit(session.getPaths().getRepository(), svnUrl);
		session.unlock();
	}
	@Override
	public void copy(GitContext session, GitContext other) {
		// The locks are taken session first and released in that same order.
		session.lock();
		other.lock();
		try {
			final File index = other.getPaths().getGitFile();
			final File attributes = other.getPaths().getFilterFile();
			// Both files of the target are snapshotted before the fetch and written back in the
			// finally block, so they are restored even if the fetch fails. A file that did not
			// exist is recorded as null.
			final byte[] oldIndex = readFile(index);
			final byte[] oldAttributes = readFile(attributes);
			try {
				delegate.fetch(session.getPaths().getRepository(), other.getPaths().getRepository(), session.listRefs());
			} finally {
				writeFile(index, oldIndex);
				writeFile(attributes, oldAttributes);
			}
		} finally {
			session.unlock();
			other.unlock();
		}
	}
	@Override
	public void setFlags(GitContext session, boolean bare, boolean prune) {
		session.lock();
		delegate.repack(session.getPaths().getRepository(), bare, prune);
		session.unlock();
	}
	@Override
	public void merge(GitContext session, List list) throws SyncException {
		session.lock();
		try {
			delegate.merge(session.getPaths().getRepository(), list);
		} finally {
			session.unlock();
		}
	}
	/**
	 * A file is restored only if it exists now. Null content deletes a file created since the
	 * snapshot, and other content overwrites the file. A file removed since the snapshot is not
	 * recreated.
	 */
	private void writeFile(File file, byte[] content) {
		final boolean doReplace = file.isFile();
		if (doReplace) {
			if (content == null) {
				FileUtil.delete(file);
			} else {
				FileUtil.write(file, content);
			}
		}
	}
	/**
	 * Returns null for a missing path or a directory, which writeFile reads as a file that did not
	 * exist.
	 */
	private byte[] readFile(File file) {
		final boolean gotFile = file.isFile();
		return gotFile ? FileUtil.read(file) : null;
	}
}
