/*
 * Applies JGit ref updates, deletions and symbolic links by building update-ref or symbolic-ref
 * command lines and running them through a GitExecutor. JGit's base class calls tryLock, then a do
 * method, then unlock, and here locking does nothing. Each do method adds the reflog message when
 * one is set. Each returns FORCED when the command succeeds and turns executor failures into
 * IOException.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.miratra.svngitkit.core.error.GitKitException2;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;

/**
 * NOTE: If no given expected object ID is given the update is not atomic
 */
public class CliRefUpdate extends RefUpdate {

	private final GitExecutor executor;
	private final Repository repository;
	/**
	 * When true, update-ref gets --no-deref, and doLink writes the named ref itself instead of the
	 * leaf it points to.
	 */
	private final boolean noDeref;

	protected CliRefUpdate(GitExecutor executor, Repository repository, Ref ref, boolean noDeref) {
		super(ref);
		this.executor = executor;
		this.noDeref = noDeref;
		this.repository = repository;
	}

	/**
	 * Each call returns a new database over the same executor and repository.
	 */
	protected RefDatabase getRefDatabase() {
		return new CliRefDatabase(executor,repository);
	}

	protected Repository getRepository() {
		return repository;
	}

	@Override
	protected boolean tryLock(boolean deref) throws IOException {
		//No-op
		return true;
	}

	protected void unlock() {

	}

	/**
	 * Builds "update-ref [-m msg] [--no-deref] name new [old]". Passing the expected old id makes
	 * git refuse the update if the ref has moved; without it the write is unconditional.
	 */
	protected Result doUpdate(Result desiredResult) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("update-ref");
		String message = getRefLogMessage();
		if((message != null && message.length() > 0)) {
			command.add("-m");
			command.add(message);
		}
		if(noDeref) {
			command.add("--no-deref");
		}
		command.add(getName());
		command.add(getNewObjectId().name());
		ObjectId old = getExpectedOldObjectId();
		//If the old ID is known we will do it atomically
		if(old != null) {
			command.add(old.name());
		}
		try {
			executor.run(command,null,null);
			// desiredResult is not consulted; any success is reported as FORCED.
			return Result.FORCED;
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	/**
	 * Follows the same shape as doUpdate, but with -d and no new id.
	 */
	protected Result doDelete(Result desiredResult) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("update-ref");
		String message = getRefLogMessage();
		if((message != null && message.length() > 0)) {
			command.add("-m");
			command.add(message);
		}
		if(noDeref) {
			command.add("--no-deref");
		}
		command.add("-d"); //Delete
		command.add(getName());
		ObjectId old = getExpectedOldObjectId();
		//If the old ID is known we will do it atomically
		if(old != null) {
			command.add(old.name());
		}
		try {
			executor.run(command,null,null);
			return Result.FORCED;
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	protected Result doLink(String target) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("symbolic-ref");
		String message = getRefLogMessage();
		if((message != null && message.length() > 0)) {
			command.add("-m");
			command.add(message);
		}
		// With noDeref the symbolic ref is written at the given name; otherwise it is written at
		// the leaf reached by following the ref's own chain.
		command.add(noDeref ? getName() : getRef().getLeaf().getName());
		command.add(target);
		try {
			executor.run(command,null,null);
			return Result.FORCED;
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}
}
