/*
 * Keeps a Git notes map on one ref, keyed by commit id. open reads the ref's commit tree into an
 * in-memory NoteMap and remembers that commit as head; load reads one note, save stages one, and
 * commit writes the whole map as a new tree and commit and moves the ref onto it. The notes, head,
 * reader and inserter are shared state: reader and inserter are created on first use and kept
 * until reset. Edits from save stay only in the map until commit is called. reset drops the map
 * and head and closes both, so the next commit starts a ref history with no parent.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

public class RefStorage {

	private static final String ENCODING = "UTF-8";

	public static RefStorage open(GitSvnRepository storage, Ref2 refName) {
		return new RefStorage(storage, refName).load();
	}
	
	private final Ref2 refName;
	private final GitSvnRepository storage;
	
	private NoteMap notes;
	private CommitId head;
	private ObjectReader reader;
	private ObjectInserter inserter;

	private RefStorage(GitSvnRepository storage, Ref2 refName) {
		this.storage = storage;
		this.refName = refName;
		this.head = CommitId.zero();
		this.notes = NoteMap.newEmptyMap();
	}
	
	@SneakyThrows
	private RefStorage load() {
		try {
			GitSvnRepository repository = storage;
			// A missing ref comes back as null; the store then starts empty, and head stays zero
			// so the first commit has no parent.
			head = repository.findCommitId(refName);
			if (head == null) {
				this.notes = NoteMap.newEmptyMap();
				this.head = CommitId.zero();
			} else {
				RevCommit commit = repository.parseCommit(head);
	
				RevTree tree = commit.getTree();
				// A zero tree id means there is no notes tree to read, so an empty map is used
				// instead of calling readTree.
				if (tree == null || ObjectId.zeroId().equals(tree.copy())) {
					this.notes = NoteMap.newEmptyMap();
				} else {
					this.notes = NoteMap.readTree(reader(), tree);
				}
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (IncorrectObjectTypeException e) {
			throw TranslatorException.wrap(e);
		} catch (CorruptObjectException e) {
			throw TranslatorException.wrap(e);
		} catch (MissingObjectException e) {
			throw TranslatorException.wrap(e);
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
		return this;
	}
	
	@SneakyThrows
	public String load(CommitId commitId) {
		try {
			ObjectId noteBlobId = notes.get(commitId.toObjectId());
			// The has check turns a note whose blob is absent from the object database into a null
			// result, so open is never called on it.
			if (noteBlobId != null && reader().has(noteBlobId)) {
				ObjectLoader blob = reader().open(noteBlobId);
				if (blob == null) {
					return null;
				}
				// Integer.MAX_VALUE lifts the size limit, so the whole blob is read into memory
				// whatever its size.
				return decode(blob.getCachedBytes(Integer.MAX_VALUE));
			} else {
				return null;
			}
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	@SneakyThrows
	public void save(CommitId commitId, String message) {
		try {
			// The message is written as a new blob through the shared inserter; only the in-memory
			// map changes until commit runs.
			notes.set(commitId.toObjectId(), message, inserter());
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	@SneakyThrows
	public void commit(PersonIdent ident, String message) {
		try {
			GitSvnRepository repository = storage;
			ObjectInserter ins = inserter();
			
			ObjectId treeId = notes.writeTree(ins);
			CommitBuilder builder = new CommitBuilder();
			builder.setAuthor(ident);
			builder.setCommitter(ident);
			builder.setTreeId(treeId);
			builder.setEncoding(ENCODING);
			builder.setMessage(message);
			// A zero head means this ref has no history yet, so the new commit is created as a
			// root commit.
			if (!head.equals(CommitId.zero())) {
				builder.setParentId(head.toObjectId());
			}
			CommitId commitId = repository.insertCommit(builder);
			
			RefUpdate update = repository.getRepository().updateRef(refName.getName());
			update.setNewObjectId(commitId.toObjectId());
			// Forced, so the ref moves even when the new commit does not descend from the ref's
			// current target.
			update.setForceUpdate(true);
			update.setRefLogIdent(ident);
			update.setRefLogMessage(message, false);
			RefUpdate.Result result = update.update();
			// Any other result, such as a rejected or lock-failed update, is raised as an error.
			if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FORCED
					&& result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.NO_CHANGE) {
				throw TranslatorException.create("Failed to update '%s': %s", refName, result);
			}
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
	}
	
	private ObjectReader reader() {
		if (reader == null) {
			reader = storage.getRepository().newObjectReader();
		}
		return reader;
	}

	@SneakyThrows
	private ObjectInserter inserter() {
		if (inserter == null) {
			try {
				inserter = storage.getRepository().newObjectInserter();
			} catch (IllegalArgumentException e) {
				throw TranslatorException.wrap(e);
			}
		}
		return inserter;
	}
	
	private static String decode(byte[] bytes) {
		if (bytes == null) return null;
		try {
			return new String(bytes, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so in practice this fallback to the platform default
			// charset is not reached.
			return new String(bytes);
		}
	}
	
	/**
	 * The ref is not re-read here; the store behaves as if the ref were empty until open is called
	 * again.
	 */
	public void reset() {
		this.notes = NoteMap.newEmptyMap();
		this.head = CommitId.zero();
		if (this.reader != null) {
			reader.close();
			this.reader = null;
		}
		if (this.inserter != null) {
			inserter.close();
			this.inserter = null;
		}
	}

}
