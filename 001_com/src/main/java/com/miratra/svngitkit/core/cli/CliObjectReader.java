/*
 * Reads git objects and resolves abbreviated ids by running git commands through a GitExecutor
 * instead of reading the object store itself. Opening an object first asks cat-file for its type
 * and checks it against the caller's hint. For blobs it then asks for the size, so large blobs can
 * be streamed while everything else is read whole into a CachedObjectLoader. Every command runs
 * with LANG set to C, so the error texts that translateError compares keep their expected form.
 * Recognised cat-file failures become MissingObjectException and other failures become
 * IOException.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;

public class CliObjectReader extends ObjectReader {

	/**
	 * Blobs of at least this many bytes are streamed from the running cat-file process instead of
	 * buffered. The field is public, static and mutable, so changing it affects every reader.
	 */
	public static long streamThreshold = 10 * 1024 * 1024; //10 mb

	private final GitExecutor executor;

	public CliObjectReader(GitExecutor executor) {
		this.executor = executor;
	}

	/**
	 * A reader holds nothing but the executor, so a new reader simply shares it.
	 */
	public ObjectReader newReader() {
		return new CliObjectReader(executor);
	}

	/**
	 * Asks rev-parse to list each full id that matches the abbreviation, one per line. Blank lines
	 * are skipped, so no match gives an empty collection.
	 */
	public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("rev-parse");
		command.add("--no-flags");
		command.add("--disambiguate=" + id.name());
		try {
			byte[] bytes = executor.run(command,cLocaleEnvironment(),null /*No input*/);
			String[] names = new String(bytes).split("\n");
			List<ObjectId> ret = new ArrayList<ObjectId>();
			for(String name : names) {
				name = name.trim();
				if(name.length() != 0) {
					ret.add(ObjectId.fromString(name));
				}
			}
			return ret;
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	public ObjectLoader open(AnyObjectId objectId, int typeHint) throws IOException {
		try {
			int type = readObjectType(executor,objectId);
			// The size stays -1 for anything but a blob, so only blobs can reach the streaming
			// branch.
			long size = -1;
			// A hint of OBJ_ANY accepts any type. Otherwise the type reported by cat-file -t must
			// match exactly, or IncorrectObjectTypeException is thrown.
			if(typeHint == ObjectReader.OBJ_ANY || typeHint == type) {
				if(type == Constants.OBJ_BLOB) {
					List<String> sizeCommand = new ArrayList<String>();
					sizeCommand.add("cat-file");
					sizeCommand.add("-s");
					sizeCommand.add(objectId.name());
					byte[] sizeBytes = executor.run(sizeCommand, cLocaleEnvironment(), null /*No input*/);
					size = Long.parseLong(new String(sizeBytes).trim());
				}
				List<String> command = new ArrayList<String>();
				command.add("cat-file");
				command.add(Constants.typeString(type));
				command.add(objectId.name());
				// With the default 10 MB threshold, a 12 MB blob is streamed and a 1 MB blob is
				// buffered.
				if(size >= streamThreshold && type == Constants.OBJ_BLOB) {
					InputStream in = executor.stream(command,cLocaleEnvironment(),null /*No input*/);
					return new GitObjectLoader(in,type,size);
				}else {
					try {
						byte[] bytes = executor.run(command,cLocaleEnvironment(),null /*No input*/);
						return new CachedObjectLoader(bytes,type);
					} catch(GitCommandException e) {
						// A failure here is translated with the resolved type rather than the
						// caller's hint.
						throw translateError(e,objectId,type);
					}
				}
			} else {
				throw new IncorrectObjectTypeException(objectId.copy(), typeHint);
			}
		} catch(GitCommandException e) {
			throw translateError(e,objectId,typeHint);
		} catch(GitKitException2 e) {
			throw new IOException(e);
		}

	}

	/**
	 * Maps the word printed by cat-file -t to a JGit type constant. Any other word is reported as
	 * an IOException.
	 */
	protected static int readObjectType(GitExecutor executor,AnyObjectId objectId) throws IOException {
		ArrayList<String> typeCommand = new ArrayList<String>();
		typeCommand.add("cat-file");
		typeCommand.add("-t");
		typeCommand.add(objectId.name());
		byte[] typeBytes = executor.run(typeCommand,cLocaleEnvironment(),null /*No input*/);
		String type = new String(typeBytes).trim();
		int intType;
		if("blob".equals(type)) {
			intType = Constants.OBJ_BLOB;
		} else if("commit".equals(type)) {
			intType = Constants.OBJ_COMMIT;
		} else if("tag".equals(type)) {
			intType = Constants.OBJ_TAG;
		} else if("tree".equals(type)) {
			intType = Constants.OBJ_TREE;
		} else {
			throw new IOException("Object " + objectId.name() + " has incorrect or unsupported type: " + type);
		}
		return intType;
	}

	public Set<ObjectId> getShallowCommits() throws IOException {
		return Collections.emptySet();
	}

	public void close() {
	}

	private IOException translateError(GitCommandException e, AnyObjectId objectId, int typeHint) {
		// Only these two exact fatal messages, trailing newline included, count as a missing
		// object. The hint decides which MissingObjectException constructor reports the type.
		if("fatal: git cat-file: could not get object info\n".equals(e.getMessage()) ||
		   ("fatal: git cat-file " + objectId.name() + ": bad file\n").equals(e.getMessage())) {
			if(typeHint == ObjectReader.OBJ_ANY) {
				return new MissingObjectException(objectId.copy(), JGitText.get().unknownObjectType2);
			}else {
				return new MissingObjectException(objectId.copy(), typeHint);
			}
		}else {
			return new IOException(e);
		}
	}

	private static Map<String,String> cLocaleEnvironment() {
		// A fresh map is built on each call.
		Map<String,String> ret = new HashMap<String, String>();
		ret.put("LANG","C");
		return ret;
	}
}
