/*
 * Wrapper around a JGit ObjectId, with equality, hashing and text all taken from the wrapped id.
 * The many static factories funnel into wrap; only fromString and fromNonZeroId turn null or the
 * all-zero id into null, while zeroId, zero and none return a wrapper that holds the zero id.
 */
package com.miratra.svngitkit.core.commit;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jgit.lib.ObjectId;

import com.miratra.svngitkit.core.error.PatternException;

public class CommitId {
	private final ObjectId objectId;

	public static CommitId zeroId() {
		return new CommitId(ObjectId.zeroId());
	}

	public static boolean isValidId(String name) {
		return ObjectId.isId(name);
	}

	public static String idToString(ObjectId oid) {
		return ObjectId.toString(oid);
	}

	public static CommitId fromRaw(byte[] raw) {
		return new CommitId(ObjectId.fromRaw(raw));
	}

	/**
	 * Null input gives null. A malformed id throws PatternException unchecked, and the all-zero
	 * id yields null.
	 */
	public static CommitId fromString(String str) {
		if (str == null) {
			return null;
		}
		try {
			return fromNonZeroId(ObjectId.fromString(str));
		} catch (IllegalArgumentException e) {
			// The helper throws by itself; the throw keyword here only tells the compiler that the
			// method ends.
			throw rethrowUnchecked(new PatternException(e));
		}
	}

	/**
	 * Null and the all-zero id both give null; any other id is wrapped as is.
	 */
	public static CommitId fromNonZeroId(ObjectId id) {
		if (id == null || id.equals(ObjectId.zeroId())) {
			return null;
		}
		return wrap(id);
	}

	public static CommitId wrap(ObjectId id) {
		return new CommitId(id);
	}

	public static ObjectId toObjectId(CommitId id) {
		if (id == null) {
			return null;
		}
		return id.getObjectId();
	}

	// Other names the callers use for the factories above.

	public static CommitId of(ObjectId id) {
		return wrap(id);
	}

	/**
	 * Unlike the other factories this wraps id.copy() instead of id, and a null id throws
	 * NullPointerException here.
	 */
	public static CommitId copyOf(ObjectId id) {
		return wrap(id.copy());
	}

	public static CommitId valueOf(ObjectId id) {
		return wrap(id);
	}

	public static CommitId fromObjectId(ObjectId id) {
		return wrap(id);
	}

	public static CommitId ofCommit(ObjectId id) {
		return wrap(id);
	}

	public static CommitId ofTree(ObjectId id) {
		return wrap(id);
	}

	public static CommitId parse(String str) {
		return fromString(str);
	}

	public static CommitId zero() {
		return zeroId();
	}

	public static CommitId none() {
		return zeroId();
	}

	public static String describe(ObjectId id) {
		return idToString(id);
	}

	public ObjectId toObjectId() {
		return getObjectId();
	}

	/**
	 * Unlike fromString, a malformed name escapes as the IllegalArgumentException from
	 * ObjectId.fromString, and the zero id is kept rather than mapped to null.
	 */
	public CommitId(String name) {
		this.objectId = ObjectId.fromString(name);
	}

	private CommitId(ObjectId objectId) {
		this.objectId = objectId;
	}

	@Override
	public String toString() {
		return objectId.getName();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain CommitId.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CommitId that = (CommitId) o;
		if (!this.objectId.equals(that.objectId)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return objectId.hashCode();
	}

	/**
	 * Ignores this instance and compares the raw id bytes found at the two buffer offsets.
	 */
	public boolean equalsRaw(byte[] firstBuffer, int firstOffset, byte[] secondBuffer, int secondOffset) {
		return ObjectId.equals(firstBuffer, firstOffset, secondBuffer, secondOffset);
	}

	public void writeRawTo(OutputStream os) {
		try {
			objectId.copyRawTo(os);
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	public void copyRawTo(byte[] buffer, int offset) {
		objectId.copyRawTo(buffer, offset);
	}

	public ObjectId getId() {
		return getObjectId();
	}

	public ObjectId getObjectId() {
		return this.objectId;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
		// exception leaves without being declared.
		throw (T) thrown;
	}
}
