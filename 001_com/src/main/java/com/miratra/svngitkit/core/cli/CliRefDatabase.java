/*
 * Exposes the repository's refs to JGit by running rev-parse and for-each-ref through a
 * GitExecutor and building GitRef values from their output. Updates and renames go to CliRefUpdate
 * and CliRefRename, which share the same executor and repository. Creating and closing do no work
 * because nothing is kept between calls.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class CliRefDatabase extends RefDatabase {

	/**
	 * These are the pseudo refs that getAdditionalRefs looks up, in this order.
	 */
	private static final String[] pseudoRefNames = {"MERGE_HEAD", "FETCH_HEAD", "ORIG_HEAD", "CHERRY_PICK_HEAD"};

	private final GitExecutor executor;
	private final Repository repository;

	public CliRefDatabase(GitExecutor executor, Repository repository) {
		this.executor = executor;
		this.repository = repository;
	}

	public void create() throws IOException {
	}

	public void close() {
	}

	public boolean isNameConflicting(String name) throws IOException {
		Set<String> keys = getRefs(name).keySet();
		// getRefs strips the prefix from each key, so an exact match leaves the empty key. Any
		// other key means a ref sits beneath name; for example, name refs/heads/a with
		// refs/heads/a/b present gives a conflict.
		return keys.size() > 1 || (keys.size() != 0 && !keys.contains(""));
	}

	public RefUpdate newUpdate(String name, boolean detach) throws IOException {
		// The ref starts with no object id; CliRefUpdate runs the git command that changes it.
		GitRef ref = new GitRef(executor,name,null,false);
		return new CliRefUpdate(executor,repository,ref,detach);
	}

	public RefRename newRename(String fromName, String toName) throws IOException {
		RefUpdate from = newUpdate(fromName,false);
		RefUpdate to = newUpdate(toName,false);
		return new CliRefRename(from,to);
	}

	/**
	 * rev-parse -q fails for an unknown name, and that failure is reported as null. Output that
	 * does not parse as an id yields a GitRef with no object id.
	 */
	public Ref exactRef(String name) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("rev-parse");
		command.add("-q");
		command.add(name);
		try {
			byte[] bytes = executor.run(command,null,null);
			try {
				ObjectId id = ObjectId.fromString(new String(bytes).trim());
				return new GitRef(executor,name,id,false);
			} catch(Exception e) {
				return new GitRef(executor,name,null,false);
				/*IO exception since the ref is broken.*/
			}
		} catch(GitCommandException e) {
			return null;
			/*Singular, does not exist*/
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	/**
	 * Parses for-each-ref lines of the form "<id> <type>\t<name>"; an empty prefix lists every
	 * ref. Keys drop the prefix, so prefix refs/heads/ with ref refs/heads/main gives the key
	 * main.
	 */
	public Map<String, Ref> getRefs(String prefix) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("for-each-ref");
		if(prefix.length() > 0) {
			command.add(prefix);
		}
		try {
			byte[] output = executor.run(command,null,null);
			String _ret = new String(output).trim();
			Map<String,Ref> ret = new HashMap<String, Ref>();
			if(_ret.length() > 0) {
				String[] lines = _ret.split("\n");
				for(String line : lines) {
					String[] parts = line.split("\t");
					String objectName = parts[0].split(" ")[0];
					String refName = parts[1];
					String key = refName.startsWith(prefix) ? refName.substring(prefix.length()) : refName;
					ret.put(key,new GitRef(executor,refName,ObjectId.fromString(objectName),false));
				}
			}
			return ret;
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	public List<Ref> getAdditionalRefs() throws IOException {
		List<Ref> ret =  new LinkedList<Ref>();
		for(String name : pseudoRefNames) {
			Ref ref = getRef(name);
			// Names that resolve to null are left out of the list.
			if (ref != null) {
				ret.add(ref);
			}
		}
		return ret;
	}

	public Ref peel(Ref ref) throws IOException {
		if(ref.isPeeled()) {
			return ref;
		}
		// Peeling only rebuilds the GitRef with its peeled flag set; the object id is carried over
		// unchanged.
		return new GitRef(executor,ref.getName(),ref.getObjectId(),true);
	}
}
